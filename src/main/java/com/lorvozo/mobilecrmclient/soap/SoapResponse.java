package com.lorvozo.mobilecrmclient.soap;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Result of SoapUtils.SoapCall: _errMsg is null when the call worked, and the reply is either an
 * object or a primitive. The static getters read one property of a reply object, giving 0, 0.0,
 * false or null when it is missing, not a primitive, empty or unparsable.
 */
public class SoapResponse {
	public String _errMsg;
	public SoapObject _responseObject;
	public SoapPrimitive _responsePrimitive;

	public static int getValueAsInt(SoapObject obj, String name) {
		return parseInt(getPrimitiveText(obj, name));
	}

	// The ints of a list property (e.g. <ChildIds><int>3</int>..</ChildIds>); empty, never null.
	public static int[] getValuesAsIntArr(SoapObject obj, String name) {
		SoapObject list = getValueAsSoapObject(obj, name);
		int[] retVal = new int[list == null ? 0 : list.getPropertyCount()];
		for (int i = 0; i < retVal.length; i++) {
			Object prop = list.getProperty(i);
			retVal[i] = parseInt(prop instanceof SoapPrimitive ? prop.toString() : null);
		}

		return retVal;
	}

	public static double getValueAsDouble(SoapObject obj, String name) {
		double retVal = 0.0;
		String text = getPrimitiveText(obj, name);
		try {
			if (text != null)
				retVal = Double.parseDouble(text);
		} catch (NumberFormatException e) {
		}

		return retVal;
	}

	public static boolean getValueAsBoolean(SoapObject obj, String name) {
		String text = getPrimitiveText(obj, name);
		return text != null && Boolean.parseBoolean(text.trim());
	}

	public static String getValueAsString(SoapObject obj, String name) {
		return getPrimitiveText(obj, name);
	}

	public static SoapObject getValueAsSoapObject(SoapObject obj, String name) {
		Object prop = obj == null ? null : obj.getProperty(name);
		return prop instanceof SoapObject ? (SoapObject) prop : null;
	}

	private static int parseInt(String text) {
		int retVal = 0;
		try {
			if (text != null)
				retVal = Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
		}

		return retVal;
	}

	private static String getPrimitiveText(SoapObject obj, String name) {
		String retVal = null;
		Object prop = obj == null ? null : obj.getProperty(name);
		if (prop instanceof SoapPrimitive && prop.toString() != null
				&& prop.toString().length() > 0)
			retVal = prop.toString();

		return retVal;
	}
}
