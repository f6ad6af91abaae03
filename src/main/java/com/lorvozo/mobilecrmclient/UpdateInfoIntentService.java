/*
 * Carries out a customer-info update requested by the update dialog on an IntentService worker
 * thread. It calls AppState.updateInfo, copies the values into the shared customer only when that
 * call succeeds, and then always reports the outcome through a local broadcast.
 */
package com.lorvozo.mobilecrmclient;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvozo.mobilecrmclient.bussinessobjects.Customer;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class UpdateInfoIntentService extends IntentService
{
	/**
	 * Action of the local broadcast sent after each update attempt; receivers read the boolean
	 * result under UPDATE_INFO_SUCCESS_EXTRA.
	 */
	public static final String ACTION_UPDATE_INFO_SUCCESS = "com.lorvozo.mobilecrmplatform.action.UPDATE_INFO_SUCCESS"; //$NON-NLS-1$

    public static final String NAME_EXTRA = "com.lorvozo.mobilecrmplatform.extra.NAME"; //$NON-NLS-1$
    public static final String PHONE_EXTRA = "com.lorvozo.mobilecrmplatform.extra.PHONE"; //$NON-NLS-1$
    public static final String EMAIL_EXTRA = "com.lorvozo.mobilecrmplatform.extra.EMAIL"; //$NON-NLS-1$
    public static final String UPDATE_INFO_SUCCESS_EXTRA = "com.lorvozo.mobilecrmplatform.extra.SUCCESS"; //$NON-NLS-1$

	public UpdateInfoIntentService() 
	{
		super("UpdateInfoIntentService"); //$NON-NLS-1$
	}

    @Override
    protected void onHandleIntent(Intent intent) 
    {
    	AppState appState = AppUtils._currAppState;    	
    	String name = intent.getStringExtra(NAME_EXTRA);
		String phone = intent.getStringExtra(PHONE_EXTRA);
		String email = intent.getStringExtra(EMAIL_EXTRA);
		// IntentService handles queued intents one at a time off the main thread, so overlapping
		// requests from the dialog are processed in order.
		boolean updateInfoSuccess = appState.updateInfo(name, phone, email);
		// If success, update user information in appState.
		if(updateInfoSuccess)
		{
			// The customer is written only on success, so a failed update leaves the previous
			// name, phone and email in place.
			Customer customer = AppUtils._currAppState._customer;
			customer._name = name;
        	customer._phone = phone;
        	customer._email = email;
		}
		// Inform main activity about the result.
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_UPDATE_INFO_SUCCESS);
		localIntent.putExtra(UPDATE_INFO_SUCCESS_EXTRA, updateInfoSuccess);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        broadcastManager.sendBroadcast(localIntent);    	
    }
}
