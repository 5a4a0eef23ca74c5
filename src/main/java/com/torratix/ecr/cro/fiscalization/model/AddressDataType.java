/*
 * Maps the AdresniPodatakType XML element for the Simple XML serializer, holding an optional
 * structured address under Adresa and an optional text value under OstaliTipoviPP. Because of
 * @Default(DefaultType.FIELD), the fields themselves are read and written, and the getters and
 * setters exist only for application code.
 */
package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Default(DefaultType.FIELD)
@Order(elements = {
    "Adresa",
    "OstaliTipoviPP"
})
@Root(name = "AdresniPodatakType")
public class AddressDataType {

    // Both elements are optional, so a null field is left out on write and stays null on read;
    // @Order puts Adresa before OstaliTipoviPP in the output.
    @Element(name = "Adresa", required = false)
    protected AddressType address;
    @Element(name = "OstaliTipoviPP", required = false)
    protected String otherBusinessPremiseType;

    public AddressType getAddress() { return address; }
    public void setAddress(AddressType value) { this.address = value; }

    public String getOtherBusinessPremiseType() { return otherBusinessPremiseType; }
    public void setOtherBusinessPremiseType(String value) { this.otherBusinessPremiseType = value; }
}
