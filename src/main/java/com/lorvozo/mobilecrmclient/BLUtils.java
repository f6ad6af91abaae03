package com.lorvozo.mobilecrmclient;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvozo.mobilecrmclient.bussinessobjects.Model;
import com.lorvozo.mobilecrmclient.bussinessobjects.Permission;
import com.lorvozo.mobilecrmclient.soap.SoapResponse;
import com.lorvozo.mobilecrmclient.soap.SoapUtils;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Business rules over the current state: the modules of the grid and the icon bar, permissions,
 * and sending and fetching messages off the UI thread.
 */
public class BLUtils {

	/**
	 * The first Apearence._numOfGridIcons modules, for the grid.
	 */
	public static Model[] getModels() {
		Model[] models = AppUtils._currAppState._models;
		if (models == null)
			return null;

		return Arrays.copyOf(models, Math.min(models.length,
				AppUtils._currAppState._appearence._numOfGridIcons));
	}

	/**
	 * The modules past the grid's, for the icon bar; null when there are none.
	 */
	public static Model[] getOverFlowModels() {
		Model[] models = AppUtils._currAppState._models;
		int numOfGridIcons = AppUtils._currAppState._appearence._numOfGridIcons;
		if (models == null || models.length <= numOfGridIcons)
			return null;

		return Arrays.copyOfRange(models, numOfGridIcons, models.length);
	}

	public static Model getModel(int id) {
		Model[] models = AppUtils._currAppState._models;

		for (int i = 0; models != null && i < models.length; i++)
			if (models[i]._id == id)
				return models[i];

		return null;
	}

	public static boolean comparePermissions(
			HashMap<Integer, Permission> oldPermissions,
			HashMap<Integer, Permission> newPermissions) {
		return oldPermissions.keySet().equals(newPermissions.keySet());
	}

	public static boolean hasPermission(int id) {
		return AppUtils._currAppState.getPermission(id) != null;
	}

	/**
	 * Sends the message, then fetches the new messages and broadcasts NewMessage; a failed send is
	 * reported with a toast through the handler.
	 */
	public static void sendMessage(final Handler handler, final String message) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AppState state = AppUtils._currAppState;
				SoapResponse res = SoapUtils.SoapCall(SoapUtils
						.BuildSendMessageSoapRequest(state.getCustomerId(), message));

				if (res._errMsg == null && res._responsePrimitive != null
						&& "true".equals(res._responsePrimitive.getValue())) {
					state.updateMessages();
					postNewMessage(handler);
				} else
					handler.post(new Runnable() {
						@Override
						public void run() {
							AppUtils.showToast(MyApplication.getAppContext(),
									MyApplication.getAppContext().getString(
											AppUtils.getRes("string",
													"send_message_err_msg")));
						}
					});
			}
		}).start();
	}

	public static void updateMessages(final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (AppUtils._currAppState.updateMessages())
					postNewMessage(handler);
			}
		}).start();
	}

	/**
	 * Broadcasts GcmIntentService.ACTION_NEW_MESSAGE through the handler's thread.
	 */
	public static void postNewMessage(Handler handler) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				LocalBroadcastManager.getInstance(MyApplication.getAppContext())
						.sendBroadcast(new Intent(GcmIntentService.ACTION_NEW_MESSAGE));
			}
		});
	}
}
