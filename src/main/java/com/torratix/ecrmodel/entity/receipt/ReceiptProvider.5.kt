package com.torratix.ecrmodel.entity.receipt

import android.util.Log
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.entity.eventLog.EventLogAdapter
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.PaymentRoundingJournalEntryEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.torratix.ecrmodel.paymentMethods.PaymentType
import java.math.BigDecimal
import java.math.RoundingMode

class ReceiptProvider(
    model: Model
) : Provider(model) {

    private fun addPaymentSynchronously(
        receiptId: EntityId,
        amount: BigDecimal,
        paymentMethod: PaymentMethod,
        currencyOfPayment: String?,
        amountInCurrency: BigDecimal?,
        splittedPaymentRounding: BigDecimal?,
        isSplitAmount: Boolean,
        totalMoneyReceived: BigDecimal?,
        totalMoneyReceivedChange: BigDecimal?,
        isSplitAmountFinalizingAdvance: Boolean?,
        externalCardPayment: Boolean?,
        ipsPayment: Boolean?,
        completion: (EntityId?, Error?) -> Unit
    ) {
        val receipt = get(receiptId)
            ?: return completion.invoke(null, Error(model.applicationContext.getString(R.string.error_receipt_no_such_receipt)))

        val paymentType = model.paymentTypeManager.paymentTypes[paymentMethod.type] as? PaymentType
            ?: return completion.invoke(null, Error(model.applicationContext.getString(R.string.unknown_payment_type)))

        val account = PaymentJournalEntryEntity.getAccountFromPaymentTypeId(paymentType.id)

        val totalDue = receipt.total
        val totalPaid = receipt.paid ?: BigDecimal.ZERO

        val zeroDec = BigDecimal.ZERO

        // The rate being settled. A split payment with rounding excludes that rounding, a plain
        // split uses the amount as given, and otherwise the whole outstanding balance is settled.
        // For a total of 20.00 with 5.00 paid, the rate is 15.00.
        val currentRate = if (splittedPaymentRounding != null) {
            amount.subtract(splittedPaymentRounding)
        } else if (isSplitAmount) {
            amount
        } else {
            totalDue.subtract(totalPaid)
        }

        val baseCurrency = model.configService.getConfig().currency.baseCurrencyCode
        if (baseCurrency.isNullOrBlank()) {
            return completion.invoke(null, Error(model.applicationContext.getString(R.string.error_base_currency_code_unavailable)))
        }

        // Some payment types adjust the charged price, such as cash rounding. diffPrice holds that
        // adjustment relative to the rate, for example a price of 15.05 on a rate of 15.03 gives
        // 0.02.
        val paymentPrice = paymentType.getPaymentPrice(currentRate)
        val diffPrice = paymentPrice.subtract(currentRate)

        val paymentTypeId = paymentType.id
        val paymentRounding = paymentPrice.subtract(amount)

        // Rejects the payment when the rounding has the opposite sign to the receipt total,
        // meaning the payment exceeds what the payment type would charge. For a total of 10.00, a
        // price of 9.95 against an amount of 10.00 gives a rounding of -0.05, whose sign is -1, so
        // it fails. A zero total skips this check.
        if (receipt.total.compareTo(BigDecimal.ZERO) != 0 &&
                paymentRounding.compareTo(BigDecimal.ZERO) == -1 * receipt.total.signum()) {
            return completion.invoke(null, Error(model.applicationContext.getString(R.string.error_receipt_payment_too_large)))
        }

        // A separate rounding entry is booked only when the amount matches the adjusted price
        // exactly but the price differs from the rate. Its rate is the adjustment, so the ledger
        // balances.
        val paymentRoundingEntity = if (paymentRounding.compareTo(BigDecimal.ZERO) == 0 &&
                diffPrice.compareTo(BigDecimal.ZERO) != 0) {
            PaymentRoundingJournalEntryEntity().apply {
                this._id = EntityId()
                this.receiptId = receiptId
                this.paymentTypeId = paymentTypeId
                this.paymentMethodId = paymentMethod.id
                this.description = "Rounding of " + paymentMethod.name
                this.quantity = BigDecimal.ONE
                this.rate = diffPrice
                this.baseCurrency = baseCurrency
            }
        } else {
            null
        }

        val paymentEntityId = EntityId()
        // Uses the base amount when paying in the base currency, and otherwise the caller's amount
        // in the foreign currency, which may be null.
        val normalizedAmountPaidInChosenCurrency = if (currencyOfPayment == baseCurrency) amount else amountInCurrency
        // Both sides are rounded to 2 places half up before comparing, so sub-cent differences in
        // line totals don't block payment. Any larger mismatch between the stored receipt total
        // and its journals stops the payment before anything is charged.
        val journalTotal = checkJournalTotal(receiptId).setScale(2, RoundingMode.HALF_UP)
        val receiptTotal = receipt.total.setScale(2, RoundingMode.HALF_UP)
        Log.d("ReceiptProvider", "journals total ============ $journalTotal")
        Log.d("ReceiptProvider", "receipt total ============= $receiptTotal")
        if (receiptTotal.compareTo(journalTotal) != 0) {
            return completion.invoke(null, Error(model.applicationContext.getString(R.string.error_receipt_payment_diff_from_journals)))
        }

        val paymentEntity = PaymentJournalEntryEntity().apply {
            this._id = paymentEntityId
            this.receiptId = receiptId
            this.description = paymentMethod.type
            this.paymentMethod = paymentMethod.name
            this.paymentMethodId = paymentMethod.id
            this.quantity = BigDecimal.ONE
            this.rate = amount
            this.account = account
            this.baseCurrency = baseCurrency
            this.currencyUsedCode = currencyOfPayment
            this.paidInChosenCurrency = normalizedAmountPaidInChosenCurrency
            this.totalMoneyReceived = totalMoneyReceived
            this.totalMoneyReceivedChange = totalMoneyReceivedChange
            this.splitAmountAdvanceFinalization = isSplitAmountFinalizingAdvance
            this.externalCardPosPayment = externalCardPayment
            this.ipsPayment = ipsPayment
            this.userName = model.userService.getCurrentUser()?.name
            // The shift is attached only when shifts are sorted by index, otherwise it stays
            // unset.
            if (model.sortShiftByIndex) {
                this.shiftId = EventLogAdapter(model).findCurrentShift()?._id
            }
        }

        // The payment type is charged first. Journal entries are written only when it reports no
        // error, so a failed charge leaves the ledger untouched.
        paymentType.pay(receipt, amount, currencyOfPayment) { error ->
            if (error != null) {
                completion.invoke(null, error)
            } else {
                // Store the payment and its optional rounding, then refresh the receipt totals
                model.ledgerSyncService.withTransaction { ledger ->
                    ledger.insert(paymentEntity)
                    paymentRoundingEntity?.let { ledger.insert(it) }
                }
                // Recomputed after the insert so that the receipt's paid and rounding totals
                // include the new entries.
                recompute(receiptId)
                completion.invoke(paymentEntityId, null)
            }
        }
    }

    /**
     * Rebuilds the expected receipt total from the line journals as item plus discounts plus VAT
     * plus line roundings, with fees counted per quantity. Discount totals are added as stored, so
     * their sign comes from the entries.
     */
    private fun checkJournalTotal(receiptId: EntityId): BigDecimal {
        var totalDueRate = BigDecimal.ZERO
        // Null until some line has a VAT entry, then treated as zero when summed.
        var totalDueVat: BigDecimal? = null
        var totalDiscounts = BigDecimal.ZERO
        var totalRoundings = BigDecimal.ZERO

        for (receiptLine in model.receiptLineProvider.find(receiptId)) {
            receiptLine.journalEntryItem?.let {
                totalDueRate = totalDueRate.add(it.total)
            }
            receiptLine.journalEntryVats?.forEach {
                totalDueVat = (totalDueVat ?: BigDecimal.ZERO).add(it.total)
            }
            receiptLine.journalEntryAmountDiscount?.let {
                totalDiscounts = totalDiscounts.add(it.total)
            }
            receiptLine.journalEntryPercentDiscount?.let {
                totalDiscounts = totalDiscounts.add(it.total)
            }
            receiptLine.journalEntryRounding?.let {
                totalRoundings = totalRoundings.add(it.total)
            }
            if (receiptLine.journalEntryItem?.feeId != null) {
                receiptLine.journalEntryItem?.fee?.let {
                    // A missing quantity counts as 1.
                    it.multiply(receiptLine.quantity ?: BigDecimal.ONE)?.let { feeAmount ->
                        totalDueRate = totalDueRate.add(feeAmount)
                    }
                }
            }
        }

        val totalDueVatSum = totalDueVat ?: BigDecimal.ZERO
        val totalVatAndRate = totalDueRate.add(totalDiscounts).add(totalDueVatSum).add(totalRoundings)

        return totalVatAndRate
    }

    /**
     * Recalculates every receipt total from the lines, payments and payment roundings, and writes
     * them in one transaction. A null VAT total is passed through when no line has VAT.
     */
    fun recompute(
        receiptId: EntityId,
        originalReceipt: ReceiptEntity? = null,
    ) {

        // Collect

        var totalDueRate = BigDecimal.ZERO
        var totalDueVat: BigDecimal? = null
        var totalDiscounts = BigDecimal.ZERO
        var totalPaid = BigDecimal.ZERO
        var totalRoundings = BigDecimal.ZERO
        var totalReceiptRoundings = BigDecimal.ZERO

        for (receiptLine in model.receiptLineProvider.find(receiptId)) {
            receiptLine.journalEntryItem?.let {
                totalDueRate = totalDueRate.add(it.total)
            }
            receiptLine.journalEntryVats?.forEach {
                totalDueVat = (totalDueVat ?: BigDecimal.ZERO).add(it.total)
            }
            receiptLine.journalEntryAmountDiscount?.let {
                totalDiscounts = totalDiscounts.add(it.total)
            }
            receiptLine.journalEntryPercentDiscount?.let {
                totalDiscounts = totalDiscounts.add(it.total)
            }
            receiptLine.journalEntryRounding?.let {
                totalRoundings = totalRoundings.add(it.total)
            }

            // Fees are added to the item total only when they aren't handled as products.
            // Otherwise they are assumed to be already counted as lines.
            if (!model.useFeesAsProducts.get()) {
                // HRK conversion runs only when an original receipt is given and the check passes.
                // It writes to the line in its own transaction before the totals are written.
                if (originalReceipt != null && checkClosedBefore2023InHrk(originalReceipt)) {
                    convertValuesPaidInHrk(receiptLine)
                }
                if (receiptLine.journalEntryItem?.feeId != null) {
                    receiptLine.journalEntryItem?.fee?.let {
                        totalDueRate = totalDueRate.add(it.multiply(receiptLine.quantity ?: BigDecimal.ONE))
                    }
                }
            }
        }

        for (payment in getPayments(receiptId)) {
            totalPaid = totalPaid.add(payment.total)
        }

        for (rounding in getPaymentRoundings(receiptId)) {
            totalReceiptRoundings = totalReceiptRoundings.add(rounding.total)
        }

        // Update

        model.ledgerSyncService.withTransaction { ledger ->
            ledger.updateReceiptTotals(
                receiptId,
                totalDueRate,
                totalDueVat,
                totalDiscounts,
                totalPaid,
                totalRoundings,
                totalReceiptRoundings
            )
        }
    }

    private fun convertValuesPaidInHrk(receiptLine: ReceiptLineEntity) {
        model.ledgerSyncService.withTransaction { ledger ->
            model.receiptLineProvider.convertValuesPaidInHrk(ledger, receiptLine)
        }
    }

    fun addToReceipt(
        receiptId: EntityId,
        itemTotal: BigDecimal,
        vatTotal: BigDecimal?,
        discountsTotal: BigDecimal,
        roundingsTotal: BigDecimal
    ) {

        // Adds the amounts to the receipt's stored totals and then runs the recompute hook. The
        // totals aren't rebuilt from the lines here.
        model.ledgerSyncService.withTransaction { ledger ->
            ledger.addToReceipt(receiptId, itemTotal, vatTotal, discountsTotal, roundingsTotal)
        }

        runOnRecompute()
    }

    fun addDiscountToReceipt(
        receiptId: EntityId,
        discountPercentage: BigDecimal?,
        discountAmount: BigDecimal?,
        hasManualGlobalDiscount: Boolean?,
    ) {
        model.ledgerSyncService.withTransaction { ledger ->
            ledger.addDiscountToReceipt(
                receiptId,
                discountPercentage,
                discountAmount,
                hasManualGlobalDiscount
            )
        }
    }

}
