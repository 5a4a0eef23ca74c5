/*
 * Adds the Croatian receipt-summary setters that the presenter fills from one closed receipt,
 * alongside the setters of the base summary view.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts.closedReceiptDetail.summary

import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.summary.SummaryOfClosedReceiptView

import java.math.BigDecimal

interface SummaryOfClosedReceiptViewCro: SummaryOfClosedReceiptView {

    fun setTip(tip: String?)
    fun setEuroTotal(total: String)
    /**
     * The presenter calls this instead of setEuroTotal when the receipt was not closed after the
     * start of 2023.
     */
    fun hideEuroLabel()
    fun setEuroExchangeRate(euroExchangeRate: BigDecimal?)
    fun setParagonNumber(paragonNumber: String?)
    fun setIBAN(iban: String)
    fun setReferenceNumber(referenceNumber: String)
    fun setModelReference(modelReference: String)
    fun setTotalVatPaid(vatPaidValue: String?)
    /**
     * Receives the summed rates of VAT entries whose label contains "PNP", or a dash when that sum
     * is not positive.
     */
    fun setConsumptionPaid(vatPaidValue: String?)

}
