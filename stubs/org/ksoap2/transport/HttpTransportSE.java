// Stands in for ksoap2-android's org.ksoap2.transport.HttpTransportSE (not on Maven Central): POSTs a SOAP 1.1 envelope over HTTP and reads back the result values.
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Posts one SoapObject request as a hand-built SOAP 1.1 envelope and maps the reply's first body
 * element into a flat SoapObject, writing each request value with String.valueOf and keeping only
 * the text of each reply element.
 */
public class HttpTransportSE {
    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /**
     * Sends envelope.bodyOut as the SOAP body and sets envelope.bodyIn to a SoapObject whose
     * properties are the child elements of the reply's first body element (e.g. XxxResult).
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception {
        SoapObject request = (SoapObject) envelope.bodyOut;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        OutputStream os = conn.getOutputStream();
        os.write(buildEnvelope(request, envelope.dotNet).getBytes("UTF-8"));
        os.close();
        int code = conn.getResponseCode();
        InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (is == null) throw new IOException("HTTP " + code);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = is.read(buffer)) > 0) bytes.write(buffer, 0, n);
        is.close();
        envelope.bodyIn = parseReply(bytes.toByteArray());
        if (code >= 400) throw new IOException("HTTP " + code);
    }

    private static String buildEnvelope(SoapObject request, boolean dotNet) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<v:Envelope xmlns:v=\"").append(SOAP_ENV).append("\"><v:Body>");
        xml.append('<').append(request.getName()).append(" xmlns=\"").append(request.getNamespace()).append("\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            String name = request.getPropertyName(i);
            xml.append('<').append(name);
            if (!dotNet) xml.append(" xmlns=\"\"");
            xml.append('>').append(escape(String.valueOf(request.getProperty(i)))).append("</").append(name).append('>');
        }
        xml.append("</").append(request.getName()).append("></v:Body></v:Envelope>");
        return xml.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static SoapObject parseReply(byte[] reply) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply));
        NodeList bodies = doc.getElementsByTagNameNS(SOAP_ENV, "Body");
        if (bodies.getLength() == 0) return null;
        Element response = firstElement(bodies.item(0));
        if (response == null) return null;
        SoapObject result = new SoapObject(response.getNamespaceURI(), response.getLocalName());
        for (Node child = response.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Each child's whole text content becomes a String value, so nested elements lose
            // their structure, whereas ksoap2 gives a SoapPrimitive or a nested SoapObject.
            if (child instanceof Element) result.addProperty(child.getLocalName(), child.getTextContent());
        }
        return result;
    }

    private static Element firstElement(Node parent) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) return (Element) child;
        }
        return null;
    }
}
