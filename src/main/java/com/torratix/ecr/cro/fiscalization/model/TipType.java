/*
 * Holds a tip's amount and payment method as two required strings written in that order; both must
 * be set before serializing, and neither is parsed or checked here.
 */
package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "TipType")
@Default(DefaultType.FIELD)
@Order(elements = {"iznosNapojnice","nacinPlacanjaNapojnice"})
public class TipType {
    // Unlike most element names in these models, these two start in lowercase, and the @Order
    // entries must match them exactly.
    @Element(name = "iznosNapojnice", required = true)
    protected String tipAmount;

    @Element(name = "nacinPlacanjaNapojnice", required = true)
    protected String tipPaymentMethodType;

    public String getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(String tipAmount) {
        this.tipAmount = tipAmount;
    }

    public String getTipPaymentMethodType() {
        return tipPaymentMethodType;
    }

    public void setTipPaymentMethodType(String tipPaymentMethodType) {
        this.tipPaymentMethodType = tipPaymentMethodType;
    }
}
