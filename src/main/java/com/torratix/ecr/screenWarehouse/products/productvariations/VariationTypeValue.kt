/*
 * Holds one variation type name and one value; compareTo returns 0 when both match and -1
 * otherwise, so it only tests equality.
 */
package com.torratix.ecr.screenWarehouse.products.productvariations

import java.io.Serializable

data class VariationTypeValue(
        var typeName: String,
        var typeValue: String
): Comparable<VariationTypeValue>, Serializable {
    override fun compareTo(other: VariationTypeValue): Int {
        if (this.typeName == other.typeName && this.typeValue == other.typeValue) return 0

        return -1
    }
}
