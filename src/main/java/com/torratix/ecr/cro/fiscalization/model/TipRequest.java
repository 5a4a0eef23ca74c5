/*
 * Builds the NapojnicaZahtjev request for Simple XML: a Zaglavlje header followed by a Racun
 * receipt, in the order set by @Order, plus an optional Signature element and an Id attribute.
 */
package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "NapojnicaZahtjev")
@Namespace(reference = "http://www.apis-it.hr/fin/2012/types/f73")
@Order(elements = {"Zaglavlje", "Racun"})
public class TipRequest {

    @Element(name = "Zaglavlje")
    protected HeaderType header;

    @Element(name = "Racun")
    protected ReceiptType receipt;

    // Optional and not in the @Order list; it stays null, and is not written, until setSignature
    // is called.
    @Element(name = "Signature", required = false)
    protected SignatureType signature;

    // Preset to the root element's own name, so the Id attribute is written even if setId is never
    // called.
    @Attribute(name = "Id", required = false)
    protected String id = "NapojnicaZahtjev";


    public HeaderType getHeader() {
        return header;
    }


    public void setHeader(HeaderType value) {
        this.header = value;
    }


    public ReceiptType getReceipt() {
        return receipt;
    }


    public void setReceipt(ReceiptType value) {
        this.receipt = value;
    }


    public SignatureType getSignature() {
        return signature;
    }


    public void setSignature(SignatureType value) {
        this.signature = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }
}
