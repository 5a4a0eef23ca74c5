/*
 * Orders receipts by closedAt ascending; compareValues places null closedAt before any non-null
 * value.
 */
package com.torratix.ecr.cro.screenStatistics.closedElectronicReceipts

import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

class ReceiptClosedAtComparator<T> : Comparator<ReceiptEntity> {
    override fun compare(a: ReceiptEntity, b: ReceiptEntity): Int = compareValues(a.closedAt, b.closedAt)
}
