package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * XML-DSig Signature element of a request: the signed info and the base64 signature value.
 */
@Namespace(reference = "http://www.w3.org/2000/09/xmldsig#")
@Order(elements = {"SignedInfo", "SignatureValue"})
@Root(name = "Signature")
public class SignatureType {

    @Element(name = "SignedInfo", required = true)
    protected SignedInfoType signedInfo;

    @Element(name = "SignatureValue", required = true)
    protected String signatureValue;

    @Attribute(name = "Id", required = false)
    protected String id;

    public SignedInfoType getSignedInfo() { return signedInfo; }
    public void setSignedInfo(SignedInfoType value) { this.signedInfo = value; }
    public String getSignatureValue() { return signatureValue; }
    public void setSignatureValue(String value) { this.signatureValue = value; }
    public String getId() { return id; }
    public void setId(String value) { this.id = value; }
}
