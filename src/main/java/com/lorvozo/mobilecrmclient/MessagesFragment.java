package com.lorvozo.mobilecrmclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Customer;
import com.lorvozo.mobilecrmclient.bussinessobjects.Message;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fragment that displays the message list and lets the customer send new
 * messages.
 */
public class MessagesFragment extends ModelFragment implements View.OnClickListener {

	/**
	 * The constant for bundling the messages to be displayed in the view.
	 */
	private static final String BUNDLE_MESSAGES = "com.lorvozo.mobilecrmplatform.messages";

	/**
	 * The constant for fragment id. Used to look up the fragment at runtime.
	 */
	public static final String ID = "com.lorvozo.mobilecrmclient.MessagesFragment";

	/**
	 * The constant used to track if the fragment is currently being used.
	 */
	public static boolean _isPaused = true;

	/**
	 * The message list.
	 */
	private ArrayList<Message> _messages;

	// message receivers.
	private Receiver _receiver;

	/** Instantiates a new message fragment. */
	public MessagesFragment() {
		super();
		// Starts empty so saving state or building the adapter works before any messages arrive.
		_messages = new ArrayList<Message>();
		_receiver = new Receiver();
	}

	@Override
	public String getTagId() {
		return ID;
	}

	/**
	 * On create view.
	 * 
	 * @param inflater
	 *            the inflater
	 * @param container
	 *            the container
	 * @param savedInstanceState
	 *            the saved instance state
	 * @return the view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// get app state.
		AppState state = AppUtils._currAppState;
		// get fragment layout.
		View rootView = inflater.inflate(AppUtils.getRes("layout", "fragment_messages"),
				container, false);

		ListView messagesList = (ListView) rootView.findViewById(AppUtils
				.getRes("id", "messages_list"));
		
		// remove the dividers.
		messagesList.setDivider(null);

		// set the background of the message creator view to the general
		// background.
		View newMessageContainer = rootView.findViewById(AppUtils
				.getRes("id", "create_message_container"));
		newMessageContainer.setBackgroundDrawable(AppUtils.getRectDrawable(
				state._appearence._generalBackgroundColor,
				3));

		// set the send button background to the button color.
		Button button = (Button) rootView.findViewById(AppUtils
				.getRes("id", "send_message_button"));

		button.setBackgroundDrawable(AppUtils.getRoundedRectDrawable(
				state._appearence._generalButtonColor,
				10.0f));

		button.setTextColor(state._appearence._generalButtonFontColor);

		button.setOnClickListener(this);

		// get a reference to the message entry box and set its background to
		// the border color.
		View newMessage = rootView
				.findViewById(AppUtils.getRes("id", "new_message_editText"));

		newMessage.setBackgroundDrawable(AppUtils.getRoundedRectDrawable(state
				._appearence._generalBorderColor, 10.0f));

		// set the fragment background if it exists.
		ImageView bgr = (ImageView) rootView.findViewById(AppUtils.getRes("id",
				"messages_background"));
		AppUtils.setBackgroundForModel(BLUtils.getModel(3),
				bgr);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Restore the message list in case of a screen rotation. This is also the
	 * first time the messages list is populated and displayed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Static, so it is shared by every instance and readable without one; it is false only
		// between onResume and onPause.
		_isPaused = false;

		// Registered here and unregistered in onPause, so broadcasts refresh the list only while
		// the fragment is resumed; the display call below then picks up messages that arrived
		// while paused.
		registerReceivers();

		// display the messages in the list.
		DisplayMessages(AppUtils._currAppState._messages);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		_isPaused = true;

		LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(getActivity());
        mgr.unregisterReceiver(_receiver);
	}

	/**
	 * On saved instance state.
	 * 
	 * @param outState
	 *            the out state
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Each Message must be serializable for the array to be stored.
		outState.putSerializable(
				MessagesFragment.BUNDLE_MESSAGES,
				_messages.toArray(new Message[_messages.size()]));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Displays the given messages in the list.
	 * 
	 * @param messages
	 *            the messages
	 */
	private void DisplayMessages(Message[] messages) {
		// A null array keeps the current list instead of clearing it. Copying into a new ArrayList
		// detaches _messages from the caller's array, which Arrays.asList alone would wrap
		// directly.
		if (messages != null)
			_messages = new ArrayList<Message>(Arrays.asList(messages));
		View rootView = getView();
		// getView() is null before onCreateView or after the view is torn down; then only
		// _messages is updated.
		if (rootView != null) {
			// get a reference to the list view.
			ListView messagesList = (ListView) rootView.findViewById(AppUtils
					.getRes("id", "messages_list"));
			// attach a new adapter and display the messages.
			MessageListAdapter adaptor = new MessageListAdapter(
					getActivity(), _messages.toArray(new Message[_messages
							.size()]));

			// A fresh adapter is attached on every update rather than refreshing the old one.
			messagesList.setAdapter(adaptor);
			// Scrolls to the newest message, which is the last element.
			messagesList.setSelection(adaptor.getCount() - 1);

		}
	}

	/**
	 * Invoked by a click on the send message button
	 * 
	 * @param v
	 *            View reference
	 */
	@Override
	public void onClick(View v) {
		// check if message is empty do nothing.
		EditText message = (EditText) getView().findViewById(AppUtils
				.getRes("id", "new_message_editText"));
		String messageStr = message.getText().toString();

		// Only a zero-length message is ignored; text made only of spaces is sent.
		if (messageStr.length() == 0)
			return;
		// hide keyboard.
		hideKeyboard(message);

		// Name, phone and email must all be non-empty before a send. Otherwise the dialog opens
		// with the typed message as its argument and nothing is sent here.
		Customer cust = AppUtils._currAppState._customer;
		// check if customer info has values.
		if (!strValueOk(cust._name)
				|| !strValueOk(cust._phone)
				|| !strValueOk(cust._email)) {
			UpdateInfoDialogFragment uidf = new UpdateInfoDialogFragment();
			// Supply the message as an argument.
			Bundle args = new Bundle();
			args.putString(UpdateInfoDialogFragment.MESSAGE_ID, messageStr);
			uidf.setArguments(args);
			uidf.show(getActivity().getSupportFragmentManager(),
					UpdateInfoDialogFragment.ID);
			return;
		}

		// create handler on the current thread.
		Handler handler = new Handler();
		// onClick runs on the UI thread, so the handler is bound to the main looper.
		BLUtils.sendMessage(handler, messageStr);
		// The toast only reports that sending started; the entry box keeps its text until a
		// NewMessage broadcast arrives.
		AppUtils.showToast(getActivity(), getString(AppUtils.getRes("string", "sending_message")));
	}

	/**
	 * Registers the different receivers for the fragment depending on the
	 * message type.
	 */
	private void registerReceivers() {
		
		LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(getActivity());
		
		//register the new incoming message receiver.
        IntentFilter filter = new IntentFilter(GcmIntentService.ACTION_NEW_MESSAGE);
        mgr.registerReceiver(_receiver, filter);
		
        //register the update customer info success receiver.
        filter = new IntentFilter(UpdateInfoIntentService.ACTION_UPDATE_INFO_SUCCESS);
        mgr.registerReceiver(_receiver, filter);
	}

	/**
	 * Hides the keyboard from the screen.
	 * 
	 * @param v
	 *            the v
	 */
	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Checks whether a string is valid.
	 * 
	 * @param str
	 *            the string to validate
	 * @return true, if string is not empty.
	 */
	private boolean strValueOk(String str) {
		// Whitespace-only strings count as valid.
		return str != null && str.length() != 0;
	}

	/**
	 * Handles new incoming messages and customer info update results.
	 */
	private class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.compareTo(GcmIntentService.ACTION_NEW_MESSAGE) == 0) {
				DisplayMessages(AppUtils._currAppState._messages);
				// get a reference to the message entry box and clear the content.
				EditText newMessage = (EditText) getView()
						.findViewById(AppUtils.getRes("id", "new_message_editText"));

				// The view exists here because the receiver is registered only while the fragment
				// is resumed. Every NewMessage broadcast clears the entry box.
				newMessage.setText("");
			}
			else if (action.compareTo(UpdateInfoIntentService.ACTION_UPDATE_INFO_SUCCESS) == 0) {
				boolean extra = intent.getBooleanExtra(UpdateInfoIntentService.UPDATE_INFO_SUCCESS_EXTRA, false);
				//if there is a failure send a toast.
				if (!extra) {
					String err = context.getString(AppUtils.getRes("string", "update_info_err_msg"));
					AppUtils.showToast(getActivity(), err);
				}
			}
		}
	}
}
