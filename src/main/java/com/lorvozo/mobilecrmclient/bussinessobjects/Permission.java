package com.lorvozo.mobilecrmclient.bussinessobjects;

import com.lorvozo.mobilecrmclient.soap.SoapResponse;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/**
 * A permission the customer's level grants. Null when the reply has no id.
 */
public class Permission implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int _id;

	public static Permission instantiateFromSoapObject(SoapObject soapObject)
	{
		Permission permission = null;
		int id = SoapResponse.getValueAsInt(soapObject, "Id"); //$NON-NLS-1$

		if(id > 0)
		{
			permission = new Permission();
			permission._id = id;
		}

		return permission;
	}
}
