/*
 * Holds the client's cached CRM data (customer identity, server-fed appearance, modules, catalog,
 * coupons, sales, orders, messages and favorites) and keeps it in step with a SOAP server.
 * Instance state is written to the DATA file by Java serialization. The static customer id,
 * registration flag and app version go to a small text INFO file instead. loadAppState reads both
 * files and discards DATA when the stored version differs. getUpdates drives a full refresh: it
 * registers the customer, then updateAppState pulls each kind of data changed since its
 * last-update timestamp. The catalog maps are cross-linked by id, so the add and remove helpers
 * keep them consistent, and each refresh then prunes favorites and reprices the current order.
 */
package com.lorvozo.mobilecrmclient;

import android.annotation.SuppressLint;
import android.content.Context;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.Category;
import com.lorvozo.mobilecrmclient.bussinessobjects.Coupon;
import com.lorvozo.mobilecrmclient.bussinessobjects.Customer;
import com.lorvozo.mobilecrmclient.bussinessobjects.FavoriteCoupon;
import com.lorvozo.mobilecrmclient.bussinessobjects.FavoriteItem;
import com.lorvozo.mobilecrmclient.bussinessobjects.FavoriteSale;
import com.lorvozo.mobilecrmclient.bussinessobjects.GeneralInfo;
import com.lorvozo.mobilecrmclient.bussinessobjects.Item;
import com.lorvozo.mobilecrmclient.bussinessobjects.MainItem;
import com.lorvozo.mobilecrmclient.bussinessobjects.Message;
import com.lorvozo.mobilecrmclient.bussinessobjects.Model;
import com.lorvozo.mobilecrmclient.bussinessobjects.Order;
import com.lorvozo.mobilecrmclient.bussinessobjects.OrderedItem;
import com.lorvozo.mobilecrmclient.bussinessobjects.Permission;
import com.lorvozo.mobilecrmclient.bussinessobjects.Sale;
import com.lorvozo.mobilecrmclient.soap.SoapRequest;
import com.lorvozo.mobilecrmclient.soap.SoapResponse;
import com.lorvozo.mobilecrmclient.soap.SoapUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.ksoap2.serialization.SoapObject;

@SuppressLint("UseSparseArrays")
public class AppState implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * DATA holds the serialized AppState object; INFO holds plain text lines written by
	 * saveCriticalState.
	 */
	public final static String DATA_FILENAME = "DATA";
	public final static String INFO_FILENAME = "INFO";

	/**
	 * Static, so Java serialization skips it and every instance shares it; it is persisted in the
	 * INFO file instead.
	 */
	private static String _customerId;
	/**
	 * True once the server accepted _customerId; saved in INFO as 1 or 0 and required by most of
	 * updateAppState.
	 */
	private static boolean _idReged;
	/**
	 * Set by regForGCM from the server's project id; a change clears _gcmId and _gcmIdReged so the
	 * device registers again.
	 */
	private String _projectId;
	private String _gcmId;
	private boolean _gcmIdReged;
	public Customer _customer;
	public GeneralInfo _genInfo;
	public Model[] _models;
	public Apearence _appearence;
	public MainItem[] _mainItems;
	public Message[] _messages;
	/**
	 * Cleared at the start of getUpdates and set again only when updateAppState reports no error.
	 */
	private boolean _loadedOk;

	/**
	 * App version read from INFO; loadAppState deserializes DATA only when it equals
	 * AppUtils.getAppVersion().
	 */
	private static int _currVersion;

	private HashMap<Integer, Permission> _permissions;
	/**
	 * Count of modules dropped by usePermissions; reset only when updateModels receives a
	 * non-empty module list.
	 */
	private int _numOfRemovedModules;

	/**
	 * Catalog maps keyed by server id and cross-linked: categories list children and item ids,
	 * items and categories carry coupon and sale ids, and sales list item ids, so change them only
	 * through the add and remove helpers.
	 */
	private HashMap<Integer, Category> _categories;
	private HashMap<Integer, Item> _items;
	private HashMap<Integer, Coupon> _coupons;
	private HashMap<Integer, Sale> _sales;
	/**
	 * Keyed by the order date in milliseconds, the same key getOrder and openOrder use.
	 */
	private HashMap<Long, Order> _orders;
	/**
	 * The order being built; it enters _orders only after openOrder succeeds.
	 */
	private Order _currOrder;

	/**
	 * Keyed by the target's id; entries whose target leaves the catalog are pruned after each
	 * refresh.
	 */
	public HashMap<Integer, FavoriteItem> _favoriteItems;
	public HashMap<Integer, FavoriteCoupon> _favoriteCoupons;
	public HashMap<Integer, FavoriteSale> _favoriteSales;

	/**
	 * Millisecond times of the last successful fetch of each kind, sent as the since value of the
	 * matching request; dependent updates reset some to 0 so the next pass fetches that kind from
	 * zero.
	 */
	public long _lastModelUpdate;
	public long _lastAppearenceUpdate;
	public long _lastGenInfoUpdate;
	public long _lastMainItemsUpdate;
	public long _lastMessagesUpdate;
	public long _lastCategoriesUpdate;
	public long _lastItemsUpdate;
	public long _lastSalesUpdate;
	public long _lastCouponsUpdate;
	public long _lastOrdersUpdate;
	/**
	 * Set at the start of every updateAppState, whether or not it succeeds.
	 */
	public long _lastUpdateTime;

	/******************Public Methods**********************/
	public String getCustomerId() {
		return _customerId;
	}

	public boolean getIdReged() {
		return _idReged;
	}

	public void setLoadedOk(boolean flag) {
		_loadedOk = flag;
	}

	public boolean getLoadedOk() {
		return _loadedOk;
	}

	public long getLastUpdateTime() {
		return _lastUpdateTime;
	}

	public Category getCategory(Integer catId) {
		// A null id gives null without a map lookup; unknown ids also give null.
		if (catId == null)
			return null;
		else
			return _categories.get(catId);
	}

	public Item getItem(Integer itemId) {
		if (itemId == null)
			return null;
		else
			return _items.get(itemId);
	}

	public Coupon getCoupon(Integer couponId) {
		if (couponId == null)
			return null;
		else
			return _coupons.get(couponId);
	}

	public Sale getSale(Integer saleId) {
		if (saleId == null)
			return null;
		else
			return _sales.get(saleId);
	}

	public Integer[] getCategoryIds() {
		// Returns null, not an empty array, when the map is empty, so callers must check for null
		// as the update methods do; the other id and value getters follow the same rule.
		return _categories.size() == 0 ? null : _categories.keySet().toArray(
				new Integer[0]);
	}

	public Integer[] getItemIds() {
		return _items.size() == 0 ? null : _items.keySet()
				.toArray(new Integer[0]);
	}

	public Integer[] getCouponIds() {
		return _coupons.size() == 0 ? null : _coupons.keySet().toArray(
				new Integer[0]);
	}

	public Integer[] getSaleIds() {
		return _sales.size() == 0 ? null : _sales.keySet()
				.toArray(new Integer[0]);
	}

	public Category[] getCategories() {
		return _categories.size() == 0 ? null : _categories.values().toArray(
				new Category[0]);
	}

	public Item[] getItems() {
		return _items.size() == 0 ? null : _items.values()
				.toArray(new Item[0]);
	}

	public Coupon[] getCoupons() {
		return _coupons.size() == 0 ? null : _coupons.values().toArray(
				new Coupon[0]);
	}

	public Sale[] getSales() {
		return _sales.size() == 0 ? null : _sales.values()
				.toArray(new Sale[0]);
	}

	public Permission getPermission(int id) {
		// Returns null for any id the server did not grant.
		return _permissions.get(id);
	}

	public int numOfRemovedModues() {
		return _numOfRemovedModules;
	}

	/******************Static Methods**********************/
	public static synchronized AppState loadAppState() {
		// Reuses AppUtils._currAppState when it is set; otherwise builds a state from the files
		// but does not store it there.
		if (AppUtils._currAppState != null)
			return AppUtils._currAppState;

		AppState retVal = null;
		Context context = MyApplication.getAppContext();

		// Errors while reading INFO are ignored, leaving the static fields as they were.
		try {
			byte[] arr = AppUtils
					.getStreamAsByteArr(context.openFileInput(INFO_FILENAME));
			ByteArrayInputStream bis = new ByteArrayInputStream(arr);
			BufferedReader br = new BufferedReader(new InputStreamReader(bis));

			String firstLine = br.readLine();
			try {
				_currVersion = Integer.parseInt(firstLine);
				_customerId = br.readLine();
				if (_customerId != null)
					_idReged = Integer.parseInt(br.readLine()) == 1;
			} catch (NumberFormatException e) {
				// If the first line is not a number, it is taken as the customer id, followed by
				// the flag and then the version.
				_customerId = firstLine;
				_idReged = Integer.parseInt(br.readLine()) == 1;
				_currVersion = Integer.parseInt(br.readLine());
			}

			br.close();
		} catch (Exception e) {
		}

		try {
			// Serialized state is used only when written by the same app version; otherwise the
			// fallback below starts fresh.
			if (_currVersion == AppUtils.getAppVersion()) {
				byte[] arr = AppUtils.getStreamAsByteArr(context
						.openFileInput(DATA_FILENAME));
				ByteArrayInputStream bis = new ByteArrayInputStream(arr);
				ObjectInputStream ois = new ObjectInputStream(bis);
				retVal = (AppState) ois.readObject();
				ois.close();
			}
		} catch (Exception e) {
		} finally {
			// On any read failure or version mismatch, a new state gets an appearance built from a
			// null response, is written to DATA at once, and every saved image is deleted so none
			// outlive the discarded state.
			if (retVal == null) {
				retVal = new AppState();
				retVal.updateApearence(null, null);
				retVal.saveAppState();
				SavedImages.deleteAllSavedImages();
			}
		}

		return retVal;
	}

	public synchronized void saveCurrAppState() {
		// Public entry that writes DATA while holding this object's lock.
		saveAppState();
	}

	private static void saveCriticalState() {
		// Rewrites INFO with the app version, then with the customer id and a 1 or 0 flag only
		// when an id exists. Example: registered id abc gives the lines version, abc, 1; with no
		// id, only the version line is written. Write errors are ignored.
		Context context = MyApplication.getAppContext();

		try {
			context.deleteFile(INFO_FILENAME);
			OutputStream os = context.openFileOutput(INFO_FILENAME,
					Context.MODE_PRIVATE);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));

			bw.write(Integer.toString(AppUtils.getAppVersion()));
			if (_customerId != null) {
				bw.newLine();
				bw.write(_customerId);
				bw.newLine();
				bw.write(Integer.toString(_idReged ? 1 : 0));
			}

			bw.close();
		} catch (Exception e) {
		}
	}

	private void saveAppState() {
		// Serializes this whole object, including catalog maps, orders and GCM fields, to DATA;
		// static fields are not included. Errors are ignored and not reported to the caller.
		Context context = MyApplication.getAppContext();

		try {
			FileOutputStream fos = context.openFileOutput(DATA_FILENAME,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(this);
			oos.close();
		} catch (Exception e) {
		}
	}

	/******************Contstructors and Initialization**********************/
	public AppState() {
		// Starts with an empty Customer and empty maps, and every timestamp at 0 so the first
		// updateAppState fetches everything; the arrays such as _models and _messages stay null
		// until filled.
		_customer = new Customer();
		_permissions = new HashMap<Integer, Permission>();
		_numOfRemovedModules = 0;
		_categories = new HashMap<Integer, Category>();
		_items = new HashMap<Integer, Item>();
		_coupons = new HashMap<Integer, Coupon>();
		_sales = new HashMap<Integer, Sale>();
		_orders = new HashMap<Long, Order>();

		_favoriteItems = new HashMap<Integer, FavoriteItem>();
		_favoriteCoupons = new HashMap<Integer, FavoriteCoupon>();
		_favoriteSales = new HashMap<Integer, FavoriteSale>();

		_lastModelUpdate = 0;
		_lastAppearenceUpdate = 0;
		_lastGenInfoUpdate = 0;
		_lastMainItemsUpdate = 0;
		_lastMessagesUpdate = 0;
		_lastCategoriesUpdate = 0;
		_lastItemsUpdate = 0;
		_lastSalesUpdate = 0;
		_lastCouponsUpdate = 0;
		_lastOrdersUpdate = 0;
		_lastUpdateTime = 0;
	}

	/******************General Updating Actions**********************/
	public synchronized void updateItems(Category[] categories, Item[] items,
			Coupon[] coupons, Sale[] sales) {

		// Applies catalog arrays supplied by the caller rather than parsed from SOAP; null or
		// empty arrays leave that kind untouched. Categories go first because addItem, addCoupon
		// and addSale need their category present. Items go before coupons and sales for the same
		// reason. Afterwards favorites whose target vanished are dropped and the current order is
		// repriced.
		if (categories != null && categories.length > 0)
			updateCategories(categories);

		if (items != null && items.length > 0)
			updateItems(items);

		if (coupons != null && coupons.length > 0)
			updateCoupons(coupons);

		if (sales != null && sales.length > 0)
			updateSales(sales);

		updateFavoriteItems();
		updateFavoriteCoupons();
		updateFavoriteSales();
		updateCurrentOrder();
	}

	public synchronized String getUpdates() {
		// Registers the customer id, refreshes everything, then saves INFO; DATA is not written
		// here. _loadedOk stays false unless updateAppState succeeds. Returns the collected error
		// lines, or an empty string.
		StringBuffer errMsg = new StringBuffer();

		updateCriticalState(errMsg);
		_loadedOk = false;
		if (updateAppState(errMsg))
			_loadedOk = true;
		saveCriticalState();

		return errMsg.toString();
	}

	/******************Action methods**********************/
	public synchronized boolean useCoupon(int couponId) {
		// Redeems a coupon that is known locally. Only a primitive reply of true counts; the
		// coupon is then dropped locally and unlinked from its category and item. DATA is not
		// saved here.
		boolean retVal = false;
		if (_coupons.containsKey(couponId)) {
			SoapRequest req = SoapUtils.BuildUseCouponRequest(getCustomerId(),
					couponId);
			SoapResponse res = SoapUtils.SoapCall(req);
			if (res._errMsg == null && res._responsePrimitive != null
					&& ((String) res._responsePrimitive.getValue())
							.equals("true")) {
				removeCoupon(couponId);
				retVal = true;
			}
		}

		return retVal;
	}

	public synchronized boolean updateMessages() {
		// Fetches only messages newer than _lastMessagesUpdate and saves DATA when any arrive;
		// returns false on a call error or an empty reply.
		boolean retVal = false;
		SoapRequest req = SoapUtils.BuildMessagesSoapRequest(getCustomerId(),
				_lastMessagesUpdate);
		SoapResponse res = SoapUtils.SoapCall(req);
		if (res._errMsg == null && res._responseObject != null)
			if (updateMessages(res._responseObject)) {
				saveAppState();
				retVal = true;
			}

		return retVal;
	}

	public synchronized boolean updateInfo(String name, String phone,
			String email) {
		// Sends name, phone and email for the customer id; no local field changes, and DATA is
		// saved only after a true reply. Without a customer id no request is made.
		boolean retVal = false;
		String customerId = AppUtils._currAppState.getCustomerId();

		if (customerId != null) {
			SoapRequest req = SoapUtils.BuildSendInfoSoapRequest(customerId,
					name, phone, email);
			SoapResponse res = SoapUtils.SoapCall(req);

			if (res._errMsg == null
					&& res._responsePrimitive != null
					&& ((String) res._responsePrimitive.getValue())
							.equals("true")) {
				saveAppState();
				retVal = true;
			}
		}

		return retVal;
	}

	public synchronized void addFavoriteItem(FavoriteItem newFavItem) {
		// A favorite for an id already present replaces the earlier one.
		_favoriteItems.put(newFavItem._itemId, newFavItem);
	}

	public synchronized void addFavoriteCoupon(FavoriteCoupon newFavCoupon) {
		_favoriteCoupons.put(newFavCoupon._couponId, newFavCoupon);
	}

	public synchronized void addFavoriteSale(FavoriteSale newFavSale) {
		_favoriteSales.put(newFavSale._saleId, newFavSale);
	}

	public synchronized void removeFavoriteItem(int itemId) {
		_favoriteItems.remove(itemId);
	}

	public synchronized void removeFavoriteCoupon(int couponId) {
		_favoriteCoupons.remove(couponId);
	}

	public synchronized void removeFavoriteSale(int saleId) {
		_favoriteSales.remove(saleId);
	}

	public boolean itemIsFavorite(int itemId) {
		return _favoriteItems.containsKey(itemId);
	}

	public boolean couponIsFavorite(int couponId) {
		return _favoriteCoupons.containsKey(couponId);
	}

	public boolean saleIsFavorite(int saleId) {
		return _favoriteSales.containsKey(saleId);
	}

	public synchronized boolean updateOrders() {
		// Merges server orders changed since _lastOrdersUpdate into _orders by date, so a repeated
		// order replaces its stored copy. The timestamp advances even when the reply is empty.
		// DATA is not saved.
		boolean retVal = false;
		String customerId = AppUtils._currAppState.getCustomerId();

		if (customerId != null) {
			SoapRequest req = SoapUtils.BuildGetOrdersSoapRequest(customerId,
					_lastOrdersUpdate);
			SoapResponse res = SoapUtils.SoapCall(req);

			if (res._errMsg == null && res._responseObject != null) {
				updateOrders(res._responseObject);
				_lastOrdersUpdate = (new Date()).getTime();
				retVal = true;
			}
		}

		return retVal;
	}

	public synchronized boolean addItemToOrder(int itemId, int quantity) {
		// Sets an item's quantity in the current order, creating an open order dated now if none
		// exists; a quantity below 1 removes the item. Fails for an item not in _items or when the
		// current order is closed. Example: addItemToOrder(7, 3) stores item 7 with quantity 3 and
		// fills its price, coupon and sale fields.
		boolean retVal = false;
		if (!_items.containsKey(itemId))
			return retVal;

		if (_currOrder == null || _currOrder._open) {
			if (_currOrder == null) {
				_currOrder = new Order();
				_currOrder._date = (new Date()).getTime();
				_currOrder._open = true;
			}

			if (quantity < 1)
				_currOrder._orderedItems.remove(Integer.valueOf(itemId));
			else {
				// A fresh OrderedItem replaces any earlier entry, so the quantity is set, not
				// added to.
				OrderedItem orderedItem = new OrderedItem();
				orderedItem._itemId = itemId;
				orderedItem._quantity = quantity;

				_currOrder._orderedItems.put(itemId, orderedItem);
				updateOrderedItem(orderedItem);
			}
			retVal = true;
		}

		return retVal;
	}

	public synchronized boolean removeItemFromCurrentOrder(int itemId) {
		boolean retVal = false;
		if (_currOrder != null && _currOrder._open
				&& _currOrder._orderedItems.containsKey(itemId)) {
			_currOrder._orderedItems.remove(Integer.valueOf(itemId));
			retVal = true;
		}

		return retVal;
	}

	public synchronized boolean openOrder(long orderDate) {
		// Submits an open order holding at least one item; on a true reply the order is marked
		// closed and each coupon it used is redeemed through useCoupon.
		boolean retVal = false;
		Order order = getOrder(orderDate);

		if (order == null || order._orderedItems.size() == 0 || !order._open)
			return retVal;

		SoapRequest req = SoapUtils.BuildOpenCustomerOrderRequest(_customerId,
				order);
		SoapResponse res = SoapUtils.SoapCall(req);

		if (res._errMsg == null && res._responsePrimitive != null
				&& ((String) res._responsePrimitive.getValue()).equals("true")) {
			order._open = false;
			OrderedItem[] orderedItems = order._orderedItems.values().toArray(
					new OrderedItem[0]);
			for (int i = 0; i < orderedItems.length; i++) {
				if (orderedItems[i]._couponId > 0)
					useCoupon(orderedItems[i]._couponId);
			}

			// When the submitted order is the current one, it moves into _orders and the slot is
			// cleared, so the next addItemToOrder starts a new order.
			if (order._date == _currOrder._date) {
				_orders.put(_currOrder._date, _currOrder);
				_currOrder = null;
			}

			retVal = true;
		}

		return retVal;
	}

	private boolean updateOrderedItem(OrderedItem orderedItem) {
		// Rebuilds an ordered item's display and price fields from the current catalog. Coupon and
		// sale fields are zeroed first so stale discounts do not survive. A coupon for the item
		// wins over a sale, so at most one of the two is filled. Returns false when the item is no
		// longer in _items.
		boolean retVal = false;

		if (orderedItem != null) {
			Item item = _items.get(orderedItem._itemId);

			if (item != null) {
				orderedItem._couponId = 0;
				orderedItem._couponPrice = 0;
				orderedItem._couponDiscount = 0;

				orderedItem._saleId = 0;
				orderedItem._salePrice = 0;
				orderedItem._saleDiscount = 0;

				orderedItem._name = item._name;
				orderedItem._unitPrice = item._price;
				orderedItem._finalUnitPrice = ItemUtils.getItemPrice(item);
				orderedItem._priceDescStr = ItemUtils.getItemPriceStr(item);
				// The first image id stands for the item; 0 when it has none.
				orderedItem._imageId = item._imageIds != null
						&& item._imageIds.length > 0 ? item._imageIds[0] : 0;

				Coupon coupon = ItemUtils.getCouponForItem(item);
				if (coupon != null) {
					orderedItem._couponId = coupon._id;
					orderedItem._couponPrice = coupon._price;
					orderedItem._couponDiscount = coupon._discount;
				} else {
					Sale sale = ItemUtils.getSaleForItem(item);
					if (sale != null) {
						orderedItem._saleId = sale._id;
						orderedItem._salePrice = sale._price;
						orderedItem._saleDiscount = sale._discount;
					}
				}

				retVal = true;
			}
		}

		return retVal;
	}

	public int getOrderedQuantity(int itemId) {
		// Quantity of the item in the current order; 0 when absent or when there is no current
		// order.
		int retVal = 0;

		if (_currOrder != null) {
			OrderedItem orderedItemElem = _currOrder._orderedItems.get(itemId);
			if (orderedItemElem != null)
				retVal = orderedItemElem._quantity;
		}

		return retVal;
	}

	public int getOrderedQuantityForCat(int catId) {
		// Counts distinct ordered items in category catId, not their quantities. Example: items
		// with quantities 5 and 2 in category 9 give 2. Ordered items missing from _items are not
		// counted.
		int retVal = 0;

		Order order = getCurrentOrder();
		if (order != null) {
			OrderedItem[] orderedItems = order._orderedItems.values().toArray(
					new OrderedItem[0]);
			for (int i = 0; i < orderedItems.length; i++) {
				Item item = _items.get(orderedItems[i]._itemId);
				if (item != null) {
					if (item._categoryId == catId)
						retVal++;
				}

			}
		}

		return retVal;
	}

	public Order getOrder(long orderDate) {
		// The current order is matched first; any other date is looked up in _orders.
		return (_currOrder != null && orderDate == _currOrder._date) ? _currOrder
				: _orders.get(orderDate);
	}

	public Order[] getOrders() {
		// Combines submitted orders with the current one, which always comes last when present.
		// Example: two stored orders plus an open one give three entries, with the open order at
		// index 2. Returns null when there are none.
		Order[] retVal = null;

		int count = _orders.size();
		if (count == 0 && _currOrder == null)
			retVal = null;
		else if (count == 0 && _currOrder != null)
			retVal = new Order[] { _currOrder };
		else if (count > 0 && _currOrder == null)
			retVal = _orders.values().toArray(new Order[0]);
		else {
			Order[] tmp = _orders.values().toArray(new Order[0]);
			retVal = new Order[count + 1];
			System.arraycopy(tmp, 0, retVal, 0, count);
			retVal[count] = _currOrder;
		}

		return retVal;
	}

	public Order getCurrentOrder() {
		return _currOrder;
	}

	private void updateCurrentOrder() {
		// Reprices each item in the current order of AppUtils._currAppState and removes items that
		// left the catalog; it loops over an array copy so removal does not disturb the map.
		AppState appState = AppUtils._currAppState;
		Order order = appState.getCurrentOrder();

		if (order == null)
			return;

		OrderedItem[] orderedItems = order._orderedItems.values().toArray(
				new OrderedItem[0]);
		for (int i = 0; i < orderedItems.length; i++) {
			if (!appState.updateOrderedItem(orderedItems[i]))
				appState.removeItemFromCurrentOrder(orderedItems[i]._itemId);
		}
	}

	public synchronized void setOrderCustomerInfo(String name, String phone,
			String email, String address) {
		// Ignored when there is no current order.
		if (_currOrder != null) {
			_currOrder._name = name;
			_currOrder._phone = phone;
			_currOrder._email = email;
			_currOrder._address = address;
		}
	}

	/******************Private Methods**********************/
	private static boolean updateCriticalState(StringBuffer errMsg) {
		// Adds the localized registration error line when the customer id could not be obtained or
		// registered; errMsg collects lines for getUpdates.
		Context context = MyApplication.getAppContext();
		boolean retVal = true;

		if (!regCustomerId()) {
			errMsg.append(context
					.getString(AppUtils.getRes("string", "reg_cust_err_msg"))
					+ "\n");
			retVal = false;
		}

		return retVal;
	}

	private boolean updateAppState(StringBuffer errMsg) {
		// Fetches each kind of data in a fixed order and reports progress from 10 to 100. A call
		// error adds a localized line to tempErrStr and skips that step, while parsers flag bad
		// data through loadErr. General info and appearance load even without a registered id;
		// after them the method returns false if the id is unregistered.
		boolean retVal = true;
		_lastUpdateTime = (new Date()).getTime();
		Context context = MyApplication.getAppContext();
		StringBuffer tempErrStr = new StringBuffer();
		SoapRequest req;
		SoapResponse res;
		// One-element array so the parse helpers can share an error flag; once it is set, later
		// helpers also stop advancing their timestamps.
		boolean[] loadErr = new boolean[] { false };

		AppUtils.sendProgressUpdate(10);
		if (!regForGCM()) {
			tempErrStr.append(context.getString(AppUtils.getRes("string",
					"reg_gcm_err_msg")) + "\n");
		}

		AppUtils.sendProgressUpdate(20);
		req = SoapUtils.BuildGetGeneralInfoSoapRequest(_lastGenInfoUpdate);
		res = SoapUtils.SoapCall(req);
		if (res._errMsg != null) {
			tempErrStr.append(context.getString(AppUtils.getRes("string",
					"gen_info_err_msg")) + "\n");
		} else if (res._responseObject != null)
			updateGeneralInfo(res._responseObject, loadErr);

		AppUtils.sendProgressUpdate(30);
		req = SoapUtils.BuildGetApearenceSoapRequest(_lastAppearenceUpdate);
		res = SoapUtils.SoapCall(req);
		if (res._errMsg != null) {
			tempErrStr.append(context.getString(AppUtils.getRes("string",
					"apear_err_msg")) + "\n");
		}
		// Appearance, and later sales, are applied whenever a response object exists, even if an
		// error line was also added.
		if (res._responseObject != null)
			updateApearence(res._responseObject, loadErr);

		if (!_idReged)
			return false;

		// The reply to the version update is not checked.
		SoapUtils.SoapCall(SoapUtils.BuildUpdateAppVersionRequest(_customerId));

		AppUtils.sendProgressUpdate(40);
		// Permissions load before modules because a change resets _lastModelUpdate to 0, so the
		// module request right after asks for the full list.
		res = SoapUtils.SoapCall(SoapUtils
				.BuildGetCustomerLevelPermissionSoapRequest(_customerId));
		if (res._errMsg != null) {
			tempErrStr.append(context.getString(AppUtils.getRes("string",
					"permissions_err_msg")) + "\n");
		} else
			updatePermissions(res._responseObject);

		res = SoapUtils.SoapCall(SoapUtils
				.BuildGetModulesByCustomerIdSoapRequest(_customerId,
						_lastModelUpdate));
		if (res._errMsg != null) {
			tempErrStr.append(context.getString(AppUtils.getRes("string",
					"modules_err_msg")) + "\n");
		} else if (res._responseObject != null)
			updateModels(res._responseObject, loadErr);

		AppUtils.sendProgressUpdate(50);
		// Categories precede items, coupons and sales because replacing categories clears those
		// along with their timestamps, and the later steps link against the categories.
		req = SoapUtils.BuildCategorySoapRequest(_lastCategoriesUpdate);
		res = SoapUtils.SoapCall(req);
		if (res._errMsg != null) {
			tempErrStr.append(context.getString(AppUtils.getRes("string",
					"cat_err_msg")) + "\n");
		} else if (res._responseObject != null)
			updateCategories(res._responseObject);

		AppUtils.sendProgressUpdate(60);
		req = SoapUtils.BuildItemsSoapRequest(null, _lastItemsUpdate);
		res = SoapUtils.SoapCall(req);
		if (res._errMsg != null) {
			tempErrStr.append(context.getString(AppUtils.getRes("string",
					"items_err_msg")) + "\n");
		} else if (res._responseObject != null)
			updateItems(res._responseObject);

		AppUtils.sendProgressUpdate(70);
		req = SoapUtils.BuildGetCouponsRequest(_customerId, _lastCouponsUpdate);
		res = SoapUtils.SoapCall(req);
		if (res._errMsg != null) {
			tempErrStr.append(context.getString(AppUtils.getRes("string",
					"coupons_err_msg")) + "\n");
		} else if (res._responseObject != null)
			updateCoupons(res._responseObject, loadErr);

		req = SoapUtils.BuildSalesSoapRequest(_lastSalesUpdate);
		res = SoapUtils.SoapCall(req);
		if (res._errMsg != null) {
			tempErrStr.append(context.getString(AppUtils.getRes("string",
					"sales_err_msg")) + "\n");
		}
		if (res._responseObject != null)
			updateSales(res._responseObject);

		AppUtils.sendProgressUpdate(80);
		req = SoapUtils.BuildMainItemsSoapRequest(_lastMainItemsUpdate);
		res = SoapUtils.SoapCall(req);
		if (res._errMsg != null) {
			tempErrStr.append(context.getString(AppUtils.getRes("string",
					"main_items_err_msg")) + "\n");
		}
		if (res._responseObject != null)
			updateMainItems(res._responseObject, loadErr);

		AppUtils.sendProgressUpdate(90);
		// Messages are fetched here only on the first load; later ones arrive through the public
		// updateMessages.
		if (_lastMessagesUpdate == 0) {
			req = SoapUtils.BuildMessagesSoapRequest(getCustomerId(),
					_lastMessagesUpdate);
			res = SoapUtils.SoapCall(req);
			if (res._errMsg != null) {
				tempErrStr.append(context.getString(AppUtils.getRes("string",
						"messages_msg")) + "\n");
			}
			if (res._responseObject != null) {
				updateMessages(res._responseObject);
			}
		}

		// Pruning and repricing run only after all catalog data is in place.
		updateFavoriteItems();
		updateFavoriteCoupons();
		updateFavoriteSales();
		updateCurrentOrder();

		// Filters modules by permission after both have been loaded.
		usePermissions();

		errMsg.append(tempErrStr);
		AppUtils.sendProgressUpdate(100);

		// Any collected error line marks the whole refresh as failed, even when parsing went well.
		if (tempErrStr.length() > 0)
			loadErr[0] = true;
		retVal = loadErr[0] ? false : retVal;

		return retVal;
	}

	private void updateGeneralInfo(SoapObject response, boolean[] loadErr) {
		// Replaces the general info; an empty response leaves it null. The timestamp advances only
		// if loadErr is still clear, including from earlier steps.
		_genInfo = null;
		if (response.getPropertyCount() == 0)
			return;

		_genInfo = GeneralInfo.instantiateFromSoapObject(response, loadErr);
		if (!loadErr[0])
			_lastGenInfoUpdate = (new Date()).getTime();
	}

	private void updateModels(SoapObject arrObject, boolean[] loadErr) {
		// Deletes the saved background images of the old modules and replaces the list, sorted by
		// Model's natural order. An empty response leaves _models null and _numOfRemovedModules
		// unchanged.
		if (_models != null) {
			for (int i = 0; i < _models.length; i++)
				SavedImages.deleteImage(_models[i]._backGroundImageId);

			_models = null;
		}

		if (arrObject.getPropertyCount() == 0)
			return;
		_numOfRemovedModules = 0;
		_models = new Model[arrObject.getPropertyCount()];
		for (int i = 0; i < arrObject.getPropertyCount(); i++)
			_models[i] = Model.instantiateFromSoapObject(
					(SoapObject) arrObject.getProperty(i), loadErr);

		Arrays.sort(_models);

		if (!loadErr[0])
			_lastModelUpdate = (new Date()).getTime();
	}

	private void updateMainItems(SoapObject arrObject, boolean[] loadErr) {
		_mainItems = null;

		if (arrObject.getPropertyCount() == 0)
			return;

		_mainItems = new MainItem[arrObject.getPropertyCount()];
		for (int i = 0; i < arrObject.getPropertyCount(); i++)
			_mainItems[i] = MainItem.instantiateFromSoapObject(
					(SoapObject) arrObject.getProperty(i), loadErr);

		if (!loadErr[0])
			_lastMainItemsUpdate = (new Date()).getTime();
	}

	private boolean updatePermissions(SoapObject arrObject) {
		// Builds a new map from the response, skipping null entries; a null response yields an
		// empty map. When BLUtils.comparePermissions returns true, nothing changes and false is
		// returned; otherwise the map is swapped and _lastModelUpdate is reset.
		boolean retVal = false;
		HashMap<Integer, Permission> newPermissions = new HashMap<Integer, Permission>();

		if (arrObject != null)
			for (int i = 0; i < arrObject.getPropertyCount(); i++) {
				Permission permission = Permission
						.instantiateFromSoapObject((SoapObject) arrObject
								.getProperty(i));
				if (permission != null)
					newPermissions.put(permission._id, permission);
			}

		if (BLUtils.comparePermissions(_permissions, newPermissions))
			return retVal;

		_lastModelUpdate = 0;
		_permissions.clear();
		_permissions = newPermissions;
		retVal = true;

		return retVal;
	}

	private void usePermissions() {
		// Keeps modules 1 and 11 only if BLUtils.hasPermission(1), and module 5 only if
		// hasPermission(2); all other ids are kept. Each dropped module has its background image
		// deleted and adds one to _numOfRemovedModules. Example: modules 1, 5 and 7 with
		// hasPermission(1) false and hasPermission(2) true leave 5 and 7 and add 1.
		ArrayList<Model> tmp = new ArrayList<Model>();
		if (_models == null)
			return;

		for (int i = 0; i < _models.length; i++) {
			if (_models[i]._id == 1 || _models[i]._id == 11) {
				if (BLUtils.hasPermission(1))
					tmp.add(_models[i]);
				else {
					SavedImages.deleteImage(_models[i]._backGroundImageId);
					_numOfRemovedModules++;
				}
			} else if (_models[i]._id == 5) {
				if (BLUtils.hasPermission(2))
					tmp.add(_models[i]);
				else {
					SavedImages.deleteImage(_models[i]._backGroundImageId);
					_numOfRemovedModules++;
				}
			} else
				tmp.add(_models[i]);
		}

		_models = tmp.toArray(new Model[0]);
		Arrays.sort(_models);
	}

	private void updateApearence(SoapObject response, boolean[] loadErr) {
		// Deletes the old splash image, replaces the appearance, then saves the new splash image;
		// a failed save sets the shared error flag. The timestamp advances only for a non-empty
		// response with no error flagged.
		if (_appearence != null && _appearence._splashBackgroundImageId > 0)
			SavedImages.deleteImage(_appearence._splashBackgroundImageId);

		_appearence = Apearence.instantiateFromSoapObject(response, loadErr);

		if (_appearence != null && _appearence._splashBackgroundImageId > 0)
			loadErr[0] = !SavedImages
					.saveImage(_appearence._splashBackgroundImageId)
					|| loadErr[0];

		if (response != null && response.getPropertyCount() > 0 && !loadErr[0])
			_lastAppearenceUpdate = (new Date()).getTime();
	}

	private boolean updateMessages(SoapObject response) {
		// On the first load _messages is cleared. The highest message date becomes
		// _lastMessagesUpdate, so the next request asks only for later ones. Returns true whenever
		// the response had entries, even if all were already known.
		boolean retVal = false;

		if (_lastMessagesUpdate == 0)
			_messages = null;

		if (response.getPropertyCount() > 0) {
			Message[] newMessages = new Message[response.getPropertyCount()];
			for (int i = 0; i < newMessages.length; i++) {
				newMessages[i] = Message
						.instantiateFromSoapObject((SoapObject) response
								.getProperty(i));
				if (newMessages[i]._date > _lastMessagesUpdate)
					_lastMessagesUpdate = newMessages[i]._date;
			}

			appendToMessagesArr(newMessages);
			retVal = true;
		}

		return retVal;
	}

	private void updateCategories(SoapObject arrObject) {
		// Removes every category first, which cascades to their items, coupons and sales. It then
		// zeroes the item, coupon and sale timestamps so those are fetched in full. The category
		// timestamp advances only for a non-empty reply.
		Integer[] catIds;

		if ((catIds = getCategoryIds()) != null)
			for (Integer catId : catIds)
				removeCategory(catId);

		_lastItemsUpdate = 0;
		_lastCouponsUpdate = 0;
		_lastSalesUpdate = 0;

		if (arrObject.getPropertyCount() == 0)
			return;

		for (int i = 0; i < arrObject.getPropertyCount(); i++)
			addCategory(Category.instantiateFromSoapObject((SoapObject) arrObject
					.getProperty(i)));

		_lastCategoriesUpdate = (new Date()).getTime();
	}

	private void updateItems(SoapObject arrObject) {
		// Replaces each received item: the old copy is removed, which also drops its coupon, and
		// blocked items are not added back. Coupon and sale timestamps go to 0 because removing
		// items unlinks them. Items whose category is missing are dropped by addItem.
		if (arrObject.getPropertyCount() == 0)
			return;

		_lastCouponsUpdate = 0;
		_lastSalesUpdate = 0;
		for (int i = 0; i < arrObject.getPropertyCount(); i++) {
			Item item = Item.instantiateFromSoapObject((SoapObject) arrObject
					.getProperty(i));
			removeItem(item._id);
			if (!item._blocked)
				addItem(item);
		}

		_lastItemsUpdate = (new Date()).getTime();
	}

	@SuppressLint("UseSparseArrays")
	private void updateCoupons(SoapObject arrObject, boolean[] loadErr) {
		// Replaces the whole coupon set; coupons whose named category or item is missing are not
		// added.
		Integer[] couponIds;

		if ((couponIds = getCouponIds()) != null)
			for (Integer couponId : couponIds)
				removeCoupon(couponId);

		if (arrObject.getPropertyCount() == 0)
			return;

		for (int i = 0; i < arrObject.getPropertyCount(); i++)
			addCoupon(Coupon.instantiateFromSoapObject(
					(SoapObject) arrObject.getProperty(i), loadErr));

		_lastCouponsUpdate = (new Date()).getTime();
	}

	@SuppressLint("UseSparseArrays")
	private void updateSales(SoapObject arrObject) {
		// Replaces the whole sale set; a sale naming a category that is not loaded is not added.
		Integer[] saleIds;

		if ((saleIds = getSaleIds()) != null)
			for (Integer saleId : saleIds)
				removeSale(saleId);

		if (arrObject.getPropertyCount() == 0)
			return;

		for (int i = 0; i < arrObject.getPropertyCount(); i++)
			addSale(Sale.instantiateFromSoapObject((SoapObject) arrObject
					.getProperty(i)));

		_lastSalesUpdate = (new Date()).getTime();
	}

	private void updateOrders(SoapObject arrObject) {
		// Null entries from the parser are skipped; existing orders not in the reply are kept.
		if (arrObject.getPropertyCount() == 0)
			return;

		for (int i = 0; i < arrObject.getPropertyCount(); i++) {
			Order order = Order.instantiateFromSoapObject((SoapObject) arrObject
					.getProperty(i));
			if (order != null)
				_orders.put(order._date, order);
		}
	}

	private void updateCategories(Category[] categories) {
		// Array versions of the replace steps; unlike the SOAP versions, they do not reset the
		// dependent timestamps.
		Integer[] catIds;
		if ((catIds = getCategoryIds()) != null)
			for (Integer catId : catIds)
				removeCategory(catId);

		if (categories == null || categories.length == 0)
			return;

		for (int i = 0; i < categories.length; i++)
			addCategory(categories[i]);

		_lastCategoriesUpdate = (new Date()).getTime();
	}

	private void updateItems(Item[] items) {
		if (items == null || items.length == 0)
			return;

		for (int i = 0; i < items.length; i++) {
			Item item = items[i];
			removeItem(item._id);
			if (!item._blocked)
				addItem(item);
		}

		_lastItemsUpdate = (new Date()).getTime();
	}

	private void updateSales(Sale[] sales) {
		Integer[] saleIds;

		if ((saleIds = getSaleIds()) != null)
			for (Integer saleId : saleIds)
				removeSale(saleId);

		if (sales == null || sales.length == 0)
			return;

		for (int i = 0; i < sales.length; i++)
			addSale(sales[i]);

		_lastSalesUpdate = (new Date()).getTime();
	}

	private void updateCoupons(Coupon[] coupons) {
		Integer[] couponIds;
		if ((couponIds = getCouponIds()) != null)
			for (Integer couponId : couponIds)
				removeCoupon(couponId);

		if (coupons == null || coupons.length == 0)
			return;

		for (int i = 0; i < coupons.length; i++)
			addCoupon(coupons[i]);

		_lastCouponsUpdate = (new Date()).getTime();
	}

	private static String getNewCustomerId() {
		// Tries to get a GCM registration id when the server supplies a project id, then asks the
		// server for a new customer id, sending that GCM id or null. Returns null when the call
		// fails.
		String retVal = null;
		Context context = MyApplication.getAppContext();
		String projectId = getProjectId();
		String gcmId = null;

		if (projectId != null) {
			GoogleCloudMessaging gcm = GoogleCloudMessaging
					.getInstance(context);
			try {
				gcmId = gcm.register(projectId);
			} catch (IOException e) {
			}
		}

		SoapRequest req = SoapUtils.BuildNewCustomerIdSoapRequest(gcmId);
		SoapResponse res = SoapUtils.SoapCall(req);

		if (res._errMsg == null && res._responsePrimitive != null)
			retVal = (String) res._responsePrimitive.getValue();

		return retVal;
	}

	private static boolean regCustomerId() {
		// Obtains a customer id if none is held and registers it once; later calls return the
		// stored flag without a request. Both values reach disk only through saveCriticalState.
		if (_customerId == null)
			_customerId = getNewCustomerId();

		if (_customerId != null && !_idReged)
			_idReged = regId(_customerId);

		return _idReged;
	}

	private boolean regForGCM() {
		// Acts only when Google Play services is available and the customer id is registered. The
		// project id is fetched on every call. An IOException from gcm.register leaves _gcmId
		// null, and regGCMId then returns false.
		boolean retVal = false;
		Context context = MyApplication.getAppContext();
		int errCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context);

		if (errCode == ConnectionResult.SUCCESS) {
			if (_idReged) {
				// Check if our project id is up to date and update it if not
				String newProjectId = getProjectId();
				if (newProjectId != null && !newProjectId.equals(_projectId)) {
					_projectId = newProjectId;
					_gcmId = null;
					_gcmIdReged = false;
				}

				if (_projectId != null) {
					if (_gcmIdReged)
						retVal = true;
					else {
						if (_gcmId == null) {
							GoogleCloudMessaging gcm = GoogleCloudMessaging
									.getInstance(context);
							try {
								_gcmId = gcm.register(_projectId);
							} catch (IOException e) {
							}
						}

						_gcmIdReged = regGCMId(_customerId, _gcmId);
						retVal = _gcmIdReged;
					}
				}
			}
		}

		return retVal;
	}

	private void appendToMessagesArr(Message[] arr) {
		// Adds messages whose date is not yet present, using the date as key. Scanning stops at
		// the first message whose date is already known, so later entries in arr are not added.
		// New messages are sorted by Message's natural order and appended after the existing ones.
		if (arr == null)
			return;

		HashMap<Long, Message> messageHash = new HashMap<Long, Message>();
		HashMap<Long, Message> newHash = new HashMap<Long, Message>();

		addMessagesToHash(_messages, messageHash);
		for (int i = 0; i < arr.length; i++) {
			if (messageHash.get(arr[i]._date) == null
					&& newHash.get(arr[i]._date) == null)
				newHash.put(arr[i]._date, arr[i]);
			else
				break;
		}

		if (newHash.size() == 0)
			return;

		Message[] newArr = newHash.values().toArray(new Message[0]);
		Arrays.sort(newArr);

		if (_messages != null) {
			Message[] tmpArr = new Message[_messages.length + newArr.length];
			System.arraycopy(_messages, 0, tmpArr, 0, _messages.length);
			System.arraycopy(newArr, 0, tmpArr, _messages.length, newArr.length);

			_messages = tmpArr;
		} else
			_messages = newArr;
	}

	@SuppressLint("UseSparseArrays")
	public static void addMessagesToHash(Message[] arr,
			HashMap<Long, Message> hash) {
		// A null array adds nothing; messages with equal dates overwrite one another, so the last
		// one wins.
		if (arr == null)
			return;

		for (int i = 0; i < arr.length; i++)
			hash.put(arr[i]._date, arr[i]);
	}

	/******************SOAP Calls**********************/
	private static boolean regId(String customerId) {
		// True only for a primitive reply of true.
		SoapRequest req = SoapUtils.BuildRegCustomerIdSoapRequest(customerId);
		SoapResponse res = SoapUtils.SoapCall(req);

		return res._errMsg == null && res._responsePrimitive != null && ((String) res._responsePrimitive
				.getValue()).equals("true");
	}

	private static String getProjectId() {
		// Returns null when the call fails or has no primitive result.
		String retVal = null;
		SoapRequest req = SoapUtils.BuildGetProjectIdSoapRequest();
		SoapResponse res = SoapUtils.SoapCall(req);

		if (res._errMsg == null && res._responsePrimitive != null)
			retVal = (String) res._responsePrimitive.getValue();

		return retVal;
	}

	private static boolean regGCMId(String customerId, String gcmId) {
		// Returns false without a request when either id is null.
		boolean retVal = false;

		if (customerId == null || gcmId == null)
			return retVal;

		SoapRequest req = SoapUtils.BuildRegGCMIdSoapRequest(customerId, gcmId);
		SoapResponse res = SoapUtils.SoapCall(req);

		if (res._errMsg == null && res._responsePrimitive != null
				&& ((String) res._responsePrimitive.getValue()).equals("true"))
			retVal = true;

		return retVal;
	}

	private void updateFavoriteItems() {
		// Drops favorites whose item is no longer in _items; it iterates an array copy so removal
		// does not disturb the map. The coupon and sale versions below work the same way.
		if (_favoriteItems != null) {
			FavoriteItem[] arr = _favoriteItems.values().toArray(
					new FavoriteItem[0]);
			for (int i = 0; i < arr.length; i++) {
				if (!_items.containsKey(arr[i]._itemId)) {
					_favoriteItems.remove(Integer.valueOf(arr[i]._itemId));
				}
			}
		}
	}

	private void updateFavoriteCoupons() {
		if (_favoriteCoupons != null) {
			FavoriteCoupon[] arr = _favoriteCoupons.values().toArray(
					new FavoriteCoupon[0]);
			for (int i = 0; i < arr.length; i++) {
				if (!_coupons.containsKey(arr[i]._couponId)) {
					_favoriteCoupons.remove(Integer.valueOf(arr[i]._couponId));
				}
			}
		}
	}

	private void updateFavoriteSales() {
		if (_favoriteSales != null) {
			FavoriteSale[] arr = _favoriteSales.values().toArray(
					new FavoriteSale[0]);
			for (int i = 0; i < arr.length; i++) {
				if (!_sales.containsKey(arr[i]._saleId)) {
					_favoriteSales.remove(Integer.valueOf(arr[i]._saleId));
				}
			}
		}
	}

	/******************Helper Methods**********************/
	private boolean addCategory(Category cat) {
		// A duplicate id is ignored and false is returned.
		boolean retVal = false;

		if (_categories.containsKey(cat._id))
			return retVal;

		_categories.put(cat._id, cat);
		retVal = true;

		return retVal;
	}

	private void removeCategory(int catId) {
		// Removes a category and everything hanging off it: first its children recursively, then
		// the link in its parent, its items, and its coupon and sale. Child and item ids are
		// copied to arrays first because the nested calls change those maps.
		Category cat = _categories.get(catId);

		if (cat == null)
			return;

		for (Integer childId : cat._children.keySet().toArray(new Integer[0]))
			removeCategory(childId);

		Category parent = _categories.get(cat._parent);
		if (parent != null)
			parent._children.remove(Integer.valueOf(cat._id));

		for (Integer itemId : cat._itemIds.keySet().toArray(new Integer[0]))
			removeItem(itemId);

		if (cat._couponId > 0)
			removeCoupon(cat._couponId);

		if (cat._saleId > 0)
			removeSale(cat._saleId);

		_categories.remove(Integer.valueOf(cat._id));
	}

	private boolean addItem(Item item) {
		// Adds the item and records its id in its category; a known id or a missing category
		// rejects it with false.
		boolean retVal = false;

		if (_items.containsKey(item._id))
			return retVal;

		Category cat = _categories.get(item._categoryId);
		if (cat == null)
			return retVal;

		cat._itemIds.put(item._id, null);

		_items.put(item._id, item);
		retVal = true;

		return retVal;
	}

	private void removeItem(int itemId) {
		// Unlinks the item from its category and sale, removes its coupon entirely, then drops the
		// item.
		Item item = _items.get(itemId);

		if (item == null)
			return;

		Category cat = _categories.get(item._categoryId);
		if (cat != null)
			cat._itemIds.remove(Integer.valueOf(item._id));

		if (item._couponId > 0)
			removeCoupon(item._couponId);

		if (item._saleId > 0) {
			Sale sale = _sales.get(item._saleId);
			if (sale != null)
				sale._itemIds.remove(Integer.valueOf(item._id));
		}

		_items.remove(Integer.valueOf(item._id));
	}

	private boolean addSale(Sale sale) {
		// A sale tied to a category needs that category loaded and sets the category's sale id.
		// Each listed item present in _items gets the sale id; items not loaded are skipped.
		boolean retVal = false;

		if (_sales.containsKey(sale._id))
			return retVal;

		if (sale._categoryId > 0) {
			Category cat = _categories.get(sale._categoryId);
			if (cat == null)
				return retVal;

			cat._saleId = sale._id;
		}

		if (sale._itemIds.size() > 0) {
			Set<Integer> itemIds = sale._itemIds.keySet();
			for (Integer itemId : itemIds) {
				Item item = _items.get(itemId);
				if (item != null)
					item._saleId = sale._id;
			}
		}

		_sales.put(sale._id, sale);
		retVal = true;

		return retVal;
	}

	private void removeSale(int saleId) {
		// Clears the sale id on its category and listed items before removing the sale.
		Sale sale = _sales.get(saleId);

		if (sale == null)
			return;

		Category cat = _categories.get(sale._categoryId);
		if (cat != null)
			cat._saleId = 0;

		Set<Integer> itemIds = sale._itemIds.keySet();
		for (Integer itemId : itemIds) {
			Item item = _items.get(itemId);
			if (item != null)
				item._saleId = 0;
		}

		_sales.remove(Integer.valueOf(sale._id));
	}

	private boolean addCoupon(Coupon coupon) {
		// A coupon may name a category, an item, or both; each named one must be loaded or the
		// coupon is rejected with false.
		boolean retVal = false;

		if (_coupons.containsKey(coupon._id))
			return retVal;

		if (coupon._categoryId > 0) {
			Category cat = _categories.get(coupon._categoryId);
			if (cat == null)
				return retVal;

			cat._couponId = coupon._id;
		}

		if (coupon._itemId > 0) {
			Item item = _items.get(coupon._itemId);
			if (item == null)
				return retVal;

			item._couponId = coupon._id;
		}

		_coupons.put(coupon._id, coupon);
		retVal = true;

		return retVal;
	}

	private void removeCoupon(Integer couponId) {
		// Clears the coupon id on its category and item, then drops the coupon; unknown ids are
		// ignored.
		Coupon coupon = _coupons.get(couponId);

		if (coupon == null)
			return;

		if (coupon._categoryId > 0) {
			Category cat = _categories.get(coupon._categoryId);
			if (cat != null)
				cat._couponId = 0;
		}

		if (coupon._itemId > 0) {
			Item item = _items.get(coupon._itemId);
			if (item != null)
				item._couponId = 0;
		}

		_coupons.remove(couponId);
	}
}
