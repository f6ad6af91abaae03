/*
 * Keeps downloaded image bytes in memory, keyed by URL and bounded in total size. The cache is
 * written to a private file with save and refilled with load, so images survive a restart without
 * being downloaded again.
 */
package com.lorvozo.mobilecrmclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * In-memory LRU cache of downloaded images keyed by URL, kept in the app's files between runs.
 */
public class ImageCache {
	private static final String CACHE_FILENAME = "IMAGE_CACHE";
	/**
	 * The capacity is 4 MiB counted in bytes, because sizeOf weighs each entry by its array
	 * length; older entries are evicted once it is exceeded.
	 */
	private static final LruCache<String, byte[]> _cache = new LruCache<String, byte[]>(
			4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, byte[] value) {
			return value.length;
		}
	};

	public static Bitmap byteArrToBitmap(byte[] arr) {
		// Null or empty bytes give null without calling the decoder; undecodable bytes also come
		// back null from decodeByteArray.
		if (arr == null || arr.length == 0)
			return null;

		return BitmapFactory.decodeByteArray(arr, 0, arr.length);
	}

	public static byte[] get(String url) {
		return _cache.get(url);
	}

	public static void put(String url, byte[] data) {
		_cache.put(url, data);
	}

	public static void save(Context context) {
		try {
			ObjectOutputStream oos = new ObjectOutputStream(
					context.openFileOutput(CACHE_FILENAME, Context.MODE_PRIVATE));
			// snapshot gives the entries in access order, and copying them into a HashMap gives
			// ObjectOutputStream a serializable object to write.
			oos.writeObject(new HashMap<String, byte[]>(_cache.snapshot()));
			oos.close();
		} catch (Exception e) {
		}
	}

	@SuppressWarnings("unchecked")
	public static void load(Context context) {
		try {
			// The whole file is read into memory first; a missing file or a bad format ends in the
			// catch and leaves the cache empty.
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(
					AppUtils.getStreamAsByteArr(context.openFileInput(CACHE_FILENAME))));
			for (Map.Entry<String, byte[]> entry : ((HashMap<String, byte[]>) ois
					.readObject()).entrySet())
				_cache.put(entry.getKey(), entry.getValue());
			ois.close();
		} catch (Exception e) {
		}
	}
}
