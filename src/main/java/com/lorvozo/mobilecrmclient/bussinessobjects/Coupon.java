package com.lorvozo.mobilecrmclient.bussinessobjects;

import com.lorvozo.mobilecrmclient.soap.SoapResponse;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/**
 * A coupon for an item or a category: a fixed price when _price is set, else _discount percent off.
 */
public class Coupon implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int _id;
	public double _price;
	public double _discount;
	public int _categoryId;
	public int _itemId;
	public int _imageId;
	public byte[] _image;

	public static Coupon instantiateFromSoapObject(SoapObject soapObject, boolean[] loadErr)
	{
		Coupon coupon = new Coupon();

		coupon._id = SoapResponse.getValueAsInt(soapObject, "Id"); //$NON-NLS-1$
		coupon._price = SoapResponse.getValueAsDouble(soapObject, "Price"); //$NON-NLS-1$
		coupon._discount = SoapResponse.getValueAsDouble(soapObject, "Discount"); //$NON-NLS-1$
		coupon._categoryId = SoapResponse.getValueAsInt(soapObject, "CategoryId"); //$NON-NLS-1$
		coupon._itemId = SoapResponse.getValueAsInt(soapObject, "ItemId"); //$NON-NLS-1$
		coupon._imageId = SoapResponse.getValueAsInt(soapObject, "ImageId"); //$NON-NLS-1$
		coupon._image = Apearence.getImage(coupon._imageId, loadErr);

		return coupon;
	}
}
