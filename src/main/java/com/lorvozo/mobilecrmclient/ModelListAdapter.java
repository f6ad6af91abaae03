package com.lorvozo.mobilecrmclient;

import com.lorvozo.mobilecrmclient.bussinessobjects.Model;

/**
 * The modules of the main screen as list rows.
 */
public class ModelListAdapter extends ModelGridAdapter {

	public ModelListAdapter(Model[] models) {
		super(models);
		_layoutName = "item_model_list";
	}
}
