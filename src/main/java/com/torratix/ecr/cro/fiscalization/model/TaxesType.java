/*
 * Maps one tax entry for Simple XML output, with @Order fixing the element sequence Stopa,
 * Osnovica, Iznos and all three elements marked required.
 */
package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * One tax group (Porez) of the VAT or consumption tax list: rate, base and tax amount, each as a
 * preformatted string.
 */
@Order(elements = {"Stopa", "Osnovica", "Iznos"})
@Root(name = "Porez")
public class TaxesType {

    // Held as text, so no rounding or number formatting happens here; the string set by the caller
    // is written as given.
    @Element(name = "Stopa", required = true)
    protected String rate;

    @Element(name = "Osnovica", required = true)
    protected String base;

    @Element(name = "Iznos", required = true)
    protected String amount;

    public String getRate() { return rate; }
    public void setRate(String value) { this.rate = value; }
    public String getBase() { return base; }
    public void setBase(String value) { this.base = value; }
    public String getAmount() { return amount; }
    public void setAmount(String value) { this.amount = value; }
}
