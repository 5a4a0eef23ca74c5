/*
 * Wraps a ReceiptLineEntity with a chosen quantity and amount discount, so that part of a line can
 * be selected. It prices that part from the entity's gross unit price and fee. By default the
 * selection is the whole line: its quantity, or 1 when that is null, and the negated gross amount
 * of its amount discount. Each getter returns zero when the line quantity is exactly zero.
 */
package com.torratix.ecr.screenCashRegister.model

import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * An extension of an existing [ReceiptLineEntity] to support partial selection.
 */
class ReceiptLineSelection(
    val receiptLine: ReceiptLineEntity,
    var selectedQuantity: BigDecimal = receiptLine.quantity ?: BigDecimal.ONE,
    var selectedAmountDiscount: BigDecimal =
        receiptLine.journalEntryAmountDiscount?.grossAmount?.negate() ?: BigDecimal.ZERO,
) : Serializable {

    // Gross values used instead of net values
    val receiptLineSelectionPrice: BigDecimal
        get() {
            // A null quantity fails this equality check, so only an explicit zero short-circuits.
            if (receiptLine.quantity?.compareTo(BigDecimal.ZERO) == 0) {
                return BigDecimal.ZERO
            } else {
                val grossUnitPrice = receiptLine.grossUnitPrice ?: return BigDecimal.ZERO
                val journalEntryFee = receiptLine.journalEntryItem?.fee ?: BigDecimal.ZERO
                // Computes (unit price + fee) × selected quantity − selected discount + unit price
                // × selected quantity × percentage. The fee is left out of the percentage term.
                // For example, 10, 1, 2, 3 and 0.1 give 22 − 3 + 2 = 21.
                return (((grossUnitPrice.add(journalEntryFee)).multiply(selectedQuantity))
                    .add(selectedAmountDiscount.negate())).add(
                        receiptLine.journalEntryPercentDiscount?.percentage?.let { percentage ->
                            receiptLine.grossUnitPrice?.multiply(selectedQuantity)?.multiply(percentage)
                        } ?: BigDecimal.ZERO)
            }
        }

    val receiptLineSelectionGrossPrice: BigDecimal
        get() {
            if (receiptLine.quantity?.compareTo(BigDecimal.ZERO) == 0) {
                return BigDecimal.ZERO
            } else {
                val grossUnitPrice = receiptLine.grossUnitPrice ?: return BigDecimal.ZERO
                val journalEntryFee = receiptLine.journalEntryItem?.fee ?: BigDecimal.ZERO
                // Returns the gross amount before any discount.
                return ((grossUnitPrice.add(journalEntryFee)).multiply(selectedQuantity))
            }
        }

    val receiptLineSelectionGrossAmountDiscount: BigDecimal
        get() {
            if (receiptLine.quantity?.compareTo(BigDecimal.ZERO) == 0) {
                return BigDecimal.ZERO
            } else {
                // Divides the discount into a per-unit share, keeping the dividend's scale: −5.00
                // / 3 gives −1.67. This per-unit rounding happens before scaling to the selected
                // quantity, so 2 units yield −3.34.
                val journalEntryAmountDiscount =
                    receiptLine.journalEntryAmountDiscount?.grossAmount?.divide(receiptLine.quantity ?: BigDecimal.ONE, RoundingMode.HALF_UP)
                return ((journalEntryAmountDiscount?.multiply(selectedQuantity)) ?: return BigDecimal.ZERO).setScale(
                    2, RoundingMode.HALF_UP)
            }
        }
}
