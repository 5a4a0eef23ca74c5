package com.torratix.ecrmodel.reports

import com.torratix.ecrmodel.EntityId
import java.math.BigDecimal

data class ShiftProductReport(
    var productName: String? = null,
    var quantity: BigDecimal? = null,
    var grossProductSum: BigDecimal? = null,
    var productId: EntityId? = null,
    var productGroup: String? = null,
    var grossBaseItemRate: BigDecimal? = null,
    var productCode: String? = null,
) : Comparable<ShiftProductReport> {

    override fun compareTo(other: ShiftProductReport): Int {

        // Product name decides first. A null name sorts before any other, and two null names are
        // equal.
        val rc = compareValues(this.productName, other.productName)
        if (rc != 0) return rc

        // Any difference in quantity, sum or id returns -1 in both directions and skips the group
        // comparison. Only equal values fall through to productGroup.
        if (this.quantity != other.quantity) return -1
        if (this.grossProductSum != other.grossProductSum) return -1
        if (this.productId != other.productId) return -1

        val rc2 = compareValues(this.productGroup, other.productGroup)
        if (rc2 != 0) return rc2

        return 0
    }
}
