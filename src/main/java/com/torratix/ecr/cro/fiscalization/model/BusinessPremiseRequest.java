/*
 * Builds the PoslovniProstorZahtjev root element in the f73 namespace, pairing a Zaglavlje header
 * with a PoslovniProstor premise description and an Id attribute. The caller fills the header and
 * the premise through the setters and then hands the object to a Simple Serializer, which writes
 * the header before the premise as @Order requires.
 */
package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Default(DefaultType.FIELD)
@Namespace(reference = "http://www.apis-it.hr/fin/2012/types/f73")
@Order(elements = {
    "Zaglavlje",
    "PoslovniProstor"
})
@Root(name = "PoslovniProstorZahtjev")
public class BusinessPremiseRequest {

    // Both children are required, so writing a request whose header or premise is still null makes
    // Simple throw instead of emitting incomplete XML.
    @Element(name = "Zaglavlje", required = true)
    protected HeaderType header;
    @Element(name = "PoslovniProstor", required = true)
    protected BusinessPremiseType premise;
    // Defaults to the root element's own name, so a request built without setId still writes
    // Id="PoslovniProstorZahtjev"; setting null drops the optional attribute.
    @Attribute(name = "Id", required = false)
    protected String id = "PoslovniProstorZahtjev";

    public HeaderType getHeader() { return header; }
    public void setHeader(HeaderType value) { this.header = value; }

    public BusinessPremiseType getPremise() { return premise; }
    public void setPremise(BusinessPremiseType value) { this.premise = value; }

    public String getId() { return id; }
    public void setId(String value) { this.id = value; }
}
