// Replacement for the ksoap2 library's SoapEnvelope: holds the request object and the reply text for
// one SOAP 1.1 call (see serialization.SoapSerializationEnvelope and transport.AndroidHttpTransport).
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public final int version;
	/** The request, a serialization.SoapObject. */
	public Object bodyOut;
	/** The text of the reply Body's first child element; null before a call and after a failed one. */
	public volatile Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
