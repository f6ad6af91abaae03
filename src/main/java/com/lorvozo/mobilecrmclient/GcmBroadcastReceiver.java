/*
 * Wakes a service for an incoming push message. It hands the intent to GcmIntentService and holds
 * a wake lock until that service calls completeWakefulIntent.
 */
package com.lorvozo.mobilecrmclient;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives a push (com.google.android.c2dm.intent.RECEIVE) and hands it to GcmIntentService.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Redirecting the same intent keeps the push's extras and registers it for the wake lock.
		startWakefulService(context, intent.setComponent(new ComponentName(
				context, GcmIntentService.class)));
		setResultCode(Activity.RESULT_OK);
	}
}
