/*
 * Holds the three parts of a BrojRacunaType receipt number as strings: BrOznRac, OznPosPr and
 * OznNapUr. @Order writes them in that sequence whatever order the setters were called in.
 */
package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Default(DefaultType.FIELD)
@Order(elements = {
    "BrOznRac",
    "OznPosPr",
    "OznNapUr"
})
@Root(name = "BrojRacunaType")
public class ReceiptNumberType {

    // All three parts are required, so writing with any of them null throws. For example, setting
    // "12", "POS1" and "1" writes
    // <BrOznRac>12</BrOznRac><OznPosPr>POS1</OznPosPr><OznNapUr>1</OznNapUr>, and no numeric check
    // is made on any part.
    @Element(name = "BrOznRac", required = true)
    protected String sequenceNumber;
    @Element(name = "OznPosPr", required = true)
    protected String premiseMark;
    @Element(name = "OznNapUr", required = true)
    protected String posMark;

    public String getSequenceNumber() { return sequenceNumber; }
    public void setSequenceNumber(String value) { this.sequenceNumber = value; }

    public String getPremiseMark() { return premiseMark; }
    public void setPremiseMark(String value) { this.premiseMark = value; }

    public String getPosMark() { return posMark; }
    public void setPosMark(String value) { this.posMark = value; }
}
