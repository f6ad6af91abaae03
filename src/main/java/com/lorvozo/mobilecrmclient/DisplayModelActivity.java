package com.lorvozo.mobilecrmclient;

import com.lorvozo.mobilecrmclient.bussinessobjects.Model;

/**
 * A module opened from the icon bar, which hands the module itself.
 */
public class DisplayModelActivity extends ModelContainerActivity {

	@Override
	protected Model getModel() {
		return (Model) getIntent().getSerializableExtra(BUNDLE_CURR_MODEL);
	}
}
