/*
 * Describes one main-screen module parsed from a SOAP reply object. Only the icon's bytes are
 * loaded, through Apearence.getImage; the background image is kept as an id alone. compareTo sorts
 * modules by the position the server gives, not by id.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

import com.lorvozo.mobilecrmclient.soap.SoapResponse;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/**
 * A module of the main screen. Its natural order is the position the server gives.
 */
public class Model implements Serializable, Comparable<Model>
{
	private static final long serialVersionUID = 1L;

	public int _id;
	public String _name;
	public int _position;
	public int _iconImageId;
	public byte[] _icon;
	public int _backGroundImageId;

	public static Model instantiateFromSoapObject(SoapObject soapObject, boolean[] loadErr)
	{
		Model model = new Model();

		model._id = SoapResponse.getValueAsInt(soapObject, "Id"); //$NON-NLS-1$
		model._name = SoapResponse.getValueAsString(soapObject, "Name"); //$NON-NLS-1$
		model._position = SoapResponse.getValueAsInt(soapObject, "Position"); //$NON-NLS-1$
		model._iconImageId = SoapResponse.getValueAsInt(soapObject, "IconImageId"); //$NON-NLS-1$
		model._backGroundImageId = SoapResponse.getValueAsInt(soapObject, "BackgroundImageId"); //$NON-NLS-1$
		// The lookup uses _iconImageId, so it must stay after the line that parses it. No bytes
		// are fetched for _backGroundImageId here.
		model._icon = Apearence.getImage(model._iconImageId, loadErr);

		return model;
	}

	@Override
	public int compareTo(Model model)
	{
		// Integer.compare keeps the order right for extreme positions, where subtracting could
		// overflow. A null module compares lower, so this one sorts after it.
		return model == null ? 1 : Integer.compare(_position, model._position);
	}
}
