/*
 * Defines the contract the closed-receipt summary presenter drives. The presenter reads the price
 * formatter, model, string resources and the foreign-currency setting from the view, then writes
 * display text through the set methods. Visibility setters take Android View visibility constants,
 * such as the View.GONE the presenter passes.
 */
package com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.summary

import com.torratix.ecr.BaseView
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecrmodel.Model
import java.util.Date

interface SummaryOfClosedReceiptView : BaseView<SummaryOfClosedReceiptPresenter> {
    val viewPriceFormatter: PriceFormatter
    val model: Model

    fun setMerStatusAndId(merStatus: String?, merElectronicId: String?)

    fun setDateAndTime(receiptClosedDate: Date?)
    fun setUser(name: String?)
    fun setPaymentMethod(paymentMethodValue: String?)
    fun setPaymentAmount(paymentAmountValue: String?)
    fun setSum(sumValue: String?)
    fun setVatPaid(vatPaidValue: String?)
    fun setCurrencyTotal(currencyTotalValue: String?)
    fun setExchangeRateAmount(exchangeRateAmountValue: String?)
    fun setFiscalized(fiscalizedValue: String?)
    fun setFik(fikValue: String?)
    fun setBkp(bkpValue: String?)
    fun setPkp(pkpValue: String?)
    fun setTakeaway(isTakeaway: String?)
    fun setPartner(partnerName: String?)

    fun setCurrencyLabelVisibility(visibility: Int)
    fun setCurrencyTotalVisibility(visibility: Int)
    fun setExchangeRateLabelVisibility(visibility: Int)
    fun setExchangeRateAmountVisibility(visibility: Int)

    fun showConnectedReceipts()

    /**
     * May return null. The presenter passes the result straight into setters, so those setters
     * must accept null.
     */
    fun getStringFromResources(resourceId: Int): String?
    fun useForeignCurrencies(): Boolean?
}
