/*
 * Adapter that fills the main screen's cells from the module array. Each cell gets the module's
 * icon, or the placeholder drawable when the icon bytes don't decode, and its name in the general
 * font size. Subclasses reuse it with another layout by changing _layoutName.
 */
package com.lorvozo.mobilecrmclient;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.Model;

/**
 * The modules of the main screen as grid cells: each one's icon (its bytes or the placeholder)
 * and name.
 */
public class ModelGridAdapter extends BaseAdapter {
	private Model[] _models;
	/**
	 * Read in getView on each inflation, so a subclass must set it in its constructor, before any
	 * view is built.
	 */
	protected String _layoutName = "item_model_grid";

	public ModelGridAdapter(Model[] models) {
		// A null array becomes empty, so getCount returns 0 instead of failing.
		_models = models != null ? models : new Model[0];
	}

	@Override
	public int getCount() {
		return _models.length;
	}

	@Override
	public Object getItem(int position) {
		return _models[position];
	}

	@Override
	public long getItemId(int position) {
		return _models[position]._id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(
				parent.getContext()).inflate(AppUtils.getRes("layout", _layoutName),
				parent, false);
		Model model = _models[position];
		Apearence apearence = AppUtils._currAppState._appearence;

		ImageView icon = (ImageView) view.findViewById(AppUtils.getRes("id",
				"model_icon"));
		Bitmap bitmap = ImageCache.byteArrToBitmap(model._icon);
		// Both branches set the image, so a recycled cell never keeps the icon of the module it
		// showed before.
		if (bitmap != null)
			icon.setImageBitmap(bitmap);
		else
			icon.setImageResource(AppUtils.getRes("drawable",
					AppUtils.getDefaultModelResStr(model._id)));

		TextView name = (TextView) view.findViewById(AppUtils.getRes("id",
				"model_name"));
		name.setText(model._name);
		name.setTextSize(apearence._generalFontSize);
		apearence.setAppearence(name, false);

		return view;
	}
}
