// Stands in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope (not on Maven Central): SOAP 1.1 envelope of one SoapObject request and reply.
package org.ksoap2.serialization;

public class SoapSerializationEnvelope {
    public static final int VER10 = 100;
    public final int version;
    /** The request body written by the transport. */
    public Object bodyOut;
    /** The reply body read by the transport: a SoapObject holding the method's result values. */
    public Object bodyIn;
    /** .NET services take qualified, namespaced parameter elements. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }
}
