/*
 * Enumerates the single OznakaZatvaranjaType value Z, converting to and from text by constant
 * name.
 */
package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Root;

@Root(name = "OznakaZatvaranjaType", strict = false)
public enum ClosingMarkType {

    Z;

    public String value() { return name(); }

    /**
     * Throws IllegalArgumentException for any string except "Z", and NullPointerException for
     * null.
     */
    public static ClosingMarkType fromValue(String v) { return valueOf(v); }
}
