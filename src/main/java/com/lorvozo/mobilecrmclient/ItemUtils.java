package com.lorvozo.mobilecrmclient;

import com.lorvozo.mobilecrmclient.bussinessobjects.Category;
import com.lorvozo.mobilecrmclient.bussinessobjects.Coupon;
import com.lorvozo.mobilecrmclient.bussinessobjects.Item;
import com.lorvozo.mobilecrmclient.bussinessobjects.Sale;

/**
 * Pricing rules of catalog items: an item's own coupon or sale, else the nearest one up its
 * category chain; a coupon takes precedence over a sale.
 */
public class ItemUtils {

	public static Coupon getCouponForItem(Item item) {
		AppState state = AppUtils._currAppState;
		Coupon retVal = state.getCoupon(item._couponId);
		Category cat = state.getCategory(item._categoryId);

		while (retVal == null && cat != null) {
			retVal = state.getCoupon(cat._couponId);
			cat = state.getCategory(cat._parent);
		}

		return retVal;
	}

	public static Sale getSaleForItem(Item item) {
		AppState state = AppUtils._currAppState;
		Sale retVal = state.getSale(item._saleId);
		Category cat = state.getCategory(item._categoryId);

		while (retVal == null && cat != null) {
			retVal = state.getSale(cat._saleId);
			cat = state.getCategory(cat._parent);
		}

		return retVal;
	}

	/**
	 * The final unit price: a fixed coupon or sale price where one is given, else its discount in
	 * percent off the item's price.
	 */
	public static double getItemPrice(Item item) {
		double retVal = item._price;
		Coupon coupon = getCouponForItem(item);
		Sale sale = coupon == null ? getSaleForItem(item) : null;

		if (coupon != null)
			retVal = getDiscountedPrice(item._price, coupon._price,
					coupon._discount);
		else if (sale != null)
			retVal = getDiscountedPrice(item._price, sale._price,
					sale._discount);

		return retVal;
	}

	public static String getItemPriceStr(Item item) {
		double price = getItemPrice(item);
		String retVal = String.format("%.2f", price);

		if (price != item._price)
			retVal += String.format(" (%.2f)", item._price);

		return retVal;
	}

	private static double getDiscountedPrice(double price, double fixedPrice,
			double discount) {
		return fixedPrice > 0 ? fixedPrice : price * (100 - discount) / 100;
	}
}
