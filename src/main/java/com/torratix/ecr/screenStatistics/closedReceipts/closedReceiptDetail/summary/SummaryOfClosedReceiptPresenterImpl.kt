/*
 * Fills a closed-receipt summary screen from one receipt. loadData runs the show steps in a fixed
 * order. Each step turns a receipt field into display text and pushes it to the view, falling back
 * to the dash string resource when the value is missing. The price formatter, the model
 * (currencies and payments) and string resources all come from the view currently held. setView
 * ignores null, so the constructor's view stays in use until a non-null one is given.
 */
package com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.summary

import android.view.View
import com.torratix.ecr.R
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import java.math.BigDecimal
import java.util.Date

open class SummaryOfClosedReceiptPresenterImpl(private var view: SummaryOfClosedReceiptView) : SummaryOfClosedReceiptPresenter {
    override fun setView(view: SummaryOfClosedReceiptView?) {
        if (view != null) {
            this.view = view
        }
    }

    /**
     * Every field is read with a safe call, so a null receipt still fills each row, mostly with
     * dashes. Null takeaway and partner flags count as false.
     */
    override fun loadData(receipt: ReceiptEntity?) {
        showDateAndTime(receipt?.closedAt)
        showUserName(receipt?.name)
        showPaymentMethods(receipt)
        showTotalAmount(receipt?.total)
        showVat(receipt?.vat)
        showForeignCurrency(receipt?.paidInForeignCurrency, receipt?.exchangeRate, receipt?.currencyUsedCode)
        showExchangeRate(receipt?.exchangeRate, receipt?.paidInForeignCurrency, receipt?.currencyUsedCode)
        showConnectedReceipts()
        showFiscalizationData(receipt, receipt?.fisc_meta)
        val isTakeaway = receipt?.isTakeaway ?: false
        showTakeawayStatus(isTakeaway)
        val hasPartner = receipt?.hasPartner ?: false
        showPartner(hasPartner, receipt?.partnerName)
    }

    /**
     * The name shows only when the flag is set and the name is non-empty; for example, hasPartner
     * true with "" shows a dash.
     */
    fun showPartner(hasPartner: Boolean, partnerName: String?) {
        if (hasPartner && partnerName != null && partnerName.isNotEmpty()) {
            view.setPartner(partnerName)
        } else {
            view.setPartner(view.getStringFromResources(R.string.dash))
        }
    }

    fun showTakeawayStatus(isTakeaway: Boolean) {
        view.setTakeaway(if (isTakeaway) {
            view.getStringFromResources(R.string.button_yes)
        } else {
            view.getStringFromResources(R.string.button_no)
        })
    }

    /**
     * Values go through toString, and blank results become null. For example, a merState of "  "
     * reaches the view as null.
     */
    fun showMerStatusAndId(fiscMeta: Map<String, Any?>?) {
        val merStatus = fiscMeta?.get("merState")?.toString()?.takeIf { it.isNotBlank() }
        val merElectronicId = fiscMeta?.get("merElectronicId")?.toString()?.takeIf { it.isNotBlank() }

        view.setMerStatusAndId(merStatus, merElectronicId);

    }

    /**
     * FIK, BKP and PKP are only touched when the map is a MutableMap. A missing key shows a dash,
     * and a present value that is not a String makes the cast throw ClassCastException.
     */
    open fun showFiscalizationData(receipt: ReceiptEntity?, fiscalMetadata: Map<String, Any?>?) {
        if (fiscalMetadata is MutableMap) {
            view.setFik(fiscalMetadata.get("fik") as String? ?: view.getStringFromResources(R.string.dash))
            view.setBkp(fiscalMetadata.get("bkp") as String? ?: view.getStringFromResources(R.string.dash))
            view.setPkp(fiscalMetadata.get("pkp") as String? ?: view.getStringFromResources(R.string.dash))
        }

        // A fiscalized receipt overwrites the PKP set above with a dash, so a metadata PKP stays
        // visible only when fiscalized is false or null. A null flag shows a dash.
        val fiscalized = receipt?.fiscalized
        when {
            fiscalized == true -> {
                view.setFiscalized(view.getStringFromResources(R.string.button_yes))
                view.setPkp(view.getStringFromResources(R.string.dash))
            }
            fiscalized == false -> view.setFiscalized(view.getStringFromResources(R.string.button_no))
            else -> view.setFiscalized(view.getStringFromResources(R.string.dash))
        }
    }

    fun showConnectedReceipts() {
        view.showConnectedReceipts()
    }

    /**
     * Needs both amount and rate. For example, rate 7.5 with a code whose symbol is "€" gives "1 €
     * = " followed by 7.5 in base-currency format.
     */
    open fun showExchangeRate(exchangeRate: BigDecimal?, currencyAmount: BigDecimal?, currencyUsedCode: String?) {
        view.setExchangeRateAmount(if (currencyAmount != null && exchangeRate != null) {
            val code = if (currencyUsedCode != null) {
                view.model.currenciesManager.getFromCode(currencyUsedCode)?.symbol
            } else
                null

            "1 $code = ${view.viewPriceFormatter.baseCurrencyFormattedText(exchangeRate, view.model)}"
        } else view.getStringFromResources(R.string.dash))
    }

    /**
     * With amount and rate present but no currency code, the view receives null rather than a
     * dash.
     */
    open fun showForeignCurrency(currencyAmount: BigDecimal?, exchangeRate: BigDecimal?, currencyUsedCode: String?) {
        view.setCurrencyTotal(if (currencyAmount != null && exchangeRate != null) {
            if (currencyUsedCode != null) {
                view.viewPriceFormatter.currencyFormattedText(currencyAmount, view.model, currencyUsedCode).toString()
            } else {
                null
            }
        } else {
            // The comparison with true treats a null setting as off. All four currency and
            // exchange-rate rows are then hidden, and the dash is still set.
            if (view.useForeignCurrencies() != true) {
                view.setCurrencyLabelVisibility(View.GONE)
                view.setCurrencyTotalVisibility(View.GONE)
                view.setExchangeRateLabelVisibility(View.GONE)
                view.setExchangeRateAmountVisibility(View.GONE)
            }
            view.getStringFromResources(R.string.dash)
        })
    }

    fun showUserName(name: String?) {
        view.setUser(name)
    }
    fun showVat(vat: BigDecimal?) {
        // VAT and the total below use default-currency formatting; null shows a dash.
        view.setVatPaid(vat?.let { view.viewPriceFormatter.defaultCurrencyFormattedText(it, view.model).toString() } ?: view.getStringFromResources(R.string.dash))
    }

    open fun showTotalAmount(totalAmount: BigDecimal?) {
        val strTotal = totalAmount?.let { view.viewPriceFormatter.defaultCurrencyFormattedText(it, view.model).toString() } ?: view.getStringFromResources(R.string.dash)
        view.setSum(strTotal)
    }

    open fun showPaymentMethods(receipt: ReceiptEntity?) {
        // Payments are fetched only when the receipt has an id.
        val allPayments = receipt?._id?.let { view.model.receiptProvider.getUnreturnedPayments(it) }

        if (allPayments != null && allPayments.isNotEmpty()) {
            val strPaymentMethod = StringBuilder()
            val strPaymentAmount = StringBuilder()
            // Methods and amounts go into two parallel texts, one line per payment, so the rows
            // line up. trim drops the trailing newline.
            allPayments.forEach { payment ->
                strPaymentMethod.append(payment.paymentMethod).append("\n")
                strPaymentAmount.append(view.viewPriceFormatter.defaultCurrencyFormattedText(payment.paidInChosenCurrency, view.model)).append("\n")
            }
            view.setPaymentMethod(strPaymentMethod.toString().trim())
            view.setPaymentAmount(strPaymentAmount.toString().trim())
        }
        else {
            // When empty, only the method row gets a dash; the amount row is left as it was.
            view.setPaymentMethod(view.getStringFromResources(R.string.dash))
        }
    }

    fun showDateAndTime(receiptClosedDate: Date?) {
        // The date is passed unformatted; the view decides how to show it.
        view.setDateAndTime(receiptClosedDate)
    }
}
