/*
 * Reads one GreskaType entry from the f73 namespace under the tns prefix, exposing an error code
 * and an error message. With strict = false, the read tolerates extra child elements that are not
 * mapped here. ErrorsType gathers these entries from a Greske block.
 */
package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Default(DefaultType.FIELD)
@Namespace(reference = "http://www.apis-it.hr/fin/2012/types/f73", prefix = "tns")
@Root(name = "GreskaType", strict = false)
public class ErrorType {

    /**
     * Both values are optional, so when a Greska entry lacks SifraGreske or PorukaGreske, the
     * matching getter returns null.
     */
    @Element(name = "SifraGreske", required = false)
    @Namespace(prefix = "tns", reference = "http://www.apis-it.hr/fin/2012/types/f73")
    @Text
    protected String errorCode;
    @Element(name = "PorukaGreske", required = false)
    @Namespace(prefix = "tns", reference = "http://www.apis-it.hr/fin/2012/types/f73")
    @Text
    protected String errorMessage;

    public String getErrorCode() { return errorCode; }
    public void setErrorCode(String value) { this.errorCode = value; }

    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String value) { this.errorMessage = value; }
}
