/*
 * Collects the Greska entries of a Greske block into a list of ErrorType objects. Because inline =
 * true, the entries sit directly under Greske with no extra wrapper element.
 */
package com.torratix.ecr.cro.fiscalization.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Default(DefaultType.FIELD)
@Root(name = "Greske", strict = false)
public class ErrorsType {

    @ElementList(inline = true, required = false, entry = "Greska")
    @Namespace(reference = "http://www.apis-it.hr/fin/2012/types/f73", prefix = "tns")
    protected List<ErrorType> errors;

    /**
     * Creates an empty list lazily when no Greska entry was read, so callers can iterate without a
     * null check.
     */
    public List<ErrorType> getErrors() {
        if (errors == null) errors = new ArrayList<>();
        return this.errors;
    }
}
