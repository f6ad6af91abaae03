// Replacement of the called part of org.ksoap2 (ksoap2-android is not served by Maven Central), written for this app.
package org.ksoap2.serialization;

public class SoapPrimitive {
	private final String _value;

	public SoapPrimitive(String namespace, String name, String value) {
		_value = value;
	}

	public Object getValue() {
		return _value;
	}

	@Override
	public String toString() {
		return _value;
	}
}
