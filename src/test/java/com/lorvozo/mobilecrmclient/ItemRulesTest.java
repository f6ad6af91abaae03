/*
 * Runs AppState's catalog rules on data built in memory instead of parsed from SOAP. setUp loads
 * three categories, three items, one coupon and two sales through updateItems. The tests then
 * check how order lines are priced, which items can be ordered, and what a later updateItems
 * removes along with its links. One test checks the look and the absent models of a fresh state.
 * Each test gets its own state from TestSupport.freshState.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.Category;
import com.lorvozo.mobilecrmclient.bussinessobjects.Coupon;
import com.lorvozo.mobilecrmclient.bussinessobjects.FavoriteCoupon;
import com.lorvozo.mobilecrmclient.bussinessobjects.FavoriteItem;
import com.lorvozo.mobilecrmclient.bussinessobjects.FavoriteSale;
import com.lorvozo.mobilecrmclient.bussinessobjects.Item;
import com.lorvozo.mobilecrmclient.bussinessobjects.OrderedItem;
import com.lorvozo.mobilecrmclient.bussinessobjects.Sale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The catalog rules of AppState and ItemUtils on local data, and the fresh state's look. */
@RunWith(RobolectricTestRunner.class)
public class ItemRulesTest {
	private AppState _state;

	@Before
	public void setUp() throws Exception {
		// Item 30 names category 99, which is not in the loaded categories, so the tests expect it
		// to be dropped.
		_state = TestSupport.freshState();
		// Category 2 is a child of 1; a fixed-price coupon on 1, a 10% sale on 2, a 25% sale on item 20.
		_state.updateItems(new Category[] { category(1, 0), category(2, 1), category(3, 0) },
				new Item[] { item(10, 2, 100), item(20, 3, 50), item(30, 99, 10) },
				new Coupon[] { coupon(5, 1, 70) }, new Sale[] { sale(6, 2, 0), sale(7, 0, 20) });
	}

	@Test
	public void freshStateHasTheDefaultLook() {
		Apearence look = _state._appearence;
		assertEquals(Color.WHITE, look._generalBackgroundColor);
		assertEquals(Color.BLACK, look._generalFontColor);
		assertEquals(18, look._generalFontSize);
		assertEquals(4, look._numOfGridIcons);
		assertNull(_state._models);
	}

	@Test
	public void couponBeforeSaleUpTheCategories() {
		// Item 10 is in category 2, which has the 10% sale 6, and category 2's parent 1 has coupon
		// 5 at a fixed 70. The expected coupon 5 and sale 0 show that the coupon from the higher
		// category wins over the sale on the item's own category.
		_state.addItemToOrder(10, 1);
		_state.addItemToOrder(20, 2);
		OrderedItem couponed = _state.getCurrentOrder()._orderedItems.get(10);
		assertEquals(5, couponed._couponId);
		assertEquals(0, couponed._saleId);
		assertEquals(70, couponed._finalUnitPrice, 0.001);
		// The expected text uses the same pattern and default locale, so the check holds whatever
		// the decimal separator is. It reads final price first, then list price.
		assertEquals(String.format("%.2f (%.2f)", 70.0, 100.0), couponed._priceDescStr);
		OrderedItem onSale = _state.getCurrentOrder()._orderedItems.get(20);
		assertEquals(7, onSale._saleId);
		// Sale 7 lists item 20 at 25% off, so 50 × 0.75 = 37.5, even though its category 3 has no
		// coupon or sale.
		assertEquals(37.5, onSale._finalUnitPrice, 0.001);
		assertEquals(2, _state.getOrderedQuantity(20));
		// Item 30 never loaded, so ordering it returns false.
		assertFalse(_state.addItemToOrder(30, 1));
	}

	@Test
	public void removedCategoryTakesItsLinksFavouritesAndOrderLines() {
		// Item 30 was dropped at load because category 99 is unknown.
		assertNull(_state.getItem(30));
		assertEquals(6, _state.getCategory(2)._saleId);
		_state.addFavoriteItem(favoriteItem(10));
		_state.addFavoriteCoupon(favoriteCoupon(5));
		_state.addFavoriteSale(favoriteSale(6));
		_state.addFavoriteItem(favoriteItem(20));
		_state.addItemToOrder(10, 1);
		_state.addItemToOrder(20, 1);

		// Reloading with only category 3, item 20 and null coupons and sales must remove
		// categories 1 and 2. With them go item 10, coupon 5 and sale 6, and every favourite and
		// order line that points at them. Item 20's favourite and order line must survive.
		_state.updateItems(new Category[] { category(3, 0) }, new Item[] { item(20, 3, 50) }, null, null);

		assertNull(_state.getItem(10));
		assertNull(_state.getCoupon(5));
		assertNull(_state.getSale(6));
		assertFalse(_state.itemIsFavorite(10));
		assertFalse(_state.couponIsFavorite(5));
		assertFalse(_state.saleIsFavorite(6));
		assertTrue(_state.itemIsFavorite(20));
		assertEquals(0, _state.getOrderedQuantity(10));
		assertEquals(1, _state.getOrderedQuantity(20));
	}

	private static Category category(int id, int parent) {
		Category cat = new Category();
		cat._id = id;
		cat._parent = parent;
		// Only category 1 records a child, 2, matching the parent link given to category 2.
		if (id == 1)
			cat._children.put(2, null);
		return cat;
	}

	private static Item item(int id, int categoryId, double price) {
		Item item = new Item();
		item._id = id;
		item._categoryId = categoryId;
		item._price = price;
		return item;
	}

	private static Coupon coupon(int id, int categoryId, double price) {
		Coupon coupon = new Coupon();
		coupon._id = id;
		coupon._categoryId = categoryId;
		// Setting _price and leaving _discount at 0 makes this a fixed-price coupon.
		coupon._price = price;
		return coupon;
	}

	private static Sale sale(int id, int categoryId, int itemId) {
		Sale sale = new Sale();
		sale._id = id;
		sale._categoryId = categoryId;
		// The discount depends on categoryId: 10 for a category sale and 25 for an item-only one.
		// So sale(6, 2, 0) gets 10 and sale(7, 0, 20) gets 25.
		sale._discount = categoryId > 0 ? 10 : 25;
		if (itemId > 0)
			sale._itemIds.put(itemId, null);
		return sale;
	}

	private static FavoriteItem favoriteItem(int id) {
		FavoriteItem fav = new FavoriteItem();
		fav._itemId = id;
		return fav;
	}

	private static FavoriteCoupon favoriteCoupon(int id) {
		FavoriteCoupon fav = new FavoriteCoupon();
		fav._couponId = id;
		return fav;
	}

	private static FavoriteSale favoriteSale(int id) {
		FavoriteSale fav = new FavoriteSale();
		fav._saleId = id;
		return fav;
	}
}
