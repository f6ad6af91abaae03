/*
 * Robolectric tests of the sync and of AppState's public calls, against the in-process CRM service
 * replacement fed from stubs/crm-server/data.xml. setUp wipes the app's files and installs a fresh
 * AppState; most tests sync first, so a customer id and the catalog exist, then call one AppState
 * method and check both the state and direct SoapUtils calls to the service. Some tests stop the
 * service or start it on other data, and restore the default service in a finally block so later
 * tests find it running. TestSupport.restart stands for a new process reading the saved files.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.lorvozo.mobilecrmclient.bussinessobjects.Message;
import com.lorvozo.mobilecrmclient.bussinessobjects.Model;
import com.lorvozo.mobilecrmclient.bussinessobjects.Order;
import com.lorvozo.mobilecrmclient.soap.SoapResponse;
import com.lorvozo.mobilecrmclient.soap.SoapUtils;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The sync and AppState's public calls against the CRM service replacement. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private AppState _state;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		_state = TestSupport.freshState();
	}

	/**
	 * Builds one expected error line: the string resource looked up by name plus a newline, since
	 * the sync's report joins its error messages that way.
	 */
	private String text(String name) {
		return TestSupport.context().getString(AppUtils.getRes("string", name)) + "\n";
	}

	@Test
	public void loaderSyncsAndOpensMainActivity() throws Exception {
		ActivityController<LoaderActivity> loaderController = Robolectric.buildActivity(LoaderActivity.class).setup();
		LoaderActivity loader = loaderController.get();
		// The loader syncs off the main thread and finishes after starting MainActivity, so this
		// polls until it finishes.
		TestSupport.waitFor(loader::isFinishing);

		Intent next = shadowOf(loader).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(MainActivity._fromLoader);
		assertEquals(100, ((ProgressBar) loader.findViewById(R.id.loader_progress)).getProgress());
		// No Play services on this host: GCM registration fails, the data is loaded all the same.
		assertFalse(_state.getLoadedOk());
		assertEquals("Corner Store", _state._genInfo._businessName);
		assertEquals(2, _state._genInfo._branches.length);
		assertNotNull(_state._genInfo._logo);
		assertEquals(2, _state._appearence._numOfGridIcons);
		assertNotNull(SavedImages.getImage(_state._appearence._splashBackgroundImageId));
		// Module 5 needs permission 2, which the customer lacks.
		int[] ids = Arrays.stream(_state._models).mapToInt(m -> m._id).toArray();
		// Modules 1, 3 and 11 remain, and the count of removed modules is 1.
		assertArrayEquals(new int[] { 1, 3, 11 }, ids);
		assertEquals(1, _state.numOfRemovedModues());
		assertNotNull(BLUtils.getModel(3)._icon);
		// Ids are compared as sets, so their order in the state does not matter.
		assertEquals(new HashSet<>(Arrays.asList(10, 11, 20)), new HashSet<>(Arrays.asList(_state.getCategoryIds())));
		assertEquals(new HashSet<>(Arrays.asList(100, 101, 110, 200)), new HashSet<>(Arrays.asList(_state.getItemIds())));
		assertTrue(_state.getCategory(10)._children.containsKey(11));
		// Coupon 7 is attached to item 100, and sale 8 shows on both category 10 and item 101.
		assertEquals(7, _state.getItem(100)._couponId);
		assertEquals(8, _state.getCategory(10)._saleId);
		assertEquals(8, _state.getItem(101)._saleId);
		assertEquals(1, _state._mainItems.length);
		assertEquals(1, _state._messages.length);

		// MainActivity is built separately after the loader; its grid shows the two remaining
		// top-level modules, with Catalog first.
		ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
		GridView grid = (GridView) mainController.get().findViewById(R.id.models_gridView);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Catalog", ((Model) grid.getAdapter().getItem(0))._name);
		mainController.pause().stop().destroy();
		loaderController.destroy();
	}

	@Test
	public void syncReportsEachFailedStep() throws Exception {
		// On a fresh state only the GCM step fails, and the customer id is still registered.
		assertEquals(text("reg_gcm_err_msg"), _state.getUpdates());
		assertTrue(_state.getIdReged());

		// With an id the service does not know, the permissions and modules steps fail and are
		// reported one after the other.
		TestSupport.setStatic("_customerId", "nobody");
		String errors = _state.getUpdates();
		assertTrue(errors, errors.contains(text("permissions_err_msg") + text("modules_err_msg")));
		assertEquals("Unknown customer", SoapUtils.SoapCall(SoapUtils.BuildRegCustomerIdSoapRequest("nobody"))._errMsg);

		// With the service down, SoapCall returns an error message instead of throwing, and a
		// fresh state reports only the customer registration error.
		TestSupport.stopServer();
		try {
			assertNotNull(SoapUtils.SoapCall(SoapUtils.BuildGetProjectIdSoapRequest())._errMsg);
			// freshState installs a new AppUtils._currAppState, so the test reads that instead of
			// _state.
			TestSupport.freshState();
			assertEquals(text("reg_cust_err_msg"), AppUtils._currAppState.getUpdates());
			assertFalse(AppUtils._currAppState.getLoadedOk());
		} finally {
			TestSupport.startServer();
		}
	}

	@Test
	public void unsavedSplashLeavesTheLookToBeFetchedAgain() throws Exception {
		// The service's data without its images: the logo and the splash can't be downloaded.
		File data = new File(Files.createTempDirectory("crm").toFile(), "data.xml");
		// Only the data file is copied, with no images folder beside it, so every image request
		// gets a 404.
		Files.copy(new File("stubs/crm-server/data.xml").toPath(), data.toPath());
		TestSupport.stopServer();
		TestSupport.startServer(data.getPath());
		try {
			_state.getUpdates();
		} finally {
			TestSupport.stopServer();
			TestSupport.startServer();
		}
		// A splash that was not saved leaves _lastAppearenceUpdate at 0, so the next sync fetches
		// the look again.
		assertNull(SavedImages.getImage(_state._appearence._splashBackgroundImageId));
		assertEquals(0, _state._lastAppearenceUpdate);
	}

	@Test
	public void stateSurvivesRestartButNotNewVersion() throws Exception {
		_state.getUpdates();
		// Saves both the state and the image cache, so the restart below can load them.
		_state.saveCurrAppState();
		AppUtils.saveLruCache();
		String customerId = _state.getCustomerId();

		AppState restarted = TestSupport.restart();
		assertEquals(customerId, restarted.getCustomerId());
		assertTrue(restarted.getIdReged());
		assertEquals(_state.getItemIds().length, restarted.getItemIds().length);
		assertEquals(_state._messages[0]._text, restarted._messages[0]._text);
		assertTrue(Arrays.asList(TestSupport.context().fileList()).contains("IMAGE_CACHE"));

		// Rewrites the info file with version 99 and the same customer id; the reload keeps the id
		// but drops the saved data, the models and the cached images.
		OutputStream os = TestSupport.context().openFileOutput(AppState.INFO_FILENAME, 0);
		os.write(("99\n" + customerId + "\n1").getBytes());
		os.close();
		AppState newVersion = TestSupport.restart();
		assertEquals(customerId, newVersion.getCustomerId());
		assertNull(newVersion.getItemIds());
		assertNull(newVersion._models);
		assertNull(SavedImages.getImage(_state._appearence._splashBackgroundImageId));
	}

	@Test
	public void openedOrderRedeemsItsCouponAndComesBack() throws Exception {
		_state.getUpdates();
		assertTrue(_state.addItemToOrder(100, 2));
		assertTrue(_state.addItemToOrder(101, 1));
		// Sets the order's customer details; the address is checked again after the order comes
		// back from the service.
		_state.setOrderCustomerInfo("Dana", "03-5555555", "dana@example.com", "1 Main St");
		long date = _state.getCurrentOrder()._date;

		// Opening the order clears the current order, closes the stored one and uses coupon 7.
		assertTrue(_state.openOrder(date));
		assertNull(_state.getCurrentOrder());
		assertFalse(_state.getOrder(date)._open);
		assertNull(_state.getCoupon(7));

		// A new state of the same customer fetches the order from the service.
		TestSupport.context().deleteFile(AppState.DATA_FILENAME);
		AppState state = TestSupport.restart();
		assertTrue(state.updateOrders());
		Order order = state.getOrders()[0];
		assertEquals(date, order._date);
		assertEquals("1 Main St", order._address);
		assertEquals(2, order._orderedItems.get(100)._quantity);
		// The order comes back with the same date, address, quantity and final unit prices it was
		// opened with.
		assertEquals(80, order._orderedItems.get(100)._finalUnitPrice, 0.001);
		assertEquals(45, order._orderedItems.get(101)._finalUnitPrice, 0.001);
	}

	@Test
	public void couponIsUsedOnce() throws Exception {
		_state.getUpdates();
		assertTrue(_state.useCoupon(7));
		// A second use fails both in the state and on the service, and a later sync no longer
		// lists coupon 7.
		assertFalse(_state.useCoupon(7));
		SoapResponse again = SoapUtils.SoapCall(SoapUtils.BuildUseCouponRequest(_state.getCustomerId(), 7));
		assertEquals("false", again._responsePrimitive.getValue());
		_state.getUpdates();
		assertNull(_state.getCoupon(7));
	}

	@Test
	public void updateMessagesPicksUpNewOnesAndMovesTheWatermark() throws Exception {
		_state.getUpdates();
		// Sends a message straight to the service, so only updateMessages can bring it into the
		// state.
		SoapUtils.SoapCall(SoapUtils.BuildSendMessageSoapRequest(_state.getCustomerId(), "Hello"));

		assertTrue(_state.updateMessages());
		Message last = _state._messages[_state._messages.length - 1];
		assertEquals(2, _state._messages.length);
		assertEquals("Hello", last._text);
		assertTrue(last._fromCustomer);
		// The watermark moves to the newest message's date, so a second call with nothing new
		// returns false.
		assertEquals(last._date, _state._lastMessagesUpdate);
		assertFalse(_state.updateMessages());
	}
}
