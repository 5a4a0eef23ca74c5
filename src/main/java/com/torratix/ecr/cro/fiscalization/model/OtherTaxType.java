package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * One entry of the other taxes list: a named tax with its rate, base and amount as preformatted
 * strings.
 */
@Order(elements = {"Naziv", "Stopa", "Osnovica", "Iznos"})
@Root(name = "Porez")
public class OtherTaxType {

    @Element(name = "Naziv", required = true)
    protected String name;

    @Element(name = "Stopa", required = true)
    protected String rate;

    @Element(name = "Osnovica", required = true)
    protected String base;

    @Element(name = "Iznos", required = true)
    protected String amount;

    public String getName() { return name; }
    public void setName(String value) { this.name = value; }
    public String getRate() { return rate; }
    public void setRate(String value) { this.rate = value; }
    public String getBase() { return base; }
    public void setBase(String value) { this.base = value; }
    public String getAmount() { return amount; }
    public void setAmount(String value) { this.amount = value; }
}
