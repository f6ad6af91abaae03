/*
 * Models a catalogue item read from a SOAP object, with prices, descriptive strings, a category
 * and a sorted list of image ids. It can also turn itself back into a small SOAP object that holds
 * only its description, id and name. Items compare by category id alone, so sorting groups them by
 * category.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

import android.annotation.SuppressLint;

import com.lorvozo.mobilecrmclient.soap.SoapResponse;

import java.io.Serializable;
import java.util.Arrays;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class Item implements Serializable, Comparable<Item>
{
	private static final long serialVersionUID = 1L;

	@Override
	public String toString() 
	{
		return _name + " - " + _description; //$NON-NLS-1$
	}

	public boolean _blocked;
	public int _categoryId;
	public String _color;
	public String _description;
	public int _couponId;
	public int _id;
	public int[] _imageIds;
	
	public String _name;
	public double _oldPrice;
	public String _pattern;
	public double _price;
	public int _saleId;
	public String _size;
	
	//Create a soapObject with the items fields.
	public SoapObject getItemAsSoapObject(String nameSpace, String action)
	{
		SoapObject soapItem = new SoapObject(nameSpace, action);
		
		soapItem.addProperty("Description", _description); //$NON-NLS-1$
		soapItem.addProperty("Id", _id); //$NON-NLS-1$
		soapItem.addProperty("Name", _name); //$NON-NLS-1$
		
		return soapItem;
	}
	
	@SuppressLint("UseSparseArrays")
	public static Item instantiateFromSoapObject(SoapObject soapObject) 
	{
		Item item;
		
		// A null soapObject yields a null Item rather than an empty one.
		if(soapObject == null)
		{
			item = null;
		}
		else
		{
			item = new Item();
	        
			item._blocked = SoapResponse.getValueAsBoolean(soapObject, "Blocked"); //$NON-NLS-1$
	        item._color = SoapResponse.getValueAsString(soapObject, "Color"); //$NON-NLS-1$
	        item._description = SoapResponse.getValueAsString(soapObject, "Description"); //$NON-NLS-1$
	        item._id = SoapResponse.getValueAsInt(soapObject, "Id"); //$NON-NLS-1$
	        item._name = SoapResponse.getValueAsString(soapObject, "Name"); //$NON-NLS-1$
	        item._oldPrice = SoapResponse.getValueAsDouble(soapObject, "OldPrice"); //$NON-NLS-1$
	        item._pattern = SoapResponse.getValueAsString(soapObject, "Pattern"); //$NON-NLS-1$
	        item._price = SoapResponse.getValueAsDouble(soapObject, "Price"); //$NON-NLS-1$
	        item._size = SoapResponse.getValueAsString(soapObject, "Size"); //$NON-NLS-1$
	        item._categoryId = SoapResponse.getValueAsInt(soapObject, "CategoryId"); //$NON-NLS-1$
	        
			SoapObject images = SoapResponse.getValueAsSoapObject(soapObject, "ImageIds"); //$NON-NLS-1$
			if(images != null && images.getPropertyCount() > 0)
			{
				item._imageIds = new int[images.getPropertyCount()];
				for(int j = 0; j < images.getPropertyCount(); j++) 
				{
					// Every ImageIds child must be a SoapPrimitive holding a numeric string;
					// Integer.parseInt throws NumberFormatException otherwise.
					SoapPrimitive sp = (SoapPrimitive)images.getProperty(j);
					item._imageIds[j] = Integer.parseInt((String)sp.getValue());
				}				
			}
			
			// Image ids are sorted ascending, so children "12", "3", "7" end up as [3, 7, 12];
			// _imageIds stays null when ImageIds is missing or empty.
			if(item._imageIds != null && item._imageIds.length > 0)
				Arrays.sort(item._imageIds);
		}
				
		return item;
	}
	
	public static String GetSoapName()
	{
		return "Item"; //$NON-NLS-1$
	}	
	
	@Override
	public int compareTo(Item item) 
	{
		int returnVal = 1;
		
		if(item != null)
		{
			if(this._categoryId < item._categoryId)
				returnVal = -1;
			else if(this._categoryId <= item._categoryId)
				returnVal = 0;
		}
		
		return returnVal;
	}
}
