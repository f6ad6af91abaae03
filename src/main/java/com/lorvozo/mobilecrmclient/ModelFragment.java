package com.lorvozo.mobilecrmclient;

import android.support.v4.app.Fragment;

/**
 * Base of a module's screen, added to its container under getTagId().
 */
public abstract class ModelFragment extends Fragment {
	public abstract String getTagId();
}
