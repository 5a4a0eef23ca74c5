/*
 * Reads a SOAP Envelope reply in the SOAP envelope namespace and exposes only its Body; strict =
 * false lets any other child, such as a Header, be skipped.
 */
package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@Root(name = "Envelope", strict = false)
@NamespaceList({
        @Namespace(reference = "http://schemas.xmlsoap.org/soap/envelope/")
})
@Default(DefaultType.FIELD)
public class SoapEnvelopeResponse {
    // Optional, so getBody returns null when the envelope has no Body.
    @Element(name = "Body", required = false)
    protected BodyResponse body;

    public BodyResponse getBody() {
        return body;
    }

    public void setBody(BodyResponse body) {
        this.body = body;
    }
}
