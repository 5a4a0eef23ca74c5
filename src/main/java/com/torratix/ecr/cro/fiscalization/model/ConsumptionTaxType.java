/*
 * Wraps the PorezNaPotrosnjuType element, whose Porez child holds a list of TaxesType entries.
 */
package com.torratix.ecr.cro.fiscalization.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Default(DefaultType.FIELD)
@Root(name = "PorezNaPotrosnjuType")
public class ConsumptionTaxType {

    @ElementList(name = "Porez", required = false)
    protected List<TaxesType> taxes;

    /**
     * Creates the list on first call, so callers can add to the returned live list without a null
     * check; each later call returns that same instance.
     */
    public List<TaxesType> getTaxes() {
        if (taxes == null) taxes = new ArrayList<>();
        return this.taxes;
    }
}
