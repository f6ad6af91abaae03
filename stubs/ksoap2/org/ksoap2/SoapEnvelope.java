// Replacement of the called part of org.ksoap2 (ksoap2-android is not served by Maven Central), written for this app.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public final int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public abstract void write(OutputStream os) throws IOException;

	public abstract void parse(InputStream is) throws IOException,
			XmlPullParserException;
}
