/*
 * Maps the RacunOdgovor reply element into an object through Simple XML annotations. It holds a
 * required Zaglavlje header, an optional Jir string, an optional Greske error block and an
 * optional Id attribute, all bound under the tns prefix. Because strict is false, elements in the
 * reply that have no matching field are skipped instead of failing the read.
 */
package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "RacunOdgovor", strict = false)
@Namespace(prefix = "tns", reference = "http://www.apis-it.hr/fin/2012/types/f73")
@Default(DefaultType.FIELD)
public class ReceiptResponse {
    @Element(name = "Zaglavlje", required = true)
    @Namespace(prefix = "tns", reference = "http://www.apis-it.hr/fin/2012/types/f73")
    protected HeaderType header;

    /**
     * Optional like Greske, so this is null after reading a reply that has no Jir element.
     */
    @Element(name = "Jir", required = false)
    @Namespace(prefix = "tns", reference = "http://www.apis-it.hr/fin/2012/types/f73")
    protected String jir;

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

    public String getJir() {
        return jir;
    }

    public void setJir(String jir) {
        this.jir = jir;
    }

    public ErrorsType getErrors() {
        return errors;
    }

    public void setErrors(ErrorsType errors) {
        this.errors = errors;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
