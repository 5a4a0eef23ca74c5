package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Street address of a business premise, in the element order the service expects.
 */
@Order(elements = {"Ulica", "KucniBroj", "KucniBrojDodatak", "BrojPoste", "Naselje", "Opcina"})
@Root(name = "AdresaType")
public class AddressType {

    @Element(name = "Ulica", required = false)
    protected String street;

    @Element(name = "KucniBroj", required = false)
    protected String houseNumber;

    @Element(name = "KucniBrojDodatak", required = false)
    protected String houseNumberSuffix;

    @Element(name = "BrojPoste", required = false)
    protected String postalCode;

    @Element(name = "Naselje", required = false)
    protected String settlement;

    @Element(name = "Opcina", required = false)
    protected String municipality;

    public String getStreet() { return street; }
    public void setStreet(String value) { this.street = value; }
    public String getHouseNumber() { return houseNumber; }
    public void setHouseNumber(String value) { this.houseNumber = value; }
    public String getHouseNumberSuffix() { return houseNumberSuffix; }
    public void setHouseNumberSuffix(String value) { this.houseNumberSuffix = value; }
    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String value) { this.postalCode = value; }
    public String getSettlement() { return settlement; }
    public void setSettlement(String value) { this.settlement = value; }
    public String getMunicipality() { return municipality; }
    public void setMunicipality(String value) { this.municipality = value; }
}
