package com.lorvozo.mobilecrmclient.soap;

import org.ksoap2.serialization.SoapObject;

/**
 * One SOAP call: the service method's name and the SoapObject holding its parameters.
 */
public class SoapRequest {
	public String _methodName;
	public SoapObject _request;

	public SoapRequest(String methodName, SoapObject request) {
		_methodName = methodName;
		_request = request;
	}
}
