/*
 * Adapter that turns the message array into list rows. Each row shows the text and the formatted
 * date, styled through Apearence. The row is placed at the end or the start and given a rounded
 * background by who sent the message.
 */
package com.lorvozo.mobilecrmclient;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.Message;

import java.text.DateFormat;
import java.util.Date;

/**
 * The messages with their dates; the customer's on the message colour at the end, the
 * business's on the general background at the start.
 */
public class MessageListAdapter extends BaseAdapter {
	private Context _context;
	private Message[] _messages;

	public MessageListAdapter(Context context, Message[] messages) {
		_context = context;
		_messages = messages;
	}

	@Override
	public int getCount() {
		return _messages.length;
	}

	@Override
	public Object getItem(int position) {
		return _messages[position];
	}

	@Override
	public long getItemId(int position) {
		// The message's date, a millisecond time, serves as the row id.
		return _messages[position]._date;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, so every field below is set again for each position to hide
		// the previous message.
		LinearLayout view = (LinearLayout) (convertView != null ? convertView
				: LayoutInflater.from(_context).inflate(
						AppUtils.getRes("layout", "item_message"), parent, false));
		Message message = _messages[position];
		Apearence apearence = AppUtils._currAppState._appearence;

		TextView text = (TextView) view.findViewById(AppUtils.getRes("id",
				"message_text"));
		text.setText(message._text);
		apearence.setAppearence(text, false);

		TextView date = (TextView) view.findViewById(AppUtils.getRes("id",
				"message_date"));
		// The short date and time format follows the default locale, which AppUtils.setLanguage
		// may have changed.
		date.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT,
				DateFormat.SHORT).format(new Date(message._date)));
		apearence.setAppearence(date, true);

		view.setGravity(message._fromCustomer ? Gravity.END : Gravity.START);
		// A 10-pixel corner radius; setGravity above aligns the row's contents by sender.
		view.setBackgroundDrawable(AppUtils.getRoundedRectDrawable(
				message._fromCustomer ? apearence._msgBackgroundColor
						: apearence._generalBackgroundColor, 10.0f));

		return view;
	}
}
