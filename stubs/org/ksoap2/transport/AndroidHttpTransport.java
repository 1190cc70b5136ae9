// Replacement for the ksoap2 library's AndroidHttpTransport: POSTs a SOAP 1.1 envelope with
// HttpURLConnection and keeps the text of the reply Body's first child element (protocol: gameserver/GameServer.java).
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class AndroidHttpTransport {
	private static final int TIMEOUT = 15000;

	private final String url;

	public AndroidHttpTransport(String url) {
		this.url = url;
	}

	/** Sends the envelope's request; on success its response is set, on any failure it stays null. */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		envelope.bodyIn = null;
		if (!(envelope.bodyOut instanceof SoapObject)) throw new IOException("No request object");
		byte[] request = write((SoapObject) envelope.bodyOut).getBytes("UTF-8");

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			connection.setFixedLengthStreamingMode(request.length);

			OutputStream out = connection.getOutputStream();
			try {
				out.write(request);
			} finally {
				out.close();
			}

			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) throw new IOException("HTTP " + status);

			envelope.bodyIn = read(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	private static String write(SoapObject request) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(SoapEnvelope.ENV).append("\"><soap:Body>");
		sb.append("<n0:").append(request.getName()).append(" xmlns:n0=\"").append(escape(request.getNamespace())).append("\">");
		for (PropertyInfo p : request.getProperties()) {
			sb.append('<').append(p.getName()).append('>');
			// Values go out as bare text without type attributes, unlike ksoap2, which by default
			// writes an xsi type on each property.
			if (p.getValue() != null) sb.append(escape(p.getValue().toString()));
			sb.append("</").append(p.getName()).append('>');
		}
		sb.append("</n0:").append(request.getName()).append('>');
		sb.append("</soap:Body></soap:Envelope>");
		return sb.toString();
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
		} finally {
			in.close();
		}

		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			document = builder.parse(new ByteArrayInputStream(bytes.toByteArray()));
		} catch (Exception e) {
			throw new IOException("Unreadable reply: " + e);
		}

		Element body = firstChild(document.getDocumentElement(), "Body");
		Element response = body == null ? null : firstChild(body, null);
		if (response == null) throw new IOException("Reply without a Body element");
		// Gives only the first Body child's text as a String, unlike ksoap2, which parses the
		// reply into SoapObject or SoapPrimitive values.
		return response.getTextContent();
	}

	/** The first child element of parent, or the first one with that local name when a name is given. */
	private static Element firstChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) continue;
			if (localName == null || localName.equals(n.getLocalName())) return (Element) n;
		}
		return null;
	}
}
