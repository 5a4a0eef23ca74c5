package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * One fee (Naknada) of a receipt: its name and amount, the amount as a preformatted string.
 */
@Order(elements = {"NazivN", "IznosN"})
@Root(name = "Naknada")
public class FeeType {

    @Element(name = "NazivN", required = true)
    protected String feeName;

    @Element(name = "IznosN", required = true)
    protected String feeAmount;

    public String getFeeName() { return feeName; }
    public void setFeeName(String value) { this.feeName = value; }
    public String getFeeAmount() { return feeAmount; }
    public void setFeeAmount(String value) { this.feeAmount = value; }

    @Override
    public String toString() { return "FeeType(" + feeName + ", " + feeAmount + ")"; }
}
