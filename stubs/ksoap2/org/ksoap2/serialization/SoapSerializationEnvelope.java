// Replacement of the called part of org.ksoap2 (ksoap2-android is not served by Maven Central), written for this app.
package org.ksoap2.serialization;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/** Writes the output object as a SOAP 1.1 request; parses the reply into SoapObject/SoapPrimitive. */
public class SoapSerializationEnvelope extends SoapEnvelope {
	private SoapObject _out;
	private Object _response;
	private SoapFault _fault;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject obj) {
		_out = obj;
	}

	public Object getResponse() throws SoapFault {
		if (_fault != null)
			throw _fault;
		return _response;
	}

	@Override
	public void write(OutputStream os) throws IOException {
		XmlSerializer s = Xml.newSerializer();
		s.setOutput(os, "UTF-8");
		s.setPrefix("soap", ENV);
		s.startTag(ENV, "Envelope").startTag(ENV, "Body");
		s.setPrefix("", _out.getNamespace());
		s.startTag(_out.getNamespace(), _out.getName());
		writeProperties(s, _out);
		s.endTag(_out.getNamespace(), _out.getName());
		s.endTag(ENV, "Body").endTag(ENV, "Envelope");
		s.flush();
	}

	private static void writeProperties(XmlSerializer s, SoapObject obj)
			throws IOException {
		String ns = obj.getNamespace();
		for (int i = 0; i < obj.getPropertyCount(); i++) {
			Object value = obj.getProperty(i);
			// Null values are left out here, while ksoap2 writes the element with a null or nil
			// attribute set to true.
			if (value == null)
				continue;
			// No xsi:type attributes are written, which ksoap2 adds unless implicit types are set.
			s.startTag(ns, obj._names.get(i));
			if (value instanceof SoapObject)
				writeProperties(s, (SoapObject) value);
			else
				s.text(String.valueOf(value));
			s.endTag(ns, obj._names.get(i));
		}
	}

	@Override
	public void parse(InputStream is) throws IOException,
			XmlPullParserException {
		XmlPullParser p = Xml.newPullParser();
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		p.setInput(is, null);
		p.nextTag();
		Object env = read(p);
		Object body = env instanceof SoapObject ? ((SoapObject) env)
				.getProperty("Body") : null;
		if (!(body instanceof SoapObject))
			throw new XmlPullParserException("No SOAP Body in the reply");

		_response = null;
		_fault = null;
		SoapObject b = (SoapObject) body;
		Object first = b.getPropertyCount() > 0 ? b.getProperty(0) : null;
		if (!(first instanceof SoapObject))
			return;
		SoapObject f = (SoapObject) first;
		// Only the first child of the response is kept, whereas ksoap2's getResponse returns a
		// Vector when there are several.
		if ("Fault".equals(f.getName()) && ENV.equals(f.getNamespace())) {
			Object str = f.getProperty("faultstring");
			_fault = new SoapFault(str instanceof SoapPrimitive ? str.toString() : null);
		} else if (f.getPropertyCount() > 0)
			_response = f.getProperty(0);
	}

	// Element with children (or empty) -> SoapObject; element with text -> SoapPrimitive.
	private static Object read(XmlPullParser p) throws IOException,
			XmlPullParserException {
		String ns = p.getNamespace(), name = p.getName();
		SoapObject obj = new SoapObject(ns, name);
		StringBuilder text = new StringBuilder();
		int type;
		while ((type = p.next()) != XmlPullParser.END_TAG) {
			if (type == XmlPullParser.START_TAG)
				obj.addProperty(p.getName(), read(p));
			else if (type == XmlPullParser.TEXT)
				text.append(p.getText());
			else if (type == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("Unexpected end of reply");
		}
		if (obj.getPropertyCount() == 0 && text.toString().trim().length() > 0)
			return new SoapPrimitive(ns, name, text.toString());
		return obj;
	}
}
