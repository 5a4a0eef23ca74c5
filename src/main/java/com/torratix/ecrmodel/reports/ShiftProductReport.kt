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

        // Then quantity, sum and id decide, in that order; a null sorts first. Only equal values
        // fall through to productGroup.
        val rcQuantity = compareValues(this.quantity, other.quantity)
        if (rcQuantity != 0) return rcQuantity
        val rcSum = compareValues(this.grossProductSum, other.grossProductSum)
        if (rcSum != 0) return rcSum
        val rcId = compareValues(this.productId?.toHexString(), other.productId?.toHexString())
        if (rcId != 0) return rcId

        val rc2 = compareValues(this.productGroup, other.productGroup)
        if (rc2 != 0) return rc2

        return 0
    }
}
