/*
 * Holds the receipt data that Simple XML writes out as elements, and the @Order list fixes the
 * output sequence of the named elements. Most monetary amounts and the date-time are plain
 * strings, so any number or date formatting happens before they are set here. The repeated tax and
 * fee groups are ArrayLists whose getters return the stored list itself, or null when none was
 * set, so a caller must set a list before adding entries.
 */
package com.torratix.ecr.cro.fiscalization.model;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "RacunType")
@Order(elements = {
        "Oib",
        "USustPdv",
        "DatVrijeme",
        "OznSlijed",
        "BrRac",
        "Pdv",
        "Pnp",
        "OstaliPor",
        "IznosOslobPdv",
        "IznosMarza",
        "IznosNePodlOpor",
        "Naknade",
        "IznosUkupno",
        "NacinPlac",
        "OibOper",
        "ZastKod",
        "NakDost",
        "ParagonBrRac",
        "SpecNamj",
        "OibPrimateljaRacuna"})
public class ReceiptType {

    // Required, so Simple XML rejects writing or reading a receipt whose Oib is missing.
    @Element(name = "Oib", required = true)
    protected String oib;

    // Optional tip block; when it is left null, no Napojnica element is written.
    @Element(name = "Napojnica", required = false)
    protected TipType tip;

    // A primitive boolean is never null, so this optional element defaults to false rather than
    // being left out. Its accessors use the names isUSustPdv and setUSustPdv.
    @Element(name = "USustPdv", required = false)
    protected boolean isVatPayer;

    // Stored as preformatted text; nothing here parses or checks the date-time.
    @Element(name = "DatVrijeme", required = true)
    protected String dateTime;

    // Holds one of the SequenceMarkType constants, N or P.
    @Element(name = "OznSlijed", required = true)
    protected SequenceMarkType sequenceMark;

    @Element(name = "BrRac", required = true)
    protected ReceiptNumberType receiptNumber;

    // Without inline, each list is written inside a wrapping element named by its name attribute,
    // for example a Pdv element with one child per TaxesType. A null list writes nothing.
    @ElementList(name = "Pdv", required = false)
    protected ArrayList<TaxesType> vats;

    // Uses TaxesType, the same entry type as the Pdv list, under a Pnp wrapper.
    @ElementList(name = "Pnp", required = false)
    protected ArrayList<TaxesType> consumptionTaxes;

    @ElementList(name = "OstaliPor", required = false)
    protected ArrayList<OtherTaxType> otherTaxes;

    // These optional amounts are strings, so a value such as 100.00 is written exactly as given.
    @Element(name = "IznosOslobPdv", required = false)
    protected String freeOfVatAmount;

    @Element(name = "IznosMarza", required = false)
    protected String marginAmount;

    @Element(name = "IznosNePodlOpor", required = false)
    protected String notTaxableAmount;

    @ElementList(name = "Naknade", required = false)
    protected ArrayList<FeeType> fees;

    // Required total, also a string; like the other required elements, it must be non-null before
    // serializing.
    @Element(name = "IznosUkupno", required = true)
    protected String totalAmount;

    @Element(name = "NacinPlac", required = true)
    protected PaymentMethodType paymentMethod;

    @Element(name = "OibOper", required = true)
    protected String operatorOib;

    // Required ZastKod value; nothing here derives or checks it, and it is stored as given.
    @Element(name = "ZastKod", required = true)
    protected String issuerProtectionCode;

    // A primitive boolean like isVatPayer, so it reads false when NakDost is absent and it is
    // always written.
    @Element(name = "NakDost", required = false)
    protected boolean subsequentDelivery;

    @Element(name = "ParagonBrRac", required = false)
    protected String receiptParagonNumber;

    @Element(name = "SpecNamj", required = false)
    protected String specialPurpose;

    // Last element in the @Order list; it is optional, so a null value omits it.
    @Element(name = "OibPrimateljaRacuna", required = false)
    protected String recipientOib;

    public TipType getTip() {
        return tip;
    }

    public void setTip(TipType tip) {
        this.tip = tip;
    }

    public String getOib() {
        return oib;
    }

    public void setOib(String oib) {
        this.oib = oib;
    }

    public boolean isUSustPdv() {
        return isVatPayer;
    }

    public void setUSustPdv(boolean value) {
        this.isVatPayer = value;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String value) {
        this.dateTime = value;
    }

    public SequenceMarkType getSequenceMark() {
        return sequenceMark;
    }

    public void setSequenceMark(SequenceMarkType value) {
        this.sequenceMark = value;
    }

    public ReceiptNumberType getReceiptNumber() {
        return receiptNumber;
    }

    public void setReceiptNumber(ReceiptNumberType value) {
        this.receiptNumber = value;
    }

    // Returns the stored list, not a copy, and null when none was set; the other list getters
    // behave the same way.
    public ArrayList<TaxesType> getVats() {
        return vats;
    }

    public void setVats(ArrayList<TaxesType> value) {
        this.vats = value;
    }

    public ArrayList<TaxesType> getConsumptionTaxes() {
        return consumptionTaxes;
    }

    public void setConsumptionTaxes(ArrayList<TaxesType> value) {
        this.consumptionTaxes = value;
    }

    public ArrayList<OtherTaxType> getOtherTaxes() {
        return otherTaxes;
    }

    public void setOtherTaxes(ArrayList<OtherTaxType> value) {
        this.otherTaxes = value;
    }

    public String getFreeOfVatAmount() {
        return freeOfVatAmount;
    }

    public void setFreeOfVatAmount(String value) {
        this.freeOfVatAmount = value;
    }

    public String getMarginAmount() {
        return marginAmount;
    }

    public void setMarginAmount(String value) {
        this.marginAmount = value;
    }

    public String getNotTaxableAmount() {
        return notTaxableAmount;
    }

    public void setNotTaxableAmount(String value) {
        this.notTaxableAmount = value;
    }

    public ArrayList<FeeType> getFees() {
        return fees;
    }

    public void setFees(ArrayList<FeeType> value) {
        this.fees = value;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String value) {
        this.totalAmount = value;
    }

    public PaymentMethodType getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethodType value) {
        this.paymentMethod = value;
    }

    public String getOperatorOib() {
        return operatorOib;
    }

    public String getRecipientOib() {
        return recipientOib;
    }

    public void setOperatorOib(String value) {
        this.operatorOib = value;
    }

    public void setRecipientOib(String value) {
        this.recipientOib = value;
    }

    public String getIssuerProtectionCode() {
        return issuerProtectionCode;
    }

    public void setIssuerProtectionCode(String value) {
        this.issuerProtectionCode = value;
    }

    public boolean isSubsequentDelivery() {
        return subsequentDelivery;
    }

    public void setSubsequentDelivery(boolean value) {
        this.subsequentDelivery = value;
    }

    public String getReceiptParagonNumber() {
        return receiptParagonNumber;
    }

    public void setReceiptParagonNumber(String value) {
        this.receiptParagonNumber = value;
    }

    public String getSpecialPurpose() {
        return specialPurpose;
    }

    public void setSpecialPurpose(String value) {
        this.specialPurpose = value;
    }
}
