/*
 * Defines two sequence marks, N and P; value returns the constant's name and fromValue parses it
 * through valueOf.
 */
package com.torratix.ecr.cro.fiscalization.model;

import org.simpleframework.xml.Root;

@Root(name = "OznakaSlijednostiType")
public enum SequenceMarkType {

    N, P;

    public String value() {
        return name();
    }

    public static SequenceMarkType fromValue(String v) {
        return valueOf(v);
    }
}
