package com.lorvozo.mobilecrmclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.GeneralInfo;
import com.lorvozo.mobilecrmclient.bussinessobjects.Model;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class MainActivity extends FragmentActivity {

	/**
	 * Set when the activity is started from the loader; on resume it triggers
	 * a message update instead of the regular resume handling.
	 */
	public static boolean _fromLoader = false;

	private Model[] _models;

	private Model[] _overFlowModels;
	
	private Receiver _receiver;
	private boolean _gPlayError = false;
	// The helper object that manages the facebook session
	private UiLifecycleHelper _uiHelper;

	/**
	 * On create.
	 * 
	 * @param savedInstanceState
	 *            the saved instance state
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.setLanguage();
		// set the content view.
		setContentView(AppUtils.getRes("layout", "activity_main"));
		Apearence apearence = AppUtils._currAppState._appearence;
		

		// get the models arrays.
		_models = BLUtils.getModels();
		// Both arrays are read once here, and the grid and icon bar keep showing them until the
		// activity is recreated. Overflow models may be null, which leaves only the fixed icons.
		_overFlowModels = BLUtils.getOverFlowModels();

		final ImageView backImg = (ImageView) findViewById(AppUtils.getRes("id", "activity_main_background"));

		// set the background color.
		backImg.setBackgroundColor(apearence._generalBackgroundColor);

		// set the background image if exists.
		Bitmap background = ImageCache.byteArrToBitmap(apearence._background);
		// When no bitmap can be built, only the background color shows.
		if (background != null)
			backImg.setImageBitmap(background);

		// set the model grid using saved models.
		setModelGrid();

		// set the icons bar background.
		LinearLayout iconsBackground = (LinearLayout) findViewById(AppUtils.getRes("id",
				"icons_background"));
		iconsBackground.setBackgroundColor(apearence._generalAlterBackgroundColor);
		LinearLayout iconsContainer = (LinearLayout) findViewById(AppUtils
				.getRes("id", "icons_container"));
		iconsContainer.setBackgroundColor(apearence._generalAlterBackgroundColor);
		
		buildIconContainer(this, iconsContainer);
		
		// No session callback is given. The helper receives each lifecycle call of this activity:
		// create, resume, pause, save state, destroy and activity result.
		_uiHelper = new UiLifecycleHelper(this, null);
		_uiHelper.onCreate(savedInstanceState);
		
		//tracking connection checks and customer info update failures.
		_receiver = new Receiver();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registered here and unregistered in onPause, so connection and update results reach this
		// activity only while it is in the foreground.
		registerReceivers();
		_uiHelper.onResume();

		//check if google play services is on the device.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// The flag keeps the dialog or toast from showing on two resumes in a row; a resume with
		// the flag set always clears it, whatever the status.
		if (status != ConnectionResult.SUCCESS && !_gPlayError) {
			_gPlayError = true;
			if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
				GooglePlayServicesUtil.getErrorDialog(status, this, 0).show();
			}
			else {
				AppUtils.showToast(this, getString(AppUtils.getRes("string", "google_play_err_msg")));
			}
		}
		else if (_gPlayError){
			//reset _gPlayError so the error can be reported again.
			_gPlayError = false;
		}
		
		// The flag is cleared first, so this path runs once each time it is set. It counts the
		// activity itself instead of calling MyApplication.onResume, while onPause calls
		// MyApplication.onPause on both paths.
		if (_fromLoader) {	
			_fromLoader = false;
			// The no-argument Handler binds to the looper of the current thread, which is the UI
			// thread in onResume.
			BLUtils.updateMessages(new Handler());
			MyApplication._activityCounter++;
			if (!AppUtils._currAppState.getLoadedOk()) {
				String title = getString(AppUtils.getRes("string", "load_error"));
				String msg = getString(AppUtils.getRes("string", "content_not_updated"));
				AppUtils.showReloadDialog(this, title, msg);
			}
		}
		else {
			MyApplication.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		_uiHelper.onPause();
		MyApplication.onPause();
		LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
        mgr.unregisterReceiver(_receiver);
	}

	/**
	 * Save instance state.
	 * 
	 * @param outState
	 *            the out state
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		_uiHelper.onSaveInstanceState(outState);
		// The cache is saved both here and in onDestroy.
		AppUtils.saveLruCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		_uiHelper.onDestroy();
		AppUtils.saveLruCache();
	}

	/**
	 * On activity result.
	 * 
	 * @param requestCode
	 *            the request code
	 * @param resultCode
	 *            the result code
	 * @param data
	 *            the data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		_uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
		    @Override
		    public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
		        AppUtils.showToast(getApplicationContext(), getString(AppUtils.getRes("string", "share_err_msg")));
		    }

		    @Override
		    public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
		    }
		});
	}

	/**
	 * Sets the model grid.
	 */
	private void setModelGrid() {

		Apearence apearence = AppUtils._currAppState._appearence;

		GridView gridView = (GridView) findViewById(AppUtils.getRes("id",
				"models_gridView"));

		// Create and set an adapter depending on the AsList appearance flag for
		// the grid view.
		BaseAdapter ba;
		// A list uses one column, a grid two; both adapters take the same _models array.
		if (apearence._modelsAsList) {
			// isList = true so 1 column.
			gridView.setNumColumns(1);
			ba = new ModelListAdapter(_models);

		} else {
			// grid == false so set two columns.
			gridView.setNumColumns(2);
			ba = new ModelGridAdapter(_models);
		}

		gridView.setAdapter(ba);

		// Create the listener for a click on any of the grid items.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The position is used as an index into _models, which holds because both adapters are
			// built from that same array; the whole array is passed along with the index.
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				// Create the extra data bundle for the parameters to be passed
				// to the next activity
				Bundle extras = new Bundle();

				// add a reference to the model list and the current model.
				extras.putInt(ModelContainerActivity.BUNDLE_MODEL_INDEX, position);
				// Each Model must be serializable for the array to be written into the intent.
				extras.putSerializable(ModelContainerActivity.BUNDLE_MODEL_ARR, _models);

				Intent nextAc = new Intent(MainActivity.this, ModelContainerActivity.class);

				nextAc.putExtras(extras);

				startActivity(nextAc);
			}
		});
	}

	/**
	 * Invoked by android:onClick on the phone icon
	 * 
	 * @param v
	 *            View reference
	 */
	public void onPhoneClick(View v) {
		GeneralInfo genInfo = AppUtils._currAppState._genInfo;

		// if phone number does not match the pattern is invalid.
		if (genInfo == null
				|| genInfo._phoneNumber == null
				|| !genInfo._phoneNumber.matches("^[0-9][0-9-]*[0-9]$")) {
			AppUtils.showToast(this, getString(AppUtils.getRes("string", "phone_num_err_msg")));
			return;
		}
		
		// Strips every non-digit, so "03-1234" is dialled as "031234". ACTION_DIAL only opens the
		// dialer with the number filled in; the user still places the call.
		String phoneNum = genInfo._phoneNumber.replaceAll("\\D", "");
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + phoneNum));
		startActivity(intent);
	}

	/**
	 * Invoked by android:onClick on the map icon
	 * 
	 * @param v
	 *            View reference
	 */
	public void onMapClick(View v) {
		GeneralInfo genInfo = AppUtils._currAppState._genInfo;

		// the coordinates are 0 so they are invalid so send an error message.
		if (genInfo == null
				|| genInfo._latitude == 0
				|| genInfo._longitude == 0) {
			AppUtils.showToast(this, getString(AppUtils.getRes("string", "location_err_msg")));
			return;
		}

		// Create the extra data bundle for the parameters to be passed to the
		// next activity
		Bundle extras = new Bundle();

		Intent nextAc = new Intent(MainActivity.this, MapActivity.class);

		nextAc.putExtras(extras);

		startActivity(nextAc);
	}
	
	/**
	 * Invoked by android:onClick on the facebook icon
	 * 
	 * @param v
	 *            View reference
	 */
	public void onShareClick(View v) {
		// Without a Facebook app that can present the share dialog, only a toast is shown.
		if (! FacebookDialog.canPresentShareDialog(getApplicationContext(), 
        		FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
        	AppUtils.showToast(this, getString(AppUtils.getRes("string", "cannot_share_err_msg")));
			return;
		}
		GeneralInfo genInfo = AppUtils._currAppState._genInfo;
		if (genInfo == null){
			AppUtils.showToast(this, getString(AppUtils.getRes("string", "share_err_msg")));
			return;
		}
		FacebookDialog.ShareDialogBuilder builder;
		builder = new FacebookDialog.ShareDialogBuilder(this)
			.setLink( genInfo._facebookLandingPage + "?appGuid=" + getString(AppUtils.getRes("string", "mobileAppGuid")))
			.setName(genInfo._businessName)
			.setApplicationName(genInfo._facebookAppName)
			.setCaption(genInfo._aboutUs);
		if (AppUtils._currAppState._genInfo._imageId > 0) {
			builder.setPicture(AppUtils.buildImageUrl(AppUtils._currAppState._genInfo._imageId, true));
		}
		else {
			builder.setPicture(null);
		}
		FacebookDialog shareDialog = builder.build();
		// Tracking the pending call routes the share result back through onActivityResult, where
		// only an error produces a toast.
		_uiHelper.trackPendingDialogCall(shareDialog.present());
	}

	/**
	 * Invoked by android:onClick on the settings icon
	 * 
	 * @param v
	 *            View reference
	 */
	public void onSettingsClick(View v) {
		Intent intent = new Intent(this, SettingsActivity.class);
		
		startActivity(intent);
	}

	private void registerReceivers() {
		LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
        
        //receive the connection check result.
        IntentFilter filter = new IntentFilter(MyApplication.ACTION_CONN_CHECKED);
        mgr.registerReceiver(_receiver, filter);
        //receive the customer info update result.
        filter = new IntentFilter(UpdateInfoIntentService.ACTION_UPDATE_INFO_SUCCESS);
        mgr.registerReceiver(_receiver, filter);
	}
	
	/**
	 * Receivers.
	 */
	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// The filters registered in registerReceivers admit only these two actions, so action
			// is never null here.
			if (action.compareTo(MyApplication.ACTION_CONN_CHECKED) == 0) {
				boolean extra = intent.getBooleanExtra(MyApplication.EXTRA_CHECK_CONN_RESULT, false);
				// The reload offer appears only when the last load failed and a check now reports
				// a working connection.
				if (!AppUtils._currAppState.getLoadedOk() 
						&& extra) {
					String title = context.getString(AppUtils.getRes("string", "working_connection"));
					String msg = context.getString(AppUtils.getRes("string", "attempt_update_content"));
					AppUtils.showReloadDialog(MainActivity.this, title, msg);
				}

			}
			else if (action.compareTo(UpdateInfoIntentService.ACTION_UPDATE_INFO_SUCCESS) == 0) {
				boolean extra = intent.getBooleanExtra(UpdateInfoIntentService.UPDATE_INFO_SUCCESS_EXTRA, false);
				//if there is a failure send a toast.
				if (!extra) {
					String err = context.getString(AppUtils.getRes("string", "update_info_err_msg"));
					AppUtils.showToast(MainActivity.this, err);
				}
			}
		}
	}
	
	private void buildIconContainer(Context context, LinearLayout iconsContainer) {
		// Clears earlier buttons so a repeated build does not duplicate them. Overflow models come
		// first, then map, phone, settings and facebook in that order.
		iconsContainer.removeAllViews();

		if (_overFlowModels != null) {
			for (int i= 0; i< _overFlowModels.length; i++){
				ImageButton btn = addIconButton(context, iconsContainer, _overFlowModels[i]._icon, AppUtils.getDefaultModelResStr(_overFlowModels[i]._id));
				// The model rides on the view's tag, and the listener reads it back from the
				// clicked view rather than from the loop variable.
				btn.setTag(_overFlowModels[i]);
				//add a click listener.
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Model model = (Model) v.getTag();
						
						// Create the extra data bundle for the parameters to be passed to the next activity
				        Bundle extras = new Bundle();
				        
				        //add a reference to the current curr model.
				        extras.putSerializable(ModelContainerActivity.BUNDLE_CURR_MODEL, model);

						Intent nextAc = new Intent(MainActivity.this, DisplayModelActivity.class);
						
						nextAc.putExtras( extras );
						
						startActivity(nextAc);
					}
				});
			}
		}
		Apearence apearence = AppUtils._currAppState._appearence;
		if (!apearence._hideMapIcon){
			ImageButton mapBtn = addIconButton(context, iconsContainer, apearence._mapIcon, "map");
	
			//assign event handler for map call.
			mapBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onMapClick(v);					
				}
			});
		}

		if (!apearence._hidePhoneIcon){
			ImageButton phoneBtn = addIconButton(context, iconsContainer, apearence._phoneIcon, "phone");
			
			//assign event handler for phone call.
			phoneBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onPhoneClick(v);					
				}
			});
		}

		if (!apearence._hideSettingsIcon){
			ImageButton settingBtn = addIconButton(context, iconsContainer, apearence._settingsIcon, "settings");
			settingBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onSettingsClick(v);					
				}
			});
		}

		if (!apearence._hideFacebookIcon){
			ImageButton facebookBtn = addIconButton(context, iconsContainer, apearence._facebookIcon, "facebook");
			facebookBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onShareClick(v);					
				}
			});
		}
	}
	
	/**
	 * Adds an icon button to the linear layout.
	 * @param context Context
	 * @return ImageButton image button.
	 */
	private ImageButton addIconButton(Context context, LinearLayout parent, byte[] icon, String defaultResImage) {
		// Converts dp to pixels, with +0.5 rounding to the nearest pixel. At density 1.5 the
		// button is 50 * 1.5 + 0.5 = 75.5, cast to 75 px, and the margin is 10 * 1.5 + 0.5 = 15.5,
		// cast to 15 px.
		final float scale = getResources().getDisplayMetrics().density;
		//convert width and hight of button from dp to px.
		int px= (int) (50 * scale + 0.5f);
		int marginLeft = (int) (10 * scale + 0.5f);

		ImageButton btn = new ImageButton(context);
		
		// Removing the default background leaves only the image visible in the square.
		btn.setBackgroundDrawable(null);
		btn.setScaleType(ImageView.ScaleType.CENTER_CROP);
		btn.setPadding(0, 0, 0, 0);
		
		// Icon bytes take precedence over the named drawable resource; with neither, the button
		// has no image.
		if (icon != null && icon.length > 0){
		    Bitmap b = ImageCache.byteArrToBitmap(icon);
			btn.setImageBitmap(b);
		}
		else if (defaultResImage != null) {
			Drawable d = context.getResources().getDrawable(
					AppUtils.getRes("drawable", defaultResImage));
			btn.setImageDrawable(d);
		}
		
		LinearLayout.LayoutParams params = 
            new LinearLayout.LayoutParams(px, px, 0);
		params.leftMargin = marginLeft;
		btn.setLayoutParams(params);
		parent.addView(btn);
		
		return btn;
	}
}
