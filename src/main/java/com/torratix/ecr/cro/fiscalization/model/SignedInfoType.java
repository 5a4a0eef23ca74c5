/*
 * Models a signed-info block for Simple XML: required canonicalization and signature method
 * elements, Reference entries and an optional Id attribute. The reference list has no setter, so
 * callers add entries through the list that getReference creates on first use.
 */
package com.torratix.ecr.cro.fiscalization.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Default(DefaultType.FIELD)
@Root(name = "SignedInfoType")
public class SignedInfoType {
    @Element(name = "CanonicalizationMethod", required = true)
    protected CanonicalizationMethodType canonicalizationMethod;

    @Element(name = "SignatureMethod", required = true)
    protected SignatureMethodType signatureMethod;

    /**
     * inline = true writes each ReferenceType as a sibling Reference element with no wrapping list
     * element.
     */
    @ElementList(entry = "Reference", inline = true, required = true)
    protected List<ReferenceType> reference;

    @Attribute(name = "Id", required = false)
    protected String id;

    public CanonicalizationMethodType getCanonicalizationMethod() {
        return canonicalizationMethod;
    }

    public void setCanonicalizationMethod(CanonicalizationMethodType value) {
        this.canonicalizationMethod = value;
    }

    public SignatureMethodType getSignatureMethod() {
        return signatureMethod;
    }

    public void setSignatureMethod(SignatureMethodType value) {
        this.signatureMethod = value;
    }

    /**
     * Creates an empty ArrayList on first call so the result is never null, and returns the live
     * list so additions are serialized.
     */
    public List<ReferenceType> getReference() {
        if (reference == null) {
            reference = new ArrayList<ReferenceType>();
        }
        return this.reference;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }
}
