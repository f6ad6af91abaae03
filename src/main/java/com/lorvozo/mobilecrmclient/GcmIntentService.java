/*
 * Runs on the IntentService worker thread for each push. It refreshes the messages in the shared
 * state and broadcasts NewMessage on the main thread. A notification is raised only while
 * MessagesFragment reports it is paused, and the wake lock taken by GcmBroadcastReceiver is
 * released at the end.
 */
package com.lorvozo.mobilecrmclient;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Handles a push: fetches the new messages, broadcasts NewMessage and, while the messages screen
 * is not showing, posts a notification.
 */
public class GcmIntentService extends IntentService {
	public static final String ACTION_NEW_MESSAGE = "com.lorvozo.mobilecrmclient.GcmIntentService.NewMessage";
	private static final String CHANNEL_ID = "messages";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AppState state = AppUtils._currAppState;

		// Nothing is broadcast or notified when updateMessages returns false.
		if (state.updateMessages()) {
			// The handler is bound to the main looper because this method runs on the worker
			// thread.
			BLUtils.postNewMessage(new Handler(Looper.getMainLooper()));
			if (MessagesFragment._isPaused)
				notifyNewMessage(state._messages[state._messages.length - 1]._text);
		}
		// Must run on every path, or the wake lock from startWakefulService is never released.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void notifyNewMessage(String text) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		String title = getString(AppUtils.getRes("string", "app_name"));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From Android O a notification needs a channel; creating one that already exists has
			// no effect.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else
			builder = new Notification.Builder(this);

		PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this,
				LoaderActivity.class), PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(AppUtils.getRes("drawable", "ic_notification"))
				.setContentTitle(title).setContentText(text)
				.setContentIntent(intent).setAutoCancel(true);
		// The fixed id 1 makes each new notification replace the previous one instead of stacking.
		manager.notify(1, builder.build());
	}
}
