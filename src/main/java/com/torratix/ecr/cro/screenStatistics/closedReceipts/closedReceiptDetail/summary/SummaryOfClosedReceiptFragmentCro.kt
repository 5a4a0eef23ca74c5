/*
 * Shows the summary of one closed receipt by filling text views from values its presenter
 * supplies. The fragment builds a Cro presenter around itself, inflates the summary layout, and
 * each setter looks up one view by id and writes to it. Every setter calls requireView(), so it
 * must run after onCreateView and before the view is destroyed, or it throws
 * IllegalStateException. The tip row and the euro views can also be hidden.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts.closedReceiptDetail.summary

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.cro.CroApplication
import com.torratix.ecr.cro.R
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.summary.SummaryOfClosedReceiptFragment
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.summary.SummaryOfClosedReceiptPresenter
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal

class SummaryOfClosedReceiptFragmentCro : SummaryOfClosedReceiptFragment(), SummaryOfClosedReceiptViewCro {

    /**
     * The presenter receives this fragment as its view, so its results arrive through the setters
     * below.
     */
    override fun createPresenter(): SummaryOfClosedReceiptPresenter = SummaryOfClosedReceiptPresenterCroImpl(this)

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The view built by the superclass is discarded. The layout comes from the
        // com.torratix.ecr resources, while the lookups below use ids from the cro R class.
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(com.torratix.ecr.R.layout.fragment_summary_of_closed_receipt, container, false)
    }

    override fun setParagonNumber(paragonNumber: String?) {
        requireView().findViewById<MaterialTextView>(R.id.paragonNumberView).text = paragonNumber
    }

    override fun setTotalVatPaid(vatPaidValue: String?) {
        requireView().findViewById<MaterialTextView>(R.id.totalVatPaid).text = vatPaidValue
    }

    override fun setVatPaid(vatPaidValue: String?) {
        requireView().findViewById<MaterialTextView>(R.id.vatPaid).text = vatPaidValue
    }

    override fun setConsumptionPaid(vatPaidValue: String?) {
        requireView().findViewById<MaterialTextView>(R.id.consumptionTaxPaid).text = vatPaidValue
    }

    override fun setEuroTotal(total: String) {
        requireView().findViewById<MaterialTextView>(R.id.euroTotal).text = total
    }

    /**
     * A null rate does nothing, so any earlier text stays in place.
     */
    override fun setEuroExchangeRate(euroExchangeRate: BigDecimal?) {
        if (euroExchangeRate != null) {
            // setScale(5) without a rounding mode pads 7.5345 to "7.53450". It throws
            // ArithmeticException if a nonzero digit past the fifth decimal would be lost.
            val exchangeRate: String = euroExchangeRate.setScale(5).toString()
            requireView().findViewById<MaterialTextView>(R.id.euroExchangeRateAmount).text = exchangeRate
        }
    }

    override fun setIBAN(iban: String) {
        requireView().findViewById<MaterialTextView>(R.id.ibanView).text = iban
    }

    override fun setReferenceNumber(referenceNumber: String) {
        requireView().findViewById<MaterialTextView>(R.id.referenceNumberView).text = referenceNumber
    }

    override fun setModelReference(modelReference: String) {
        requireView().findViewById<MaterialTextView>(R.id.modelReferenceView).text = modelReference
    }

    override fun setTip(tip: String?) {
        // A missing context, or an application that is not CroApplication, counts as false and
        // hides the tip row. In that case the tip text is not written at all.
        if ((context?.applicationContext as? CroApplication)?.shouldShowTipFeature() == true) {
            requireView().findViewById<MaterialTextView>(R.id.tipView)?.visibility = View.VISIBLE
            requireView().findViewById<MaterialTextView>(R.id.tipLabel)?.visibility = View.VISIBLE
            requireView().findViewById<MaterialTextView>(R.id.tipView)?.text = tip
        } else {
            requireView().findViewById<MaterialTextView>(R.id.tipView)?.visibility = View.GONE
            requireView().findViewById<MaterialTextView>(R.id.tipLabel)?.visibility = View.GONE
        }
    }

    /**
     * Hides the euro total, the exchange rate, and their labels together.
     */
    override fun hideEuroLabel() {
        requireView().findViewById<MaterialTextView>(R.id.euroTotal)?.visibility = View.GONE
        requireView().findViewById<MaterialTextView>(R.id.euroLabel)?.visibility = View.GONE
        requireView().findViewById<MaterialTextView>(R.id.euroExchangeRateLabel)?.visibility = View.GONE
        requireView().findViewById<MaterialTextView>(R.id.euroExchangeRateAmount)?.visibility = View.GONE
    }
}
