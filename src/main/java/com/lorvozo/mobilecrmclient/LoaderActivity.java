/*
 * Launcher screen. It shows the saved splash image, then runs getUpdates and saveCurrAppState on a
 * worker thread. AppUtils.sendProgressUpdate reports the progress, which arrives here through a
 * local broadcast and drives the progress bar. When the work ends it opens MainActivity and
 * finishes, so the loader does not stay on the back stack.
 */
package com.lorvozo.mobilecrmclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * The launcher: shows the saved splash image and the sync's progress, runs the sync off the UI
 * thread, saves the state and opens MainActivity.
 */
public class LoaderActivity extends Activity {
	public static final String ACTION_PROGRESS = "com.lorvozo.mobilecrmclient.action.PROGRESS";
	public static final String EXTRA_PROGRESS = "com.lorvozo.mobilecrmclient.extra.PROGRESS";

	private BroadcastReceiver _receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppUtils.getRes("layout", "activity_loader"));

		// SavedImages returns null when no splash has been saved yet, and the layout's own image
		// then stays.
		Bitmap splash = ImageCache.byteArrToBitmap(SavedImages
				.getImage(AppUtils._currAppState._appearence._splashBackgroundImageId));
		if (splash != null)
			((ImageView) findViewById(AppUtils.getRes("id", "loader_splash")))
					.setImageBitmap(splash);

		final ProgressBar progressBar = (ProgressBar) findViewById(AppUtils
				.getRes("id", "loader_progress"));
		_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progressBar.setProgress(intent.getIntExtra(EXTRA_PROGRESS, 0));
			}
		};
		// Registered before the worker starts, so no progress broadcast is missed; it is
		// unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(_receiver,
				new IntentFilter(ACTION_PROGRESS));

		// Created on the UI thread, so the runnable posted from the worker runs there.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				AppUtils._currAppState.getUpdates();
				AppUtils._currAppState.saveCurrAppState();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Set before MainActivity starts, so it can tell it was opened by the
						// loader.
						MainActivity._fromLoader = true;
						startActivity(new Intent(LoaderActivity.this,
								MainActivity.class));
						finish();
					}
				});
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
	}
}
