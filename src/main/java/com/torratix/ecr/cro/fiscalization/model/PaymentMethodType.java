/*
 * Lists the six NacinPlacanjaType codes G, K, C, T, O and V, each written as its constant name.
 */
package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Root;

@Root(name = "NacinPlacanjaType")
public enum PaymentMethodType {

    G, K, C, T, O, V;

    public String value() { return name(); }
}
