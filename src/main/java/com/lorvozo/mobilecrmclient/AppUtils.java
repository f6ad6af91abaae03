/*
 * Static helpers shared by the app's screens and services, most of them reading the one state
 * object held in _currAppState. Resources are looked up by name through getRes. An image URL from
 * buildImageUrl goes to getRemoteImageData, which checks ImageCache before the network. Module
 * backgrounds are also kept on disk through SavedImages. setBackgroundForModel does that work on a
 * worker thread and posts the bitmap back to the view. The remaining helpers build dialogs,
 * toasts, drawables and progress broadcasts, and check phone and email input.
 */
package com.lorvozo.mobilecrmclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Patterns;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorvozo.mobilecrmclient.bussinessobjects.GeneralInfo;
import com.lorvozo.mobilecrmclient.bussinessobjects.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Shared helpers of the app: the current state, resources by name, images, dialogs and drawables.
 */
public class AppUtils {
	/**
	 * The state every screen and service reads; MyApplication.onCreate fills it from
	 * AppState.loadAppState, so it is set before any activity or service runs.
	 */
	public static AppState _currAppState;

	public static int getRes(String type, String name) {
		Context context = MyApplication.getAppContext();
		// getIdentifier returns 0 when no resource of that type and name exists, so a misspelt
		// name only fails where the id is used.
		return context.getResources().getIdentifier(name, type,
				context.getPackageName());
	}

	/**
	 * Applies the language chosen by Apearence._interfaceLanguage, an index into the languages
	 * array; 0 keeps the device's language.
	 */
	public static void setLanguage() {
		Resources res = MyApplication.getAppContext().getResources();
		String[] languages = res.getStringArray(getRes("array", "languages"));
		int index = _currAppState._appearence._interfaceLanguage;

		if (index > 0 && index < languages.length) {
			Locale locale = new Locale(languages[index]);
			Locale.setDefault(locale);
			// The configuration is copied so the new locale is applied through updateConfiguration
			// rather than by changing the resources' current object in place.
			Configuration config = new Configuration(res.getConfiguration());
			config.locale = locale;
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * The positive button runs the loader again and finishes the caller.
	 */
	public static void showReloadDialog(final Activity activity, String title,
			String msg) {
		// The negative button has no listener, so it only dismisses the dialog.
		new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
				.setPositiveButton(getRes("string", "update"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.startActivity(new Intent(activity,
										LoaderActivity.class));
								activity.finish();
							}
						}).setNegativeButton(getRes("string", "cancel"), null)
				.show();
	}

	public static void saveLruCache() {
		ImageCache.save(MyApplication.getAppContext());
	}

	public static String buildImageUrl(int imageId, boolean thumbnail) {
		// For example, imageId 42 with thumbnail true gives the service URL followed by
		// "?imageId=42&thumbnail=true".
		return MyApplication.getAppContext().getString(
				getRes("string", "service_url"))
				+ "?imageId=" + imageId + "&thumbnail=" + thumbnail;
	}

	/**
	 * The image's bytes, through ImageCache; null on failure.
	 */
	public static byte[] getRemoteImageData(String url) {
		// A cached copy avoids the network entirely; only a miss goes on to download.
		byte[] retVal = ImageCache.get(url);

		if (retVal == null) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url)
						.openConnection();
				// Connect and read each give up after 10 seconds; a timeout lands in the catch and
				// leaves the result null.
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				// Only an HTTP 200 body is read and cached, so any other status returns null and
				// is retried on the next call.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					retVal = getStreamAsByteArr(conn.getInputStream());
					ImageCache.put(url, retVal);
				}
				conn.disconnect();
			} catch (Exception e) {
			}
		}

		return retVal;
	}

	/**
	 * Copies the whole stream in 8 KiB chunks until read returns -1, and closes it even when a
	 * read throws; an empty stream gives a zero-length array.
	 */
	public static byte[] getStreamAsByteArr(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;

		try {
			while ((len = is.read(buffer)) != -1)
				bos.write(buffer, 0, len);
		} finally {
			is.close();
		}

		return bos.toByteArray();
	}

	public static int getAppVersion() {
		Context context = MyApplication.getAppContext();
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// Any lookup failure reports version 0.
			return 0;
		}
	}

	/**
	 * LoaderActivity's receiver for ACTION_PROGRESS sets its progress bar to this value.
	 */
	public static void sendProgressUpdate(int progress) {
		Intent intent = new Intent(LoaderActivity.ACTION_PROGRESS);
		intent.putExtra(LoaderActivity.EXTRA_PROGRESS, progress);
		LocalBroadcastManager.getInstance(MyApplication.getAppContext())
				.sendBroadcast(intent);
	}

	/**
	 * The drawable shown for a module without icon bytes: one placeholder for every module.
	 */
	public static String getDefaultModelResStr(int modelId) {
		return "model_default";
	}

	public static GradientDrawable getRectDrawable(int color, int strokeWidth) {
		GradientDrawable retVal = new GradientDrawable();
		retVal.setColor(color);
		// The stroke has the fill's colour, so the border widens the shape without showing as a
		// separate edge.
		retVal.setStroke(strokeWidth, color);
		return retVal;
	}

	public static GradientDrawable getRoundedRectDrawable(int color, float radius) {
		GradientDrawable retVal = new GradientDrawable();
		retVal.setColor(color);
		retVal.setCornerRadius(radius);
		return retVal;
	}

	/**
	 * A top to bottom gradient from the colour to the colour darkened by factor.
	 */
	public static GradientDrawable setGradient(int color, float factor) {
		// Each channel is scaled and the alpha is dropped, so the dark end is always opaque; for
		// example rgb(200,100,50) with factor 0.5 gives rgb(100,50,25).
		int dark = Color.rgb((int) (Color.red(color) * factor),
				(int) (Color.green(color) * factor),
				(int) (Color.blue(color) * factor));
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { color, dark });
	}

	/**
	 * The business logo, else the app icon.
	 */
	public static BitmapDrawable getLogoAsDrawable(Resources res) {
		GeneralInfo genInfo = _currAppState._genInfo;
		// A missing GeneralInfo, a null logo or an empty logo all make byteArrToBitmap return
		// null, which selects the launcher icon.
		Bitmap logo = ImageCache.byteArrToBitmap(genInfo != null ? genInfo._logo
				: null);

		if (logo == null)
			logo = BitmapFactory.decodeResource(res,
					getRes("drawable", "ic_launcher"));

		return new BitmapDrawable(res, logo);
	}

	/**
	 * The general background colour, and over it the module's background image, kept in
	 * SavedImages and downloaded off the UI thread when missing.
	 */
	public static void setBackgroundForModel(Model model, final ImageView view) {
		// The colour is set first, so the view shows it at once and whenever the image can't be
		// had.
		view.setBackgroundColor(_currAppState._appearence._generalBackgroundColor);

		if (model == null || model._backGroundImageId == 0)
			return;

		final int imageId = model._backGroundImageId;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A saved file is read first; only when none exists is the image downloaded and
				// saved, then read back from the file.
				byte[] data = SavedImages.getImage(imageId);
				if (data == null && SavedImages.saveImage(imageId))
					data = SavedImages.getImage(imageId);

				final Bitmap bitmap = ImageCache.byteArrToBitmap(data);
				if (bitmap != null)
					view.post(new Runnable() {
						@Override
						public void run() {
							view.setImageBitmap(bitmap);
						}
					});
			}
		}).start();
	}

	public static boolean checkPhone(String phone) {
		// The string must be at least two characters long, with digits and hyphens only, and start
		// and end with a digit: "03-1234" passes, "5" and "-12" fail.
		return phone != null && phone.matches("^[0-9][0-9-]*[0-9]$");
	}

	public static boolean checkEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
