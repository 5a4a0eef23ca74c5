package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * XML-DSig Reference: the URI of the signed element and the base64 digest of its canonical form.
 */
@Namespace(reference = "http://www.w3.org/2000/09/xmldsig#")
@Root(name = "Reference")
public class ReferenceType {

    @Element(name = "DigestValue", required = true)
    protected String digestValue;

    @Attribute(name = "URI", required = false)
    protected String uri;

    public String getDigestValue() { return digestValue; }
    public void setDigestValue(String value) { this.digestValue = value; }
    public String getUri() { return uri; }
    public void setUri(String value) { this.uri = value; }
}
