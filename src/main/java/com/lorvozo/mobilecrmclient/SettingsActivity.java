/*
 * Settings screen. It applies the language and appearance, and its one button opens
 * UpdateInfoDialogFragment. While the screen is in the foreground it listens for
 * UpdateInfoIntentService's result broadcast, and it reports to MyApplication's foreground
 * counter.
 */
package com.lorvozo.mobilecrmclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;

/**
 * Settings: one entry, which opens UpdateInfoDialogFragment without a message.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * A missing result extra counts as failure, because getBooleanExtra falls back to false.
	 */
	private BroadcastReceiver _receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A failed update of the details gives a toast.
			if (!intent.getBooleanExtra(UpdateInfoIntentService.UPDATE_INFO_SUCCESS_EXTRA, false))
				AppUtils.showToast(SettingsActivity.this, getString(AppUtils.getRes("string",
						"update_info_err_msg")));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.setLanguage();
		setContentView(AppUtils.getRes("layout", "activity_settings"));

		Apearence apearence = AppUtils._currAppState._appearence;
		apearence.setActionBar(getSupportActionBar(), getResources(),
				getString(AppUtils.getRes("string", "settings")));
		apearence.setAppearence(findViewById(AppUtils.getRes("id", "settings_root")), false);
		View button = findViewById(AppUtils.getRes("id", "update_info_button"));
		apearence.setAppearence(button, false);
		button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		new UpdateInfoDialogFragment().show(getSupportFragmentManager(),
				UpdateInfoDialogFragment.ID);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so the error toast appears only while
		// this screen is visible.
		LocalBroadcastManager.getInstance(this).registerReceiver(_receiver,
				new IntentFilter(UpdateInfoIntentService.ACTION_UPDATE_INFO_SUCCESS));
		MyApplication.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
		// Called after the receiver is removed, so saving the state when the app leaves the
		// foreground can't cross with a result toast.
		MyApplication.onPause();
	}
}
