// Replacement of the called part of org.ksoap2 (ksoap2-android is not served by Maven Central), written for this app.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/** Posts the envelope over HTTP; a reply (HTTP 200) or a fault (HTTP 500) is parsed by the envelope. */
public class HttpTransportSE {
	private final String _url;
	private final int _timeout;

	public HttpTransportSE(String url, int timeout) {
		_url = url;
		_timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope)
			throws IOException, XmlPullParserException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		envelope.write(body);
		HttpURLConnection conn = (HttpURLConnection) new URL(_url).openConnection();
		try {
			conn.setConnectTimeout(_timeout);
			conn.setReadTimeout(_timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(body.size());
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			OutputStream os = conn.getOutputStream();
			body.writeTo(os);
			os.close();

			int code = conn.getResponseCode();
			InputStream is = code == HttpURLConnection.HTTP_OK ? conn.getInputStream()
					: code == HttpURLConnection.HTTP_INTERNAL_ERROR ? conn.getErrorStream() : null;
			if (is == null)
				throw new IOException("HTTP " + code + " from " + _url);
			try {
				envelope.parse(is);
			} finally {
				is.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
