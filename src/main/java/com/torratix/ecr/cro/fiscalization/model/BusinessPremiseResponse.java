/*
 * Receives the PoslovniProstorOdgovor reply, made of a required header, an optional Greske error
 * block and an optional Id. Unlike the request, it declares no namespace and keeps Simple's
 * default strict parsing, so an unmapped element in the reply makes the read fail.
 */
package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Default(DefaultType.FIELD)
@Root(name = "PoslovniProstorOdgovor")
public class BusinessPremiseResponse {

    @Element(name = "Zaglavlje", required = true)
    protected HeaderType header;
    /**
     * Optional; a null errors field after reading means the reply contained no Greske element.
     */
    @Element(name = "Greske", required = false)
    protected ErrorsType errors;
    /**
     * Has no default here and stays null when the reply omits the Id attribute.
     */
    @Attribute(name = "Id", required = false)
    protected String id;

    public HeaderType getHeader() { return header; }
    public void setHeader(HeaderType value) { this.header = value; }

    public ErrorsType getErrors() { return errors; }
    public void setErrors(ErrorsType value) { this.errors = value; }

    public String getId() { return id; }
    public void setId(String value) { this.id = value; }
}
