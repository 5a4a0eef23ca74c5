/*
 * Describes a business premise as the PoslovniProstorType element: the Oib, the premise mark,
 * address data, working hours and a start date, plus an optional closing mark and an optional
 * SpecNamj value. The five required values must all be set before serializing, and @Order fixes
 * the output sequence from Oib through SpecNamj. Nested address data comes from AddressDataType,
 * and the closing mark comes from the ClosingMarkType enum.
 */
package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Default(DefaultType.FIELD)
@Order(elements = {
    "Oib",
    "OznPoslProstora",
    "AdresniPodatak",
    "RadnoVrijeme",
    "DatumPocetkaPrimjene",
    "OznakaZatvaranja",
    "SpecNamj"
})
@Root(name = "PoslovniProstorType")
public class BusinessPremiseType {

    // Each required field must be non-null at write time or Simple throws. The dates and hours are
    // plain strings with no parsing or checks here, so their format is entirely up to the caller.
    @Element(name = "Oib", required = true)
    protected String oib;
    @Element(name = "OznPoslProstora", required = true)
    protected String premiseMark;
    @Element(name = "AdresniPodatak", required = true)
    protected AddressDataType addressData;
    @Element(name = "RadnoVrijeme", required = true)
    protected String workingHours;
    @Element(name = "DatumPocetkaPrimjene", required = true)
    protected String startDate;
    // The only enum-typed field; its sole constant Z is written as the text Z, and leaving the
    // field null omits OznakaZatvaranja altogether.
    @Element(name = "OznakaZatvaranja", required = false)
    protected ClosingMarkType closingMark;
    // Optional free text, omitted from the output when null.
    @Element(name = "SpecNamj", required = false)
    protected String specialPurpose;

    public String getOib() { return oib; }
    public void setOib(String value) { this.oib = value; }

    public String getPremiseMark() { return premiseMark; }
    public void setPremiseMark(String value) { this.premiseMark = value; }

    public AddressDataType getAddressData() { return addressData; }
    public void setAddressData(AddressDataType value) { this.addressData = value; }

    public String getWorkingHours() { return workingHours; }
    public void setWorkingHours(String value) { this.workingHours = value; }

    public String getStartDate() { return startDate; }
    public void setStartDate(String value) { this.startDate = value; }

    public ClosingMarkType getClosingMark() { return closingMark; }
    public void setClosingMark(ClosingMarkType value) { this.closingMark = value; }

    public String getSpecialPurpose() { return specialPurpose; }
    public void setSpecialPurpose(String value) { this.specialPurpose = value; }
}
