/*
 * Maps the NapojnicaOdgovor reply into an object through Simple XML, with the same shape as the
 * receipt reply except that a PorukaOdgovora message takes the place of Jir. The Zaglavlje header
 * is required, so reading fails when it is missing. PorukaOdgovora, Greske and the Id attribute
 * are optional and stay null when absent. strict = false skips reply elements that have no
 * matching field.
 */
package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "NapojnicaOdgovor", strict = false)
@Namespace(prefix = "tns", reference = "http://www.apis-it.hr/fin/2012/types/f73")
@Default(DefaultType.FIELD)
public class TipResponse {

    @Element(name = "Zaglavlje", required = true)
    @Namespace(prefix = "tns", reference = "http://www.apis-it.hr/fin/2012/types/f73")
    protected HeaderType header;

    /**
     * Holds the reply's PorukaOdgovora content as a TipResponseAnswerType; null when the reply has
     * none.
     */
    @Element(name = "PorukaOdgovora", required = false)
    @Namespace(prefix = "tns", reference = "http://www.apis-it.hr/fin/2012/types/f73")
    protected TipResponseAnswerType tipResponseMessage;

    /**
     * Uses the same ErrorsType as the receipt reply does for its Greske element.
     */
    @Element(name = "Greske", required = false)
    @Namespace(prefix = "tns", reference = "http://www.apis-it.hr/fin/2012/types/f73")
    protected ErrorsType errors;

    @Attribute(name = "Id", required = false)
    @Namespace(prefix = "tns", reference = "http://www.apis-it.hr/fin/2012/types/f73")
    protected String id;

    public HeaderType getHeader() {
        return header;
    }

    public void setHeader(HeaderType header) {
        this.header = header;
    }

    public ErrorsType getErrors() {
        return errors;
    }

    public void setErrors(ErrorsType errors) {
        this.errors = errors;
    }

    public TipResponseAnswerType getTipResponseMessage() {
        return tipResponseMessage;
    }

    public void setTipResponseMessage(TipResponseAnswerType tipResponseMessage) {
        this.tipResponseMessage = tipResponseMessage;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
