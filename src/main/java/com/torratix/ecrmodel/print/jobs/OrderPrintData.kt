/*
 * Pairs an order receipt with its lines and the configured locale for printing.
 */
package com.torratix.ecrmodel.print.jobs

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import java.util.Locale

class OrderPrintData(
    defaultLocale: Locale,
    val order: ReceiptEntity,
    val receiptLines: List<ReceiptLineEntity>
) : PrintJobData(defaultLocale) {
    companion object {
        fun create(ecrModel: Model, order: ReceiptEntity, receiptLines: List<ReceiptLineEntity>) : OrderPrintData {
            val config = ecrModel.configService.config
            // Unlike the sibling factories, this never returns null: any order and any line list,
            // even an empty one, is wrapped as given.
            return OrderPrintData(config.general.getLocale(), order, receiptLines)
        }
    }
}
