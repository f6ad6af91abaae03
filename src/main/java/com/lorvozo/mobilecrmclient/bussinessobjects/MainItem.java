/*
 * Builds a featured catalog entry from a SOAP reply object: its own id, the id of the catalog item
 * it points to, and an image id whose bytes come from Apearence.getImage, which also receives the
 * caller's loadErr array.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

import com.lorvozo.mobilecrmclient.soap.SoapResponse;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/**
 * A catalog item the business features, with its own image.
 */
public class MainItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int _id;
	public int _itemId;
	public int _imageId;
	public byte[] _image;

	public static MainItem instantiateFromSoapObject(SoapObject soapObject, boolean[] loadErr)
	{
		MainItem mainItem = new MainItem();

		mainItem._id = SoapResponse.getValueAsInt(soapObject, "Id"); //$NON-NLS-1$
		mainItem._itemId = SoapResponse.getValueAsInt(soapObject, "ItemId"); //$NON-NLS-1$
		mainItem._imageId = SoapResponse.getValueAsInt(soapObject, "ImageId"); //$NON-NLS-1$
		// Runs last because the image lookup needs _imageId, which is parsed on the line before.
		mainItem._image = Apearence.getImage(mainItem._imageId, loadErr);

		return mainItem;
	}
}
