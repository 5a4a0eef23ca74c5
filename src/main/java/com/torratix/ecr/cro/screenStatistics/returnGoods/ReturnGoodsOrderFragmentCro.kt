/*
 * Handles the payment step of a goods return: it builds a return order from the quantities and
 * discounts picked in the list, links the stored order to the original receipt, computes the sum
 * and pays it with the default payment method. If the original receipt was closed before 2023 in
 * HRK, the sum and every journal entry of the new return receipt are divided by EURO_EXCHANGE_RATE
 * before paying. completeReturnOfGoods drives the whole flow. createPayment only opens a cash-only
 * payment dialog aimed back at this fragment.
 */
package com.torratix.ecr.cro.screenStatistics.returnGoods

import android.util.Log
import com.torratix.ecr.cro.Const
import com.torratix.ecr.cro.CroApplication.Companion.EURO_EXCHANGE_RATE
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.screenSettings.paymentMethods.PaymentMethodDialogFragmentCro
import com.torratix.ecr.screenStatistics.returnGoods.ReturnGoods
import com.torratix.ecr.screenStatistics.returnGoods.ReturnGoodsOrderFragment
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.AmountDiscountJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.ItemJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.PercentageDiscountJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.RoundingJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.VATJournalEntryAdapter
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Locale

class ReturnGoodsOrderFragmentCro: ReturnGoodsOrderFragment() {

    /**
     * Nothing is shown when fragmentManager is null.
     */
    override fun createPayment() {
        fragmentManager?.let { manager ->
            PaymentMethodDialogFragmentCro().apply {
                // Restricts the dialog to cash payment.
                cashOnly = true
            }.also {
                it.show(manager, "PAYMENT_METHODS_FRAGMENT_CROPAYMENT_METHOD_DIALOG_FRAGMENT_CRO")
                // Marks this fragment as the dialog's target so the dialog can reach it.
                it.setTargetFragment(this, 0)
            }
        }
    }

    override fun completeReturnOfGoods() {
        // Without a currency symbol the flow ends before the button is disabled or anything is
        // written.
        if (baseCurrencySymbol.isNullOrBlank()) {
            Log.e("ReturnGoodsOrderFrag", "Currency symbol was blank")
            return
        }
        // The button stays disabled while the order is created. Only the error branch below
        // enables it again.
        enableCashOrderButton(false)

        // Keys each receipt line to its selected quantity and its negated gross discount, so a
        // discount of 2.00 is sent as -2.00. If a receipt line appears twice, toMap keeps the last
        // pair.
        val entries = returnReceiptLinesAdapter.currentList.map {
            it.receiptLine to Pair(it.selectedQuantity, it.receiptLineSelectionGrossAmountDiscount.negate())
        }.toMap()

        // The callback gets either the new receipt id or an error.
        ecrModel.receiptProvider.createReturnGoodsOrder(entries) { receiptId, ecrError ->

            accessView {
                // The error message is shown when present, and the generic return-failed text is
                // used otherwise.
                if (ecrError != null) {
                    Snack.build(it, (parentFragment as ReturnGoods).dialog?.window)
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setText(ecrError.message ?: getString(R.string.return_of_goods_failed))
                        .show()
                    enableCashOrderButton(true)
                } else {
                    // The later let on receiptIdentifier only checks that this id is non-null.
                    this.receiptIdentifier = receiptId

                    // With no original receipt, nothing further runs and the button stays
                    // disabled.
                    availableGoodsListener?.getOriginalReceipt()?.let { originalReceipt ->
                        receiptIdentifier?.let {
                            setOriginalReceiptData(originalReceipt, receipt) { error ->
                                if (error != null) {
                                    context?.let { ctx ->
                                        Snack.build(ctx, (parentFragment as ReturnGoods).dialog?.window)
                                            .setBackgroundColor(Snack.COLOR_ERROR)
                                            .setText(getString(R.string.return_of_goods_failed))
                                            .show()
                                    }
                                    // On a linking error, no sum is calculated and no payment
                                    // starts.
                                    return@setOriginalReceiptData
                                }
                                // The sum must be computed here, before the HRK branch divides it.
                                calculateSum()
                                prepareUiForPayment()
                                // This runs before pay is called below.
                                registerPaymentReceiver()

                                // paidCashReceipt stays null when receiptId is null, and pay then
                                // receives null.
                                var paidCashReceipt: ReceiptEntity? = null
                                receiptId?.let { id ->
                                    paidCashReceipt = ecrModel.receiptProvider.get(id)
                                }

                                // Original receipt paid in HRK: refund in euros
                                if (checkClosedBefore2023InHrk(originalReceipt)) {
                                    // Dividing keeps the scale of sum with HALF_EVEN rounding, so
                                    // a two-decimal sum stays two-decimal.
                                    sum = sum.divide(EURO_EXCHANGE_RATE, RoundingMode.HALF_EVEN)
                                    convertValuesPaidInHrk(paidCashReceipt)
                                }

                                // With no currency code, no payment is started. The same sum is
                                // passed as both amounts.
                                baseCurrencyCode?.let { currencyCode ->
                                    receiptViewModel?.pay(paidCashReceipt, sum, sum, receiptId, defaultPaymentMethod, currencyCode)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the year of closedAt as a "yyyy" string and converts it with toInt. A receipt closed
     * in 2022 in HRK gives true. One closed in 2023, or with a null closedAt, gives false.
     */
    private fun checkClosedBefore2023InHrk(originalReceipt: ReceiptEntity): Boolean {
        val sdf = SimpleDateFormat("yyyy", Locale.getDefault())
        originalReceipt.closedAt?.let {
            val year = sdf.format(it)

            if (year.toInt() < 2023 && originalReceipt.currencyUsedCode == Const.Currencies.HRK.code) {
                return true
            }
        }
        return false
    }

    /**
     * Converts every receipt line of the new receipt, with one ledger transaction per line.
     * Nothing happens if the receipt or its id is null.
     */
    private fun convertValuesPaidInHrk(receipt: ReceiptEntity?) {
        receipt?.let {
            receipt._id?.let { receiptId ->
                ecrModel.receiptLineProvider.find(receiptId).forEach { receiptLine ->
                    ecrModel.ledgerSyncService.withTransaction { transaction ->

                        val itemId = receiptLine.journalEntryItem?._id ?: EntityId()
                        // Uses the entry's existing id, or a fresh EntityId when the entry is
                        // missing, so the upsert creates the entry in that case.
                        val itemAdapter = ItemJournalEntryAdapter(transaction, itemId)
                        itemAdapter.withUpsertor(transaction, itemId) {
                            // Each amount is divided at its own scale, then setScale(2, HALF_UP)
                            // rounds it to two decimals. A 4-decimal result such as 1.2345 becomes
                            // 1.23. The base rate is only set when present, while setRate below
                            // receives null when rate is missing.
                            receiptLine.journalEntryItem?.baseRate?.divide(EURO_EXCHANGE_RATE,  RoundingMode.HALF_EVEN)?.setScale(2, RoundingMode.HALF_UP)?.run { itemAdapter.setBaseRate(it, this) }
                            itemAdapter.setRate(it, receiptLine.journalEntryItem?.rate?.divide(EURO_EXCHANGE_RATE, RoundingMode.HALF_EVEN)?.setScale(2, RoundingMode.HALF_UP))
                            // The fee rate is only set when a fee exists.
                            receiptLine.journalEntryItem?.fee?.divide(EURO_EXCHANGE_RATE, RoundingMode.HALF_EVEN)?.setScale(2, RoundingMode.HALF_UP)?.let { fee -> itemAdapter.setFeeRate(it, fee) }
                            // Executes the upsert of this entry inside the line's transaction.
                            it.execute()
                        }

                        val itemPercentDiscountId = receiptLine.journalEntryPercentDiscount?._id ?: EntityId()
                        val percentDiscountAdapter = PercentageDiscountJournalEntryAdapter(transaction, itemPercentDiscountId)
                        percentDiscountAdapter.withUpsertor(transaction, itemPercentDiscountId) {
                            // A missing percent discount entry or rate passes null to setRate.
                            percentDiscountAdapter.setRate(it, receiptLine.journalEntryPercentDiscount?.rate?.divide(EURO_EXCHANGE_RATE, RoundingMode.HALF_EVEN)?.setScale(2, RoundingMode.HALF_UP))
                            it.execute()
                        }

                        val itemAmountDiscountId = receiptLine.journalEntryAmountDiscount?._id ?: EntityId()
                        val amountDiscountAdapter = AmountDiscountJournalEntryAdapter(transaction, itemAmountDiscountId)
                        amountDiscountAdapter.withUpsertor(transaction, itemAmountDiscountId) {
                            amountDiscountAdapter.setRate(it, receiptLine.journalEntryAmountDiscount?.rate?.divide(EURO_EXCHANGE_RATE, RoundingMode.HALF_EVEN)?.setScale(2, RoundingMode.HALF_UP))
                            // The gross amount falls back to zero when the amount discount or its
                            // gross amount is missing.
                            amountDiscountAdapter.setAmount(it, receiptLine.journalEntryAmountDiscount?.grossAmount?.divide(EURO_EXCHANGE_RATE, RoundingMode.HALF_EVEN)?.setScale(2, RoundingMode.HALF_UP)
                                    ?: BigDecimal.ZERO)
                            it.execute()
                        }

                        // Each VAT entry gets both its rate and its tax base divided and rounded
                        // to two decimals.
                        receiptLine.journalEntryVats?.forEach { itemVat ->
                            val itemVatId = itemVat._id ?: EntityId()
                            val vatAdapter = VATJournalEntryAdapter(transaction, itemVatId)
                            vatAdapter.withUpsertor(transaction, itemVatId) {
                                vatAdapter.setRate(it, itemVat.rate?.divide(EURO_EXCHANGE_RATE, RoundingMode.HALF_EVEN)?.setScale(2, RoundingMode.HALF_UP))
                                vatAdapter.setTaxBase(it, itemVat.taxBase?.divide(EURO_EXCHANGE_RATE, RoundingMode.HALF_EVEN)?.setScale(2, RoundingMode.HALF_UP))
                                it.execute()
                            }
                        }

                        val roundingId = receiptLine.journalEntryRounding?._id ?: EntityId()
                        val roundingAdapter = RoundingJournalEntryAdapter(transaction, roundingId)
                        roundingAdapter.withUpsertor(transaction, roundingId) {
                            // Unlike the other entries, the rounding rate is not rescaled and
                            // keeps the scale of the original rate.
                            roundingAdapter.setRate(it, receiptLine.journalEntryRounding?.rate?.divide(EURO_EXCHANGE_RATE, RoundingMode.HALF_EVEN))
                            it.execute()
                        }

                    }
                }
            }

        }
    }


}
