/*
 * Reads the answer element of a tip response with Simple XML. strict = false skips any other
 * children the element carries, and both fields are optional, so either getter returns null when
 * its element is absent from the answer.
 */
package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * The service's answer to a tip request (PorukaOdgovora): a message code and its text.
 */
@Root(name = "PorukaOdgovora", strict = false)
public class TipResponseAnswerType {

    @Element(name = "SifraPoruke", required = false)
    @Namespace(prefix = "tns", reference = "http://www.apis-it.hr/fin/2012/types/f73")
    protected String code;

    @Element(name = "Poruka", required = false)
    @Namespace(prefix = "tns", reference = "http://www.apis-it.hr/fin/2012/types/f73")
    protected String message;

    public String getCode() { return code; }
    public void setCode(String value) { this.code = value; }
    public String getMessage() { return message; }
    public void setMessage(String value) { this.message = value; }
}
