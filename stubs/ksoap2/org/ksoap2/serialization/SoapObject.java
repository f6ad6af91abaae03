// Replacement of the called part of org.ksoap2 (ksoap2-android is not served by Maven Central), written for this app.
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {
	private final String _namespace;
	private final String _name;
	final ArrayList<String> _names = new ArrayList<String>();
	private final ArrayList<Object> _values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		_namespace = namespace;
		_name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		_names.add(name);
		_values.add(value);
		return this;
	}

	public int getPropertyCount() {
		return _values.size();
	}

	public Object getProperty(int index) {
		return _values.get(index);
	}

	/**
	 * A name that is not present gives null in this stub, unlike ksoap2, which throws a
	 * RuntimeException.
	 */
	public Object getProperty(String name) {
		int i = _names.indexOf(name);
		return i < 0 ? null : _values.get(i);
	}

	public boolean hasProperty(String name) {
		return _names.contains(name);
	}

	public String getName() {
		return _name;
	}

	public String getNamespace() {
		return _namespace;
	}
}
