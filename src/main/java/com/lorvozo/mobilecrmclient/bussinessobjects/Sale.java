package com.lorvozo.mobilecrmclient.bussinessobjects;

import android.annotation.SuppressLint;

import com.lorvozo.mobilecrmclient.soap.SoapResponse;

import java.io.Serializable;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * A sale on a category and/or listed items: a fixed price when _price is set, else _discount
 * percent off. _itemIds is used as a set.
 */
@SuppressLint("UseSparseArrays")
public class Sale implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int _id;
	public double _price;
	public double _discount;
	public int _categoryId;
	public HashMap<Integer, Object> _itemIds = new HashMap<Integer, Object>();

	public static Sale instantiateFromSoapObject(SoapObject soapObject)
	{
		Sale sale = new Sale();

		sale._id = SoapResponse.getValueAsInt(soapObject, "Id"); //$NON-NLS-1$
		sale._price = SoapResponse.getValueAsDouble(soapObject, "Price"); //$NON-NLS-1$
		sale._discount = SoapResponse.getValueAsDouble(soapObject, "Discount"); //$NON-NLS-1$
		sale._categoryId = SoapResponse.getValueAsInt(soapObject, "CategoryId"); //$NON-NLS-1$
		for (int itemId : SoapResponse.getValuesAsIntArr(soapObject, "ItemIds")) //$NON-NLS-1$
			sale._itemIds.put(itemId, null);

		return sale;
	}
}
