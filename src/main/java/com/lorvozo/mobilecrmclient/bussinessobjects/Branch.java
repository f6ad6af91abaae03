/*
 * Holds one branch's name, address and phone number, filled by instantiateFromSoapObject from a
 * SOAP reply object. Each field is read as a string through SoapResponse, so a missing,
 * non-primitive or empty property leaves that field null.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

import com.lorvozo.mobilecrmclient.soap.SoapResponse;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/**
 * One of the business's branches.
 */
public class Branch implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String _name;
	public String _address;
	public String _phoneNumber;

	public static Branch instantiateFromSoapObject(SoapObject soapObject)
	{
		Branch branch = new Branch();

		branch._name = SoapResponse.getValueAsString(soapObject, "Name"); //$NON-NLS-1$
		branch._address = SoapResponse.getValueAsString(soapObject, "Address"); //$NON-NLS-1$
		branch._phoneNumber = SoapResponse.getValueAsString(soapObject, "PhoneNumber"); //$NON-NLS-1$

		return branch;
	}
}
