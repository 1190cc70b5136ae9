// Replacement for the ksoap2 library's SoapSerializationEnvelope: sets the request, gives the reply text.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object request) {
		bodyOut = request;
	}

	/** The text content of the reply Body's first child element; null before a call or when it failed. */
	public Object getResponse() {
		return bodyIn;
	}
}
