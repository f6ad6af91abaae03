/*
 * Parses a chat message from a SOAP reply object, and orders messages chronologically through
 * compareTo.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

import com.lorvozo.mobilecrmclient.soap.SoapResponse;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/**
 * A message between the customer and the business. Its natural order is by date.
 */
public class Message implements Serializable, Comparable<Message>
{
	private static final long serialVersionUID = 1L;

	public long _date;
	public String _text;
	public boolean _fromCustomer;

	public static Message instantiateFromSoapObject(SoapObject soapObject)
	{
		Message message = new Message();

		// The date arrives as a double and is truncated to a long, so a missing or unparsable date
		// becomes 0 and sorts before every real date.
		message._date = (long) SoapResponse.getValueAsDouble(soapObject, "Date"); //$NON-NLS-1$
		message._text = SoapResponse.getValueAsString(soapObject, "Text"); //$NON-NLS-1$
		message._fromCustomer = SoapResponse.getValueAsBoolean(soapObject, "FromCustomer"); //$NON-NLS-1$

		return message;
	}

	@Override
	public int compareTo(Message message)
	{
		// Long.compare avoids the overflow that subtracting two large long dates could cause. A
		// null argument compares lower, so this message sorts after it.
		return message == null ? 1 : Long.compare(_date, message._date);
	}
}
