/*
 * Stores full-size images as private files, one per image id. saveImage downloads through
 * AppUtils, getImage reads the file back, and the delete methods remove one file or all of them.
 */
package com.lorvozo.mobilecrmclient;

import android.content.Context;

import java.io.FileOutputStream;

/**
 * Images kept in the app's files by image id (the splash and the modules' backgrounds), so they
 * show without a download.
 */
public class SavedImages {
	/**
	 * For example, image 42 is stored as "SAVED_IMAGE_42".
	 */
	private static final String FILENAME_PREFIX = "SAVED_IMAGE_";

	public static boolean saveImage(int imageId) {
		// The full-size image, not the thumbnail; this download also puts the bytes into
		// ImageCache.
		byte[] data = AppUtils.getRemoteImageData(AppUtils.buildImageUrl(
				imageId, false));

		if (data == null)
			return false;

		try {
			FileOutputStream fos = MyApplication.getAppContext().openFileOutput(
					FILENAME_PREFIX + imageId, Context.MODE_PRIVATE);
			fos.write(data);
			fos.close();
			return true;
		} catch (Exception e) {
			// A failed write returns false as a failed download does, and the caller then has no
			// image.
			return false;
		}
	}

	public static byte[] getImage(int imageId) {
		try {
			return AppUtils.getStreamAsByteArr(MyApplication.getAppContext()
					.openFileInput(FILENAME_PREFIX + imageId));
		} catch (Exception e) {
			// A missing file gives null, which callers take as "not saved yet".
			return null;
		}
	}

	public static void deleteImage(int imageId) {
		MyApplication.getAppContext().deleteFile(FILENAME_PREFIX + imageId);
	}

	public static void deleteAllSavedImages() {
		Context context = MyApplication.getAppContext();

		// Only files with the prefix are removed, so other files such as ImageCache's are kept.
		for (String name : context.fileList())
			if (name.startsWith(FILENAME_PREFIX))
				context.deleteFile(name);
	}
}
