/*
 * Screen for a module chosen from the grid. onCreate reads the module from the intent and styles
 * the action bar with its name. It then loads the background and adds the module's fragment.
 * onResume and onPause report to MyApplication's foreground counter.
 */
package com.lorvozo.mobilecrmclient;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Model;

/**
 * A module opened from the grid: its name in the action bar, its background and its screen.
 * Module 3 is the messages screen; the others have no screen of their own.
 */
public class ModelContainerActivity extends AppCompatActivity {
	/**
	 * Intent extra keys: the grid's module array with the chosen index, or, for
	 * DisplayModelActivity, the module itself.
	 */
	public static final String BUNDLE_MODEL_ARR = "com.lorvozo.mobilecrmplatform.BUNDLE_MODEL_ARR";
	public static final String BUNDLE_MODEL_INDEX = "com.lorvozo.mobilecrmplatform.BUNDLE_MODEL_INDEX";
	public static final String BUNDLE_CURR_MODEL = "com.lorvozo.mobilecrmplatform.BUNDLE_CURR_MODEL";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.setLanguage();
		setContentView(AppUtils.getRes("layout", "activity_model_container"));

		Model model = getModel();
		AppUtils._currAppState._appearence.setActionBar(getSupportActionBar(),
				getResources(), model._name);
		AppUtils.setBackgroundForModel(model, (ImageView) findViewById(AppUtils
				.getRes("id", "model_background")));

		// The tag check stops a second MessagesFragment being added when the activity is recreated
		// and the fragment manager has already restored the first.
		if (model._id == 3
				&& getSupportFragmentManager().findFragmentByTag(MessagesFragment.ID) == null) {
			ModelFragment fragment = new MessagesFragment();
			getSupportFragmentManager().beginTransaction()
					.add(AppUtils.getRes("id", "model_container"), fragment,
							fragment.getTagId()).commit();
		}
	}

	/**
	 * Subclasses override this to read the module from a different extra; the array and index
	 * extras must both be present.
	 */
	protected Model getModel() {
		Bundle extras = getIntent().getExtras();
		Model[] models = (Model[]) extras.getSerializable(BUNDLE_MODEL_ARR);
		return models[extras.getInt(BUNDLE_MODEL_INDEX)];
	}

	@Override
	public void onResume() {
		super.onResume();
		MyApplication.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		MyApplication.onPause();
	}
}
