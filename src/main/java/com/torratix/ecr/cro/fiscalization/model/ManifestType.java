/*
 * Maps a ManifestType element that holds Reference children and an optional Id attribute.
 */
package com.torratix.ecr.cro.fiscalization.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Default(DefaultType.FIELD)
@Root(name = "ManifestType")
public class ManifestType {

    @Element(name = "Reference", required = true)
    protected List<ReferenceType> reference;
    @Attribute(name = "Id", required = false)
    protected String id;

    /**
     * Creates the list on first access and then returns that same live instance, so entries added
     * by the caller are the ones later written.
     */
    public List<ReferenceType> getReference() {
        if (reference == null) reference = new ArrayList<>();
        return this.reference;
    }

    /**
     * Id is optional and stays null unless it is set or read from the element.
     */
    public String getId() { return id; }
    public void setId(String value) { this.id = value; }
}
