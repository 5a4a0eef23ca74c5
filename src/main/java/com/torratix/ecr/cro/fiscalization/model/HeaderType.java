package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Message header (Zaglavlje): a unique message id and the send time, used by every request and
 * read back from every response.
 */
@Order(elements = {"IdPoruke", "DatumVrijeme"})
@Root(name = "ZaglavljeType", strict = false)
public class HeaderType {

    @Element(name = "IdPoruke", required = true)
    protected String messageId;

    @Element(name = "DatumVrijeme", required = true)
    protected String dateTime;

    public String getMessageId() { return messageId; }
    public void setMessageId(String value) { this.messageId = value; }
    public String getDateTime() { return dateTime; }
    public void setDateTime(String value) { this.dateTime = value; }
}
