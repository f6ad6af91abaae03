/*
 * Robolectric tests of the messages screen, run against the in-process CRM service replacement.
 * Each test wipes the app's files, installs a fresh AppState and runs one sync, then opens
 * ModelContainerActivity on the messages module and works its views. Helpers wrap the message
 * list, the text box and send button, the personal details dialog and the next started service, so
 * each test reads as user steps followed by assertions. Work done off the main thread is awaited
 * by joining new threads, by polling with TestSupport.waitFor, or by calling an IntentService's
 * onHandleIntent directly and then idling the main looper.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Message;
import com.lorvozo.mobilecrmclient.soap.SoapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The messages screen, personal details and a push, against the CRM service replacement. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * The state freshState installed as AppUtils._currAppState; the tests set its customer fields
	 * before opening the screen and read its messages afterwards.
	 */
	private AppState _state;
	/**
	 * Stays null until open() runs, which tells tearDown whether there is an activity to take
	 * down.
	 */
	private ActivityController<ModelContainerActivity> _ctl;
	private ModelContainerActivity _act;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		_state = TestSupport.freshState();
		// Syncs first so a customer id and the first message exist; after this the tests expect
		// exactly one row in the list.
		_state.getUpdates();
	}

	@After
	public void tearDown() {
		// Only tests that called open() have a controller, and this takes the activity through its
		// remaining lifecycle so it does not leak into the next test.
		if (_ctl != null)
			_ctl.pause().stop().destroy();
	}

	/** The messages module as the grid opens it; waits for the screen's background work (resume refresh, images). */
	private void open() throws Exception {
		// Snapshot of the running threads, so the threads the screen starts while it opens can be
		// told apart from older ones.
		Set<Thread> old = Thread.getAllStackTraces().keySet();
		// The activity gets the whole models array plus an index, so module 3's position in that
		// array is looked up here rather than assumed.
		List<?> models = Arrays.asList(BLUtils.getModels());
		_ctl = Robolectric.buildActivity(ModelContainerActivity.class, new Intent(TestSupport.context(),
				ModelContainerActivity.class).putExtra(ModelContainerActivity.BUNDLE_MODEL_ARR, BLUtils.getModels())
				.putExtra(ModelContainerActivity.BUNDLE_MODEL_INDEX, models.indexOf(BLUtils.getModel(3)))).setup();
		_act = _ctl.get();
		// Joins only threads that are new and carry the default "Thread-" name, each for at most
		// 20 s; idle() then runs what they posted to the main looper.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!old.contains(t) && t.getName().startsWith("Thread-"))
				t.join(20000);
		idle();
		assertNotNull(_act.getSupportFragmentManager().findFragmentByTag(MessagesFragment.ID));
	}

	private static void idle() {
		// Runs the tasks that are due on the main looper now, so results posted by background
		// threads and by click listeners reach the views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListAdapter list() {
		return ((ListView) _act.findViewById(R.id.messages_list)).getAdapter();
	}

	private Message last() {
		// Expects the newest message in the last row.
		return (Message) list().getItem(list().getCount() - 1);
	}

	private EditText box() {
		return (EditText) _act.findViewById(R.id.new_message_editText);
	}

	private void send(String text) {
		box().setText(text);
		// The click runs the listener on this thread; idle() then runs anything the listener
		// posted.
		_act.findViewById(R.id.send_message_button).performClick();
		idle();
	}

	private String str(int id) {
		return _act.getString(id);
	}

	private DialogFragment details() {
		// Gives null while the details dialog is not shown, which the tests use to check whether
		// it opened.
		return (DialogFragment) _act.getSupportFragmentManager().findFragmentByTag(UpdateInfoDialogFragment.ID);
	}

	/** Fills the open details dialog and clicks its positive button. */
	private AlertDialog fill(String name, String phone, String email) {
		AlertDialog d = (AlertDialog) details().getDialog();
		((EditText) d.findViewById(R.id.name_editText)).setText(name);
		((EditText) d.findViewById(R.id.telNum_editText)).setText(phone);
		((EditText) d.findViewById(R.id.email_editText)).setText(email);
		// The tests expect the dialog to stay open while any field is invalid and to close once
		// all three are valid.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return d;
	}

	private Intent startedService(Class<?> cls) {
		// Takes the oldest recorded startService intent; Robolectric only records it, so the
		// caller has to run the service itself.
		Intent retVal = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(cls.getName(), retVal.getComponent().getClassName());
		return retVal;
	}

	@Test
	public void sentMessageComesBackInTheListAndClearsTheBox() throws Exception {
		// With all three details set, sending does not ask for them first, unlike the next test.
		_state._customer._name = "Dana";
		_state._customer._phone = "03-5555555";
		_state._customer._email = "dana@example.com";
		open();
		assertEquals(1, list().getCount());
		send("Is the shop open today?");
		assertEquals(str(R.string.sending_message), ShadowToast.getTextOfLatestToast());
		// The message reaches the list only after the round trip to the service, which runs off
		// the main thread, so this polls.
		TestSupport.waitFor(() -> list().getCount() == 2);
		assertEquals("Is the shop open today?", last()._text);
		assertTrue(last()._fromCustomer);
		assertEquals("", box().getText().toString());
	}

	@Test
	public void emptyBoxSendsNothingAndMissingDetailsAreAskedAndCheckedFirst() throws Exception {
		open();
		// An empty box must do nothing: no toast, no details dialog and nothing new on the
		// service.
		send("");
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(details());
		assertFalse(_state.updateMessages());

		// No customer details are set yet, so this send opens the details dialog instead of
		// sending.
		send("Call me back");
		assertNotNull(details());
		// Each row breaks one field: an empty name, a phone with a letter, an email with no
		// domain; errs holds the toast expected for each row, in the same order.
		String[][] bad = { { "", "03-5555555", "dana@example.com" }, { "Dana", "03-55x", "dana@example.com" },
				{ "Dana", "03-5555555", "dana@" } };
		int[] errs = { R.string.missing_user_info, R.string.phone_num_err_msg, R.string.email_err_msg };
		for (int i = 0; i < bad.length; i++) {
			assertTrue(fill(bad[i][0], bad[i][1], bad[i][2]).isShowing());
			assertEquals(str(errs[i]), ShadowToast.getTextOfLatestToast());
		}
		// Nothing may be sent while the details are invalid.
		assertEquals(1, list().getCount());
		// Valid details close the dialog, and the message held back is sent after them.
		assertFalse(fill("Dana", "03-5555555", "dana@example.com").isShowing());
		TestSupport.waitFor(() -> list().getCount() == 2);
		assertEquals("Call me back", last()._text);
	}

	@Test
	public void detailsGoThroughTheServiceAndAFailureIsToasted() throws Exception {
		open();
		List<Boolean> results = new ArrayList<Boolean>();
		// Records the success flag of each broadcast in arrival order, so one list shows both
		// outcomes.
		BroadcastReceiver r = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				results.add(i.getBooleanExtra(UpdateInfoIntentService.UPDATE_INFO_SUCCESS_EXTRA, false));
			}
		};
		LocalBroadcastManager.getInstance(_act).registerReceiver(r,
				new IntentFilter(UpdateInfoIntentService.ACTION_UPDATE_INFO_SUCCESS));
		// Opens the details dialog directly rather than through a send.
		new UpdateInfoDialogFragment().show(_act.getSupportFragmentManager(), UpdateInfoDialogFragment.ID);
		idle();
		fill("Dana", "03-5555555", "dana@example.com");
		assertEquals(str(R.string.updating_info), ShadowToast.getTextOfLatestToast());
		Intent intent = startedService(UpdateInfoIntentService.class);
		// Runs the service on the test thread with the same intent the dialog started it with.
		Robolectric.buildService(UpdateInfoIntentService.class, intent).create().get().onHandleIntent(intent);
		idle();
		assertEquals(Arrays.asList(true), results);
		assertEquals("Dana", _state._customer._name);
		assertEquals("03-5555555", _state._customer._phone);
		assertEquals("dana@example.com", _state._customer._email);

		// A customer id the service does not know makes its SendInfo fail; the name is changed so
		// that a wrong local update would show.
		TestSupport.setStatic("_customerId", "nobody");
		intent.putExtra(UpdateInfoIntentService.NAME_EXTRA, "Noa");
		Robolectric.buildService(UpdateInfoIntentService.class, intent).create().get().onHandleIntent(intent);
		idle();
		assertEquals(Arrays.asList(true, false), results);
		assertEquals("Dana", _state._customer._name);
		assertEquals(str(R.string.update_info_err_msg), ShadowToast.getTextOfLatestToast());
		LocalBroadcastManager.getInstance(_act).unregisterReceiver(r);
	}

	/** A new message on the service, then its push through the GCM receiver and GcmIntentService. */
	private void push(String text) {
		SoapUtils.SoapCall(SoapUtils.BuildSendMessageSoapRequest(_state.getCustomerId(), text));
		TestSupport.context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(TestSupport.context().getPackageName()));
		idle();
		Intent intent = startedService(GcmIntentService.class);
		Robolectric.buildService(GcmIntentService.class, intent).create().get().onHandleIntent(intent);
		idle();
	}

	@Test
	public void pushShowsTheMessageAndNotifiesWhileTheScreenIsPaused() throws Exception {
		open();
		NotificationManager nm = (NotificationManager) _act.getSystemService(Context.NOTIFICATION_SERVICE);
		// While the screen is resumed, the pushed message appears in the list and no notification
		// is posted.
		push("Your order is ready");
		assertEquals("Your order is ready", last()._text);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		// Once the screen is paused, the message is read from the state rather than the list, and
		// a notification carrying its text is expected.
		_ctl.pause();
		push("We close at 8");
		assertEquals("We close at 8", _state._messages[_state._messages.length - 1]._text);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("We close at 8", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
