/*
 * Sorts receipts by closedAt in ascending order; compareValues places a null value before any
 * non-null one.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts

import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Orders receipts by their closing time.
 */
class ReceiptClosedAtComparator : Comparator<ReceiptEntity> {
    override fun compare(receipt1: ReceiptEntity, receipt2: ReceiptEntity): Int {
        return compareValues(receipt1.closedAt, receipt2.closedAt)
    }
}
