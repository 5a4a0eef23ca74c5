/*
 * Wraps the OstaliPoreziType element, whose Porez child holds a list of OtherTaxType entries.
 */
package com.torratix.ecr.cro.fiscalization.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Default(DefaultType.FIELD)
@Root(name = "OstaliPoreziType")
public class OtherTaxesType {

    @ElementList(name = "Porez", required = false)
    protected List<OtherTaxType> taxes;

    /**
     * Creates the list on first call, so callers can add to the returned live list without a null
     * check; each later call returns that same instance.
     */
    public List<OtherTaxType> getTaxes() {
        if (taxes == null) taxes = new ArrayList<>();
        return this.taxes;
    }
}
