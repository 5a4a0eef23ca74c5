package com.torratix.ecr.cro.screenStatistics.closedReceipts.closedReceiptDetail.summary

import android.view.View
import com.torratix.ecr.R
import com.torratix.ecr.cro.Const
import com.torratix.ecr.cro.CroApplication
import com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels.Currency
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.summary.SummaryOfClosedReceiptPresenterImpl
import com.torratix.ecrmodel.entity.journalentry.JournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.TipJournalEntryEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class SummaryOfClosedReceiptPresenterCroImpl(val view: SummaryOfClosedReceiptViewCro)
    : SummaryOfClosedReceiptPresenterImpl(view) {

    private var date: Date? = null
    private val yearFilter2023 = 2023

    override fun loadData(receipt: ReceiptEntity?) {

        showDateAndTime(receipt?.closedAt)
        // Set after showDateAndTime but before the amount formatters, which read this field to
        // pick the currency by date.
        date = receipt?.closedAt
        showUserName(receipt?.name)
        showPaymentMethods(receipt)
        showTotalAmount(receipt?.total)

        // Get the current calendar
        val calendar = Calendar.getInstance()

        // Midnight on 1 January 2023 in the device time zone; milliseconds are left from the
        // current time, so the cut-off can shift by under a second.
        calendar.set(yearFilter2023, Calendar.JANUARY, 1, 0, 0, 0)

        // Euro amount is shown only for receipts closed after the start of 2023
        if (receipt?.closedAt?.after(calendar.time) == true) {
            showEuro(receipt?.total)
        } else {
            view.hideEuroLabel()
        }

        showForeignCurrency(
            currencyAmount = receipt?.paidInForeignCurrency,
            exchangeRate = receipt?.exchangeRate,
            getCurrencyCode(date)
        )
        showExchangeRate(
            exchangeRate = receipt?.exchangeRate,
            receipt?.paidInForeignCurrency,
            getCurrencyCode(date)
        )
        showConnectedReceipts()
        showFiscalizationData(receipt, receipt?.fisc_meta)
        showTakeawayStatus(receipt?.isTakeaway ?: false)
        showMerStatusAndId(fiscMeta = receipt?.fisc_meta)
        showPartner(receipt?.hasPartner ?: false, receipt?.partnerName)
        // Show paragonNumber
        receipt?.croatiaReceiptEntity?.paragon?.let { showParagon(it) }
        showTaxes(receipt)
        receipt?.croatiaReceiptEntity?.iban?.let { showIBAN(it) }
        receipt?.croatiaReceiptEntity?.modelReferenceNumber?.let { showModelReference(it) }
        receipt?.croatiaReceiptEntity?.receiptReferenceNumber?.let { showReferenceNumber(it) }
    }

    /**
     * Figure out the name of the payment method the customer paid with
     * and the amount that was paid. Each ReceiptEntity can have multiple
     * payments and this method organizes the info under each other
     * in order to preserve the appropriate layout of the elements (payment methods
     * on the left and the amount that was paid next to them on the right)
     */
    override fun showPaymentMethods(receipt: ReceiptEntity?) {
        val receiptId = receipt?._id
        val paymentMethods = if (receipt != null && receiptId != null) {
            view.model.receiptProvider.getUnreturnedPayments(receiptId)
        } else null

        if (!paymentMethods.isNullOrEmpty()) {
            val paymentMethodsBuilder = StringBuilder()
            val totalPaidBuilder = StringBuilder()
            for (payment in paymentMethods) {
                // Each space in a method name becomes a line break, so a two-word method spans two
                // lines in this column.
                paymentMethodsBuilder.append(payment.paymentMethod?.replace(" ", "\n")).append("\n")
                totalPaidBuilder.append(
                    Currency.defaultCurrencyFormattedText(
                        payment.paidInChosenCurrency, view.model, date ?: Date(), date ?: Date(), view.viewPriceFormatter
                    ).toString()
                ).append("\n")
                // Since each payment method takes up two lines (if the payment method is two words)
                // and each paymentAmount takes up one line, this makes add an additional "\n" char
                // in order to align the payment method with the appropriate payment amount
                if (payment.paymentMethod?.contains(" ") == true) {
                    // One extra blank line per space keeps the amount column level with the method
                    // column; it counts only one space, so names of three or more words drift out
                    // of line.
                    totalPaidBuilder.append("\n")
                }
            }
            // Trim drops the trailing break so the last row adds no empty line.
            view.setPaymentMethod(paymentMethodsBuilder.toString().trim())
            view.setPaymentAmount(totalPaidBuilder.toString().trim())
        } else view.setPaymentMethod(view.getStringFromResources(R.string.dash))
    }

    override fun showFiscalizationData(receipt: ReceiptEntity?, fiscalMetadata: Map<String, Any?>?) {
        // Metadata that is not a MutableMap leaves FIK and BKP untouched rather than dashed.
        if (fiscalMetadata is MutableMap<*, *>) {
            view.setFik(fiscalMetadata["fik"] as String? ?: view.getStringFromResources(R.string.dash))
            view.setBkp(fiscalMetadata["issuerProtectionCode"] as String? ?: view.getStringFromResources(R.string.dash))
        }
        if (receipt?.fiscalized == true) view.setFiscalized(view.getStringFromResources(R.string.button_yes))
        else if (receipt?.fiscalized == false) view.setFiscalized(view.getStringFromResources(R.string.button_no))
        else view.setFiscalized(view.getStringFromResources(R.string.dash))

        // All three branches make the same call, so the tip is set whatever the flag holds.
        if (receipt?.tip == true) setTipAmount(receipt)
        else if (receipt?.tip == false) setTipAmount(receipt)
        else setTipAmount(receipt)
    }

    private fun setTipAmount(receipt: ReceiptEntity?) {
        // This sum is never passed on; the text shown comes from getTips, which reads the tips a
        // second time.
        var totalTipAmount = BigDecimal.ZERO
        val receiptId = receipt?._id
        val tips = if (receiptId != null) {
            view.model.receiptProvider.getTipsByReceiptId(receiptId)
        } else null

        if (tips != null) {
            // Loop through the tips and sum up the tipAmount values
            for (tip in tips) {
                if (tip is TipJournalEntryEntity) { // Check if it's a TipJournalEntryEntity
                    val tipAmount = tip.tipAmount ?: BigDecimal.ZERO
                    totalTipAmount = totalTipAmount.add(tipAmount)
                }
            }
        }

        // A null receipt leaves the tip field as it was.
        if (receipt != null) view.setTip(getTips(receipt))
    }

    private fun getTips(receipt: ReceiptEntity): String {
        val receiptId = receipt._id
        val tips: List<JournalEntryEntity?>? = if (receiptId != null) {
            view.model.receiptProvider.getTipsByReceiptId(receiptId)
        } else null
        // Check if tips are available
        return if (!tips.isNullOrEmpty()) {
            // Initialize a StringBuilder to build the output string
            val stringBuilder = StringBuilder()

            // Loop through the tips
            for (tipEntry in tips) {
                // Check if the tipEntry is of type TipJournalEntryEntity
                if (tipEntry is TipJournalEntryEntity) {
                    // Use the TipJournalEntryEntity object for further operations
                    val fiscalizedTip = if (tipEntry.tipFiscalized == true) "\u2713" else "x"
                    val tipAmount = Currency.defaultCurrencyFormattedText(
                        tipEntry.tipAmount, view.model, date ?: Date(), date ?: Date(), view.viewPriceFormatter
                    ).toString()
                    val paymentMethod = tipEntry.tipPaymentMethod

                    // Append the tip details to the StringBuilder
                    stringBuilder.append("$paymentMethod   $tipAmount   $fiscalizedTip\n")
                }
            }
            // Return the built string
            stringBuilder.toString().trim()
        } else {
            // Uses the em dash constant, not the dash resource used for other empty fields.
            DASH
        }
    }

    private fun showParagon(paragon: String) {
        view.setParagonNumber(paragon)
    }

    private fun showIBAN(iban: String) {
        view.setIBAN(iban)
    }

    private fun showReferenceNumber(referenceNumber: String) {
        view.setReferenceNumber(referenceNumber)
    }

    private fun showModelReference(modelReference: String) {
        view.setModelReference(modelReference)
    }

    override fun showTotalAmount(totalAmount: BigDecimal?) {
        view.setSum(
            totalAmount?.let {
                Currency.defaultCurrencyFormattedText(it, view.model, date ?: Date(), date ?: Date(), view.viewPriceFormatter).toString()
            } ?: view.getStringFromResources(R.string.dash)
        )
    }

    override fun showForeignCurrency(currencyAmount: BigDecimal?, exchangeRate: BigDecimal?, currencyUsedCode: String?) {
        if (currencyAmount != null && exchangeRate != null) {
            val amount =
                currencyUsedCode?.let {
                    // A null currency code leaves the amount null, and null is passed to the view.
                    view.viewPriceFormatter.currencyFormattedText(currencyAmount, view.model, it)
                        .toString()
                }
            view.setCurrencyTotal(amount)
        } else if (view.useForeignCurrencies() != true) {
            view.setCurrencyLabelVisibility(View.GONE)
            view.setCurrencyTotalVisibility(View.GONE)
            view.setExchangeRateLabelVisibility(View.GONE)
            view.setExchangeRateAmountVisibility(View.GONE)
            view.setCurrencyTotal(view.getStringFromResources(R.string.dash))
        } else {
            view.setCurrencyTotal(view.getStringFromResources(R.string.dash))
        }
    }

    override fun showExchangeRate(exchangeRate: BigDecimal?, currencyAmount: BigDecimal?, currencyUsedCode: String?) {
        if (currencyAmount != null && exchangeRate != null) {
            val currencyUsed: String? = if (currencyUsedCode != null) {
                // An unknown code gives a null symbol, which prints as "1 null = ...".
                view.model.currenciesManager.getFromCode(currencyUsedCode)?.symbol
            } else null
            view.setExchangeRateAmount(
                "1 $currencyUsed = ${view.viewPriceFormatter.baseCurrencyFormattedText(exchangeRate, view.model)}"
            )
        } else {
            view.setExchangeRateAmount(view.getStringFromResources(R.string.dash))
        }
    }

    /**
     *  Shows the total converted to EURO together with the EURO exchange rate
     */
    private fun showEuro(total: BigDecimal?) {
        if (total != null) {
            val amountEuro = view.model.currenciesManager.calculateAmountInForeignCurrency(
                total,
                Const.Currencies.EURO.code
            )

            // A failed conversion leaves the euro fields unchanged and the label visible.
            if (amountEuro != null) {
                // Written with BigDecimal.toString, so no currency formatting or grouping is
                // applied here.
                view.setEuroTotal(amountEuro.toString())
                view.setEuroExchangeRate(CroApplication.EURO_EXCHANGE_RATE)
            }
        }
    }

    /**
     * Receipts from before 2023 get the HRK code, later ones the euro code; a null date gives
     * year 0 and therefore HRK. Example: closed in 2022 gives HRK, in 2023 gives euro.
     */
    private fun getCurrencyCode(date: Date?): String {
        // The year is formatted in the default locale, so a locale with other digits could make
        // toInt fail.
        val sdf = SimpleDateFormat("yyyy", Locale.getDefault())
        val startYear: String? = if (date != null) sdf.format(date) else null
        val endYear: String? = if (date != null) sdf.format(date) else null

        val year1 = startYear?.toInt() ?: 0
        val year2 = endYear?.toInt() ?: 0

        return if (year1 < yearFilter2023 && year2 < yearFilter2023)
            Const.Currencies.HRK.code
        else
            Const.Currencies.EURO.code
    }

    private fun showTaxes(receipt: ReceiptEntity?) {
        val totalVat = receipt?.vat
        var materialVatAmount = BigDecimal.ZERO
        var consumptionTaxAmount = BigDecimal.ZERO

        if (receipt != null) {
            // Get all ReceiptLines for the given receipt
            receipt._id?.let { receiptId ->
                val receiptLines = view.model.receiptLineProvider.find(receiptId)

                // Iterate through each ReceiptLine to separate VAT components
                for (line in receiptLines) {
                    // Iterate through each VATJournalEntryEntity to separate VAT components
                    line.journalEntryVats?.forEach { journalEntryVat ->
                        val vatEntity = journalEntryVat.getVat(view.model)
                        // Check if consumptionTaxLabel exists to determine consumption tax vs
                        // material VAT
                        if (vatEntity != null) {
                            // Labels containing "PNP" are counted as consumption tax, every other
                            // label as material VAT; entries whose VAT cannot be resolved are
                            // skipped.
                            if (vatEntity.label?.contains(CONSUMPTION_TAX_LABEL_MANDATORY_PART) == true) {
                                // The journal entry's rate field is summed, not a computed tax
                                // amount.
                                consumptionTaxAmount = consumptionTaxAmount.add(journalEntryVat.rate)
                            } else {
                                // Add the rate of the journalEntryVat to the corresponding variable
                                materialVatAmount = materialVatAmount.add(journalEntryVat.rate)
                            }
                        }
                    }
                }
            }
        }

        // Set the UI elements to display these values
        view.setTotalVatPaid(totalVat?.let {
            Currency.defaultCurrencyFormattedText(it, view.model, date ?: Date(), date ?: Date(), view.viewPriceFormatter).toString()
        } ?: view.getStringFromResources(R.string.dash))

        // Zero or negative sums show a dash instead of an amount.
        view.setVatPaid(
            if (materialVatAmount > BigDecimal.ZERO) Currency.defaultCurrencyFormattedText(materialVatAmount, view.model, date ?: Date(), date ?: Date(), view.viewPriceFormatter).toString() else
                view.getStringFromResources(R.string.dash)
        )

        view.setConsumptionPaid(
            if (consumptionTaxAmount > BigDecimal.ZERO) Currency.defaultCurrencyFormattedText(consumptionTaxAmount, view.model, date ?: Date(), date ?: Date(), view.viewPriceFormatter).toString() else
                view.getStringFromResources(R.string.dash)
        )
    }

    companion object {
        const val DASH = "\u2014"
        /**
         * Substring matched against VAT labels in showTaxes.
         */
        const val CONSUMPTION_TAX_LABEL_MANDATORY_PART = "PNP"

    }
}
