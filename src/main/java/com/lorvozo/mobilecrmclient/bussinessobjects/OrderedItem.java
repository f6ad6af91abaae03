/*
 * Represents one order line and converts it to and from the SOAP form that Order nests under
 * OrderedItems. Only the item id, quantity, coupon and sale ids, unit and final unit price, and
 * name cross the wire. The coupon and sale prices and discounts, _priceDescStr and _imageId are
 * neither sent nor read here, so lines built from a server reply keep their defaults.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

import com.lorvozo.mobilecrmclient.soap.SoapResponse;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/**
 * One line of an order, with the coupon or sale that priced it.
 */
public class OrderedItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int _itemId;
	public int _quantity;
	public int _couponId;
	public double _couponPrice;
	public double _couponDiscount;
	public int _saleId;
	public double _salePrice;
	public double _saleDiscount;
	public String _name;
	public double _unitPrice;
	public double _finalUnitPrice;
	public String _priceDescStr;
	public int _imageId;

	/**
	 * The property names here are the same ones instantiateFromSoapObject reads, so renaming one
	 * side means renaming the other.
	 */
	public SoapObject getOrderedItemAsSoapObject(String nameSpace)
	{
		SoapObject soapItem = new SoapObject(nameSpace, "OrderedItem"); //$NON-NLS-1$

		soapItem.addProperty("ItemId", _itemId); //$NON-NLS-1$
		soapItem.addProperty("Quantity", _quantity); //$NON-NLS-1$
		soapItem.addProperty("CouponId", _couponId); //$NON-NLS-1$
		soapItem.addProperty("SaleId", _saleId); //$NON-NLS-1$
		soapItem.addProperty("UnitPrice", _unitPrice); //$NON-NLS-1$
		soapItem.addProperty("FinalUnitPrice", _finalUnitPrice); //$NON-NLS-1$
		soapItem.addProperty("Name", _name); //$NON-NLS-1$

		return soapItem;
	}

	/**
	 * Missing properties come back as 0, 0.0 or null through SoapResponse. A reply without
	 * CouponId or SaleId therefore yields 0 for that id, the same value an unpriced line carries.
	 */
	public static OrderedItem instantiateFromSoapObject(SoapObject soapObject)
	{
		OrderedItem orderedItem = new OrderedItem();

		orderedItem._itemId = SoapResponse.getValueAsInt(soapObject, "ItemId"); //$NON-NLS-1$
		orderedItem._quantity = SoapResponse.getValueAsInt(soapObject, "Quantity"); //$NON-NLS-1$
		orderedItem._couponId = SoapResponse.getValueAsInt(soapObject, "CouponId"); //$NON-NLS-1$
		orderedItem._saleId = SoapResponse.getValueAsInt(soapObject, "SaleId"); //$NON-NLS-1$
		orderedItem._unitPrice = SoapResponse.getValueAsDouble(soapObject, "UnitPrice"); //$NON-NLS-1$
		orderedItem._finalUnitPrice = SoapResponse.getValueAsDouble(soapObject, "FinalUnitPrice"); //$NON-NLS-1$
		orderedItem._name = SoapResponse.getValueAsString(soapObject, "Name"); //$NON-NLS-1$

		return orderedItem;
	}
}
