package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import crmserver.CrmServer;

/** Shared test setup: the CRM service replacement in-process, a fresh app state, waiting. */
public class TestSupport {
	private static CrmServer _server;

	public static void startServer() {
		startServer("stubs/crm-server/data.xml");
	}

	/** Starts the service replacement at the port of the app's service_url, once. */
	public static void startServer(String dataFile) {
		if (_server == null)
			_server = CrmServer.start(Uri.parse(context().getString(R.string.service_url)).getPort(),
					dataFile);
	}

	public static void stopServer() {
		_server.stop();
		_server = null;
	}

	public static Context context() {
		return MyApplication.getAppContext();
	}

	/** The state of a first start: no files, no customer, no counted activity. */
	public static AppState freshState() throws Exception {
		for (String name : context().fileList())
			context().deleteFile(name);
		return restart();
	}

	/** The state as a new process loads it from the files. */
	public static AppState restart() throws Exception {
		setStatic("_customerId", null);
		setStatic("_idReged", false);
		setStatic("_currVersion", 0);
		MyApplication._activityCounter = 0;
		MainActivity._fromLoader = false;
		MessagesFragment._isPaused = true;
		AppUtils._currAppState = null;
		return AppUtils._currAppState = AppState.loadAppState();
	}

	public static void setStatic(String name, Object value) throws Exception {
		Field field = AppState.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper until the condition holds, for 20 s at most. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
