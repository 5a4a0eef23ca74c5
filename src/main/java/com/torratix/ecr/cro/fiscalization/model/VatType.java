/*
 * Wraps a list of TaxesType entries in a Porez element; getTaxes creates the list on first call,
 * so it never returns null and any additions are serialized.
 */
package com.torratix.ecr.cro.fiscalization.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "PdvType")
@Default(DefaultType.FIELD)
public class VatType {

    @ElementList(name = "Porez", required = false)
    protected List<TaxesType> taxes;


    public List<TaxesType> getTaxes() {
        if (taxes == null) {
            taxes = new ArrayList<TaxesType>();
        }
        return this.taxes;
    }

}
