/*
 * Receives the Body element of a fiscalization reply, exposing the parsed RacunOdgovor and
 * NapojnicaOdgovor children. With strict = false, reading still succeeds when the body carries
 * elements that are not mapped here.
 */
package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Default(DefaultType.FIELD)
@Root(name = "Body", strict = false)
public class BodyResponse {

    /**
     * Both answers are optional, so a body holding only a RacunOdgovor leaves tipResponse null,
     * and the reverse; callers must null-check each getter.
     */
    @Element(name = "RacunOdgovor", required = false)
    protected ReceiptResponse receiptResponse;
    @Element(name = "NapojnicaOdgovor", required = false)
    protected TipResponse tipResponse;

    public ReceiptResponse getReceiptResponse() { return receiptResponse; }
    public void setReceiptResponse(ReceiptResponse value) { this.receiptResponse = value; }

    public TipResponse getTipResponse() { return tipResponse; }
    public void setTipResponse(TipResponse value) { this.tipResponse = value; }
}
