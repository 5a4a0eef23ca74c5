/*
 * Builds the RacunZahtjev root element in the f73 namespace from a Zaglavlje header, a Racun
 * receipt, an optional Signature and an Id attribute. Without a @Default annotation, only the
 * annotated fields are mapped, and @Order places Zaglavlje before Racun. The caller sets the
 * header and the receipt, and optionally a signature, before serializing.
 */
package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Namespace(reference = "http://www.apis-it.hr/fin/2012/types/f73")
@Order(elements = {"Zaglavlje", "Racun"})
@Root(name = "RacunZahtjev")
public class ReceiptRequest {

    // Zaglavlje and Racun keep Simple's default required = true, so both must be non-null before
    // writing or serialization throws.
    @Element(name = "Zaglavlje")
    protected HeaderType header;
    @Element(name = "Racun")
    protected ReceiptType receipt;
    // Optional; while the field is null, no Signature element is written.
    @Element(name = "Signature", required = false)
    protected SignatureType signature;
    // Defaults to the root element's own name, so a request built without setId still writes
    // Id="RacunZahtjev"; setting null drops the optional attribute.
    @Attribute(name = "Id", required = false)
    protected String id = "RacunZahtjev";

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
