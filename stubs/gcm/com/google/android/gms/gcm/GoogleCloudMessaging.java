/*
 * Stand-in for Google's push service client (com.google.android.gms.gcm.GoogleCloudMessaging),
 * which no package registry serves. register gives a registration id made here; nothing is
 * pushed from outside.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null)
			throw new IOException("INVALID_SENDER");

		return senderIds[0] + ":" + UUID.randomUUID();
	}
}
