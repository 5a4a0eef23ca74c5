package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * XML-DSig SignatureMethod: names its algorithm by URI.
 */
@Namespace(reference = "http://www.w3.org/2000/09/xmldsig#")
@Root(name = "SignatureMethod")
public class SignatureMethodType {

    @Attribute(name = "Algorithm", required = true)
    protected String algorithm;

    public String getAlgorithm() { return algorithm; }
    public void setAlgorithm(String value) { this.algorithm = value; }
}
