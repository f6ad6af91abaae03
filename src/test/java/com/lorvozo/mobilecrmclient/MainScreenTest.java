/*
 * Drives MainActivity and the screens it opens under Robolectric. Each test starts from a fresh
 * AppState whose look is parsed from a null reply object and whose load is marked successful.
 * Activities are built through open, which records each controller so tearDown can pause, stop and
 * destroy it. Dialogs, toasts and started intents are then read through Robolectric shadows.
 * Helpers fill _state._models with numbered modules, make tiny PNG icons, and send the
 * connection-check broadcast by hand. The locale test restores the default locale and
 * configuration in a finally block because both are process-wide.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.*;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.*;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.GeneralInfo;
import com.lorvozo.mobilecrmclient.bussinessobjects.Model;

import java.io.ByteArrayOutputStream;
import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The main screen, its icon bar and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private AppState _state;
	private final List<ActivityController<?>> _started = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		_state = TestSupport.freshState();
		_state._appearence = Apearence.instantiateFromSoapObject(null, new boolean[1]);
		// Most tests assume a successful load; the reload tests switch it off themselves.
		_state.setLoadedOk(true);
	}

	/** Pauses and destroys what the test started, so no receiver outlives it. */
	@After
	public void tearDown() {
		for (ActivityController<?> c : _started)
			c.pause().stop().destroy();
	}

	@Test
	public void failedSyncFromLoaderOffersReloadThatRunsLoader() {
		// The flag is static and shared between launches, so it is set again before each one.
		MainActivity._fromLoader = true;
		main();
		assertEquals(1, shown()); // loaded ok: only Play services'
		_state.setLoadedOk(false);
		MainActivity._fromLoader = true;
		MainActivity a = main();
		// With the load failed, the latest dialog must be the reload offer titled load_error with
		// the content_not_updated message.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str("load_error"), title(d));
		assertEquals(str("content_not_updated"), shadowOf(d).getMessage().toString());
		// The positive button must start LoaderActivity and finish this screen. idle() runs the
		// work the click posted to the main looper before the checks.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(LoaderActivity.class.getName(), next(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void connectionCheckedOffersReloadOnlyWhenBackAfterFailedLoad() throws Exception {
		_state.setLoadedOk(false);
		final boolean[] checked = new boolean[1];
		BroadcastReceiver r = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				checked[0] = true;
			}
		};
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(TestSupport.context());
		lbm.registerReceiver(r, new IntentFilter(MyApplication.ACTION_CONN_CHECKED));
		main();
		TestSupport.waitFor(() -> checked[0]); // the app's own check, on coming to the foreground
		// The probe receiver is removed once the app's own check arrives, so it takes no part in
		// the broadcasts sent below.
		lbm.unregisterReceiver(r);
		// The count is taken after the app's own check, so later comparisons measure only the
		// broadcasts this test sends.
		int shown = shown();
		// A failed check after a failed load must add no dialog.
		connChecked(false);
		assertEquals(shown, shown());
		// A working connection after a failed load offers the reload, titled working_connection.
		connChecked(true);
		assertEquals(str("working_connection"), title(ShadowAlertDialog.getLatestAlertDialog()));
		shown = shown();
		_state.setLoadedOk(true);
		// Once the load has succeeded, a working connection adds no dialog.
		connChecked(true);
		assertEquals(shown, shown());
	}

	@Test
	public void mainScreenLookWithModelsAsGridOrList() {
		Apearence look = _state._appearence;
		look._generalBackgroundColor = Color.RED;
		look._generalAlterBackgroundColor = Color.BLUE;
		look._background = png();
		// Five models against the default four grid slots, so one model is left out of the grid.
		models(5);
		MainActivity a = main();
		ImageView back = (ImageView) view(a, "activity_main_background");
		assertEquals(Color.RED, ((ColorDrawable) back.getBackground()).getColor());
		assertNotNull(back.getDrawable());
		assertEquals(Color.BLUE, ((ColorDrawable) view(a, "icons_background").getBackground()).getColor());
		GridView grid = (GridView) view(a, "models_gridView");
		// Grid mode uses two columns and ModelGridAdapter. List mode below reuses the same
		// GridView with one column and ModelListAdapter.
		assertEquals(2, grid.getNumColumns());
		assertEquals(ModelGridAdapter.class, grid.getAdapter().getClass());
		assertEquals(4, grid.getAdapter().getCount()); // _numOfGridIcons defaults to 4
		look._modelsAsList = true;
		look._background = null;
		// A new activity is launched to pick up the changed look; the first one is left as it was.
		a = main();
		grid = (GridView) view(a, "models_gridView");
		assertEquals(1, grid.getNumColumns());
		assertEquals(ModelListAdapter.class, grid.getAdapter().getClass());
		assertNull(((ImageView) view(a, "activity_main_background")).getDrawable());
	}

	@Test
	public void iconBarHasOverflowModelsThenShownIcons() {
		// With six models, the two past the four grid slots (indexes 4 and 5) come first in the
		// bar, ahead of the four fixed icons. Only index 4 gets PNG icon bytes.
		models(6)[4]._icon = png();
		LinearLayout bar = bar(main());
		assertEquals(2 + 4, bar.getChildCount());
		// Child 0 shows index 4's own 3×3 PNG. Child 1, with no icon bytes, must match the
		// model_default drawable pixel for pixel.
		assertEquals(3, bitmap(bar.getChildAt(0)).getWidth()); // its own icon bytes
		Bitmap placeholder = ((BitmapDrawable) TestSupport.context().getResources()
				.getDrawable(AppUtils.getRes("drawable", "model_default"))).getBitmap();
		assertTrue(placeholder.sameAs(bitmap(bar.getChildAt(1))));
		// With the map and Facebook icons hidden and no overflow, the bar holds only phone, then
		// settings.
		_state._appearence._hideMapIcon = true;
		_state._appearence._hideFacebookIcon = true;
		models(3); // no overflow
		MainActivity a = main();
		bar = bar(a);
		assertEquals(2, bar.getChildCount());
		bar.getChildAt(0).performClick(); // phone, no business details
		assertToast("phone_num_err_msg");
		bar.getChildAt(1).performClick();
		assertEquals(SettingsActivity.class.getName(), next(a).getComponent().getClassName());
	}

	@Test
	public void modulesOpenFromGridAndIconBar() {
		Model[] models = models(6); // ids 1..6: id 3 is the messages screen
		_state._appearence._generalAlterFontColor = 0xFF336699;
		_state._appearence._generalBackgroundColor = Color.GREEN;
		MainActivity a = main();
		((GridView) view(a, "models_gridView")).performItemClick(null, 2, 3);
		// Grid position 2 is the model with id 3, which opens in ModelContainerActivity hosting
		// MessagesFragment.
		ModelContainerActivity c = open(next(a), ModelContainerActivity.class);
		CharSequence title = c.getSupportActionBar().getTitle();
		assertEquals(models[2]._name, title.toString());
		// Only the RGB bits are compared: 0xFF336699 & 0xFFFFFF gives 0x336699, so the span's
		// alpha is ignored.
		assertEquals(0x336699, ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class)[0]
				.getForegroundColor() & 0xFFFFFF);
		// The module screen's background takes _generalBackgroundColor.
		assertEquals(Color.GREEN, ((ColorDrawable) view(c, "model_background").getBackground()).getColor());
		assertTrue(c.getSupportFragmentManager().findFragmentByTag(MessagesFragment.ID).isResumed());
		// Bar child 1 is the second overflow model, index 5. It opens in DisplayModelActivity,
		// which holds no MessagesFragment.
		bar(a).getChildAt(1).performClick();
		DisplayModelActivity d = open(next(a), DisplayModelActivity.class);
		assertEquals(models[5]._name, d.getSupportActionBar().getTitle().toString());
		assertNull(d.getSupportFragmentManager().findFragmentByTag(MessagesFragment.ID));
	}

	@Test
	public void phoneIconDialsTheDigitsOrToasts() {
		GeneralInfo info = _state._genInfo = new GeneralInfo();
		MainActivity a = main();
		// The number is set after launch, so the icon reads the business details when clicked. The
		// dashes are stripped, giving tel:031234567.
		info._phoneNumber = "03-123-4567";
		icon(a, 1).performClick();
		Intent dial = next(a);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:031234567", dial.getDataString());
		// A letter in the number makes the icon show a toast and start nothing.
		info._phoneNumber = "03-12a4"; // null details: in the icon bar test
		icon(a, 1).performClick();
		assertToast("phone_num_err_msg");
		assertNull(next(a));
	}

	@Test
	public void mapIconHandsLocationToMapAppOrToasts() {
		GeneralInfo info = _state._genInfo = new GeneralInfo();
		info._businessName = "Cafe A&B";
		info._latitude = 32.5;
		info._longitude = 34.75;
		MainActivity a = main();
		icon(a, 0).performClick();
		Intent toMap = next(a);
		// MapActivity is built from the captured intent. It must start a geo: view intent with the
		// space and '&' in the label percent-encoded, then finish.
		MapActivity m = Robolectric.buildActivity(MapActivity.class, toMap).create().get();
		Intent geo = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		assertEquals("geo:32.5,34.75?q=32.5,34.75(Cafe%20A%26B)", geo.getDataString());
		assertTrue(m.isFinishing());
		// From here Robolectric requires started intents to resolve, and nothing handles geo:, so
		// MapActivity must show a toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no map app
		Robolectric.buildActivity(MapActivity.class, toMap).create();
		assertToast("location_err_msg");
		// A zero longitude counts as no location, so the map icon itself shows a toast and starts
		// nothing.
		info._longitude = 0;
		icon(a, 0).performClick();
		assertToast("location_err_msg");
		assertNull(next(a));
	}

	@Test
	public void facebookIconWithoutFacebookAppToasts() {
		MainActivity a = main();
		// Index 3 is the Facebook icon. No app is installed to share with, so the click must show
		// a toast and start nothing.
		icon(a, 3).performClick();
		assertToast("cannot_share_err_msg");
		assertNull(next(a));
	}

	@Test
	public void settingsIconOpensDetailsDialogWithoutMessage() {
		MainActivity a = main();
		icon(a, 2).performClick();
		SettingsActivity s = open(next(a), SettingsActivity.class);
		assertEquals(str("settings"), s.getSupportActionBar().getTitle().toString());
		// The dialog fragment's transaction is committed asynchronously, hence idle() before
		// looking it up by tag.
		view(s, "update_info_button").performClick();
		idle();
		DialogFragment f = (DialogFragment) s.getSupportFragmentManager()
				.findFragmentByTag(UpdateInfoDialogFragment.ID);
		assertTrue(f.getDialog().isShowing());
		assertEquals(str("update_info"), title(f.getDialog()));
	}

	@Test
	public void playServicesErrorDialogOnEveryOtherResume() {
		main();
		ActivityController<?> c = _started.get(0);
		assertEquals(1, shown());
		// Under Robolectric, Play services are unavailable. The first resume showed one error
		// dialog, this resume adds none, and the next adds one more.
		c.pause().resume();
		assertEquals(1, shown());
		c.pause().resume();
		assertEquals(2, shown());
	}

	@Test
	public void setLanguageAppliesInterfaceLanguage() {
		Locale device = Locale.getDefault();
		Resources res = TestSupport.context().getResources();
		Configuration conf = new Configuration(res.getConfiguration());
		try {
			main(); // index 0 keeps the device's language
			assertEquals(device, Locale.getDefault());
			// Index 4 must switch both the default locale and the resources' configuration to
			// Russian.
			_state._appearence._interfaceLanguage = 4;
			main();
			assertEquals("ru", Locale.getDefault().getLanguage());
			assertEquals("ru", res.getConfiguration().locale.getLanguage());
		} finally {
			// Both settings are process-wide, so they are restored even when an assertion fails.
			Locale.setDefault(device);
			res.updateConfiguration(conf, res.getDisplayMetrics());
		}
	}

	private MainActivity main() {
		return open(null, MainActivity.class);
	}

	private <T extends Activity> T open(Intent intent, Class<T> cls) {
		// Checks the intent's target first, so a wrong destination fails with a clear message
		// rather than later in the test.
		if (intent != null)
			assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume until it is visible.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		_started.add(c);
		return c.get();
	}

	private Model[] models(int count) {
		Model[] retVal = new Model[count];
		for (int i = 0; i < count; i++) {
			retVal[i] = new Model();
			// Ids start at 1 and positions at 0, so model i has id i + 1 and position i.
			retVal[i]._id = i + 1;
			retVal[i]._name = "M" + i;
			retVal[i]._position = i;
		}
		// Also installs the array in the state, so the next launch shows these models.
		return _state._models = retVal;
	}

	private static View view(Activity a, String id) {
		return a.findViewById(AppUtils.getRes("id", id));
	}

	private static LinearLayout bar(MainActivity a) {
		return (LinearLayout) view(a, "icons_container");
	}

	/** Icon i of the bar without overflow models: map, phone, settings, facebook. */
	private static View icon(MainActivity a, int i) {
		return bar(a).getChildAt(i);
	}

	private static Bitmap bitmap(View button) {
		return ((BitmapDrawable) ((ImageButton) button).getDrawable()).getBitmap();
	}

	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 3×3 bitmap lets a test recognise a model's own icon by its width of 3.
		Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static Intent next(Activity a) {
		// Each call consumes one started intent, so repeated calls step through them and return
		// null when none is left.
		return shadowOf(a).getNextStartedActivity();
	}

	private static void connChecked(boolean result) {
		// Sent through LocalBroadcastManager with the result extra, the same way the app's own
		// check arrives. idle() delivers it before the method returns.
		LocalBroadcastManager.getInstance(TestSupport.context()).sendBroadcast(
				new Intent(MyApplication.ACTION_CONN_CHECKED).putExtra(MyApplication.EXTRA_CHECK_CONN_RESULT, result));
		idle();
	}

	private static int shown() {
		// Counts every dialog shown since the test began, including ones already dismissed.
		return ShadowDialog.getShownDialogs().size();
	}

	private static String title(Dialog d) {
		return String.valueOf(shadowOf((AlertDialog) d).getTitle());
	}

	private static String str(String name) {
		return TestSupport.context().getString(AppUtils.getRes("string", name));
	}

	private static void assertToast(String name) {
		assertEquals(str(name), ShadowToast.getTextOfLatestToast());
		// Reset so a later assertToast cannot pass on this same toast.
		ShadowToast.reset();
	}

	private static void idle() {
		// Runs the tasks posted to the main looper, such as the work a click schedules and
		// fragment commits.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
