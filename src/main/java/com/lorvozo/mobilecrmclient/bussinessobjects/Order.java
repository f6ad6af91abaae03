package com.lorvozo.mobilecrmclient.bussinessobjects;

import android.annotation.SuppressLint;

import com.lorvozo.mobilecrmclient.soap.SoapResponse;

import java.io.Serializable;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * A customer order keyed by its creation time. Only an open order can still change; orders read
 * from the server have been sent.
 */
@SuppressLint("UseSparseArrays")
public class Order implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long _date;
	public boolean _open;
	public HashMap<Integer, OrderedItem> _orderedItems = new HashMap<Integer, OrderedItem>();
	public String _name;
	public String _phone;
	public String _email;
	public String _address;

	//Create a soapObject with the order's fields and lines.
	public SoapObject getOrderAsSoapObject(String nameSpace, String action)
	{
		SoapObject soapOrder = new SoapObject(nameSpace, action);
		SoapObject soapItems = new SoapObject(nameSpace, "OrderedItems"); //$NON-NLS-1$

		soapOrder.addProperty("Date", _date); //$NON-NLS-1$
		soapOrder.addProperty("Name", _name); //$NON-NLS-1$
		soapOrder.addProperty("Phone", _phone); //$NON-NLS-1$
		soapOrder.addProperty("Email", _email); //$NON-NLS-1$
		soapOrder.addProperty("Address", _address); //$NON-NLS-1$
		for(OrderedItem orderedItem : _orderedItems.values())
			soapItems.addProperty("OrderedItem", orderedItem.getOrderedItemAsSoapObject(nameSpace)); //$NON-NLS-1$
		soapOrder.addProperty("OrderedItems", soapItems); //$NON-NLS-1$

		return soapOrder;
	}

	/**
	 * Returns null when the reply has no date, the order's key.
	 */
	public static Order instantiateFromSoapObject(SoapObject soapObject)
	{
		Order order = new Order();

		order._date = (long) SoapResponse.getValueAsDouble(soapObject, "Date"); //$NON-NLS-1$
		if(order._date == 0)
			return null;

		order._name = SoapResponse.getValueAsString(soapObject, "Name"); //$NON-NLS-1$
		order._phone = SoapResponse.getValueAsString(soapObject, "Phone"); //$NON-NLS-1$
		order._email = SoapResponse.getValueAsString(soapObject, "Email"); //$NON-NLS-1$
		order._address = SoapResponse.getValueAsString(soapObject, "Address"); //$NON-NLS-1$

		SoapObject items = SoapResponse.getValueAsSoapObject(soapObject, "OrderedItems"); //$NON-NLS-1$
		for(int i = 0; items != null && i < items.getPropertyCount(); i++)
		{
			OrderedItem orderedItem = OrderedItem.instantiateFromSoapObject((SoapObject) items.getProperty(i));
			order._orderedItems.put(orderedItem._itemId, orderedItem);
		}

		return order;
	}
}
