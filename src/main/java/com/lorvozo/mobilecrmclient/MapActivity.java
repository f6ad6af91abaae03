/*
 * Opens the business's location in a map app through a geo: intent and then closes itself. When no
 * app can handle the intent, it shows a toast instead.
 */
package com.lorvozo.mobilecrmclient;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lorvozo.mobilecrmclient.bussinessobjects.GeneralInfo;

/**
 * Hands the business's location, with its name, to the device's map app.
 */
public class MapActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GeneralInfo genInfo = AppUtils._currAppState._genInfo;
		// For latitude 32.1 and longitude 34.8 the URI becomes "geo:32.1,34.8?q=32.1,34.8(Name)",
		// with the name percent-encoded by Uri.encode.
		String position = genInfo._latitude + "," + genInfo._longitude;

		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:"
					+ position + "?q=" + position + "("
					+ Uri.encode(genInfo._businessName) + ")")));
		} catch (ActivityNotFoundException e) {
			AppUtils.showToast(this,
					getString(AppUtils.getRes("string", "location_err_msg")));
		}
		// Runs on both paths, so this activity never shows a screen of its own.
		finish();
	}
}
