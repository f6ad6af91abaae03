package com.lorvozo.mobilecrmclient.bussinessobjects;

import android.annotation.SuppressLint;

import com.lorvozo.mobilecrmclient.soap.SoapResponse;

import java.io.Serializable;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * Catalog category. _children and _itemIds are used as sets (only the keys matter); AppState links
 * the category's coupon and sale.
 */
@SuppressLint("UseSparseArrays")
public class Category implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int _id;
	public int _parent;
	public HashMap<Integer, Object> _children = new HashMap<Integer, Object>();
	public HashMap<Integer, Object> _itemIds = new HashMap<Integer, Object>();
	public int _couponId;
	public int _saleId;

	public static Category instantiateFromSoapObject(SoapObject soapObject)
	{
		Category category = new Category();

		category._id = SoapResponse.getValueAsInt(soapObject, "Id"); //$NON-NLS-1$
		category._parent = SoapResponse.getValueAsInt(soapObject, "ParentId"); //$NON-NLS-1$
		for (int childId : SoapResponse.getValuesAsIntArr(soapObject, "ChildIds")) //$NON-NLS-1$
			category._children.put(childId, null);

		return category;
	}
}
