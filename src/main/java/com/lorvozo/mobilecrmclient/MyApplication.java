package com.lorvozo.mobilecrmclient;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvozo.mobilecrmclient.soap.SoapUtils;

/**
 * Holds the app context, loads the saved state and image cache, and counts the activities in the
 * foreground.
 */
public class MyApplication extends Application {
	public static final String ACTION_CONN_CHECKED = "com.lorvozo.mobilecrmplatform.action.CONN_CHECKED";
	public static final String EXTRA_CHECK_CONN_RESULT = "com.lorvozo.mobilecrmplatform.extra.CHECK_CONN_RESULT";

	public static int _activityCounter = 0;
	private static Context _context;

	@Override
	public void onCreate() {
		super.onCreate();
		_context = getApplicationContext();
		ImageCache.load(_context);
		AppUtils._currAppState = AppState.loadAppState();
	}

	public static Context getAppContext() {
		return _context;
	}

	/**
	 * When the app comes to the foreground: update the messages and, when the last load failed,
	 * check the connection to the service off the UI thread.
	 */
	public static void onResume() {
		if (_activityCounter++ > 0)
			return;

		BLUtils.updateMessages(new Handler());
		if (!AppUtils._currAppState.getLoadedOk())
			new Thread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(ACTION_CONN_CHECKED);
					intent.putExtra(EXTRA_CHECK_CONN_RESULT, SoapUtils.SoapCall(SoapUtils
							.BuildGetProjectIdSoapRequest())._errMsg == null);
					LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
				}
			}).start();
	}

	/**
	 * When the last activity leaves the foreground the state is saved.
	 */
	public static void onPause() {
		if (_activityCounter > 0 && --_activityCounter == 0)
			AppUtils._currAppState.saveCurrAppState();
	}
}
