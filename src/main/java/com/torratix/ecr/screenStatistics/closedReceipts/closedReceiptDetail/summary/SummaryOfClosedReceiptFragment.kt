/*
 * Shows the summary of a closed receipt and lets the user switch to one of its linked receipts.
 * onCreateView creates a presenter unless setPresenter already supplied one, and onResume asks it
 * to load the current receipt. The setters below write the values they are given into the layout's
 * text views and toggle the visibility of optional rows. The receipt survives recreation through
 * the saved-state bundle, and the parent fragment becomes the change listener when none was set
 * explicitly. showConnectedReceipts builds a LinkedReceipts helper whose callback fills the
 * connected-receipts text and installs a click handler; onDestroy releases the receipt, the
 * listener and that callback.
 */
package com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.summary

import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecrmodel.Model
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.ListPopupWindow
import androidx.core.view.isVisible
import com.torratix.ecr.Application
import com.torratix.ecr.Device
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseFragment
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.LinkedReceipts
import com.torratix.ecr.views.Spinner
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.google.android.material.textview.MaterialTextView
import java.io.Serializable
import java.util.Date

open class SummaryOfClosedReceiptFragment : BaseFragment(), SummaryOfClosedReceiptView {

    /**
     * Set either by setPresenter or by createPresenter in onCreateView, and must be set before
     * onResume, which uses it.
     */
    private lateinit var presenter: SummaryOfClosedReceiptPresenter

    /**
     * The receipt currently shown; openNewReceipt replaces it and onViewStateRestored restores it
     * after recreation.
     */
    var receipt: ReceiptEntity? = null
    private var linkedReceipts: LinkedReceipts? = null
    private var changeReceiptListener: OnReceiptChangedListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The check keeps a presenter injected through setPresenter before the view was created.
        if (!::presenter.isInitialized) presenter = createPresenter()
        return inflater.inflate(R.layout.fragment_summary_of_closed_receipt, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so a receipt switched to through the linked list is shown again
        // on return; a null receipt is passed through unchanged.
        presenter.loadData(receipt)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // putSerializable needs a Serializable, hence the cast; a null receipt stores null. The
        // key must match the one read in onViewStateRestored.
        outState.putSerializable("closedreceiptdetail-receipt-entity", receipt as Serializable?)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Only a non-null saved value replaces the current receipt.
        if (savedInstanceState != null) savedInstanceState.getSerializable("closedreceiptdetail-receipt-entity")?.let { receipt = it as ReceiptEntity }
        // A listener set through setOnReceiptChangedListener is kept; otherwise the parent
        // fragment is used, and a missing parent leaves it null.
        if (changeReceiptListener == null) changeReceiptListener = parentFragment as OnReceiptChangedListener?
    }

    /**
     * Invoked by LinkedReceipts when its list changes. Each linked receipt's string form goes on
     * its own line, so two receipts A and B produce "A\nB\n" before trimming.
     */
    private val onLinkedReceiptsChanged: () -> Unit = {
        val linkedReceiptList = linkedReceipts?.linkedReceiptList
        if (!linkedReceiptList.isNullOrEmpty()) {
            val stringBuilder = StringBuilder()
            linkedReceiptList.forEach { linkedReceipt: ReceiptEntity ->
                stringBuilder.append(linkedReceipt).append("\n")
            }
            // trim drops the newline appended after the last entry.
            requireView().findViewById<MaterialTextView?>(R.id.connectedReceipts)?.text = stringBuilder.trim()
            context?.let {
                // The link colour marks the text as clickable. It is applied only while a context
                // is available.
                requireView().findViewById<MaterialTextView?>(R.id.connectedReceipts)?.setTextColor(it.getColor(R.color.colorLink))
            }
            // The click handler is installed only when at least one linked receipt exists.
            setConnectedReceiptsClickListener()
        } else {
            requireView().findViewById<MaterialTextView?>(R.id.connectedReceipts)?.text = getString(R.string.dash)
        }
    }

    // A single linked receipt opens directly; several are offered in a popup list.
    private fun setConnectedReceiptsClickListener() {
        val connectedReceipts = requireView().findViewById<MaterialTextView>(R.id.connectedReceipts)
        connectedReceipts.setOnClickListener {
            // The list is read at click time, not when the handler was installed. A single receipt
            // opens without a popup.
            if (linkedReceipts?.linkedReceiptList?.size == 1) {
                linkedReceipts?.linkedReceiptList?.first()?.let {
                    openNewReceipt(it)
                }
            }
            else if (linkedReceipts?.linkedReceiptList?.size != null && linkedReceipts?.linkedReceiptList?.size!! > 1)
            {
                val vendorAnchorView: View? = requireView().findViewById<MaterialTextView?>(R.id.connectedReceipts)
                if (vendorAnchorView != null) context?.let {
                    val listPopupWindow = ListPopupWindow(it)
                    listPopupWindow.anchorView = vendorAnchorView
                    // The fixed width of 240 dp is converted to pixels for the current screen.
                    listPopupWindow.setContentWidth(Device.convertDpToPx(POPUP_WIDTH).toInt())
                    listPopupWindow.setAdapter(
                        Spinner.SpinnerAdapter(
                            it,
                            R.layout.holder_spinner_item,
                            linkedReceipts?.linkedReceiptList as ArrayList<ReceiptEntity>
                        )
                    )

                    listPopupWindow.setOnItemClickListener { _, _, position, _ ->
                        val connectedReceiptToOpen = (linkedReceipts?.linkedReceiptList as ArrayList<ReceiptEntity>)[position]
                        openNewReceipt(connectedReceiptToOpen)
                        listPopupWindow.dismiss()
                    }

                    listPopupWindow.show()
                }
            }
        }
    }
    /**
     * The listener is notified first. The new receipt then becomes current, so saved state and the
     * next onResume use it, and the presenter reloads the summary for it.
     */
    private fun openNewReceipt(newReceiptEntity : ReceiptEntity)
    {
        changeReceiptListener?.onReceiptChanged(newReceiptEntity)
        receipt = newReceiptEntity
        presenter.loadData(newReceiptEntity)
    }

    fun setOnReceiptChangedListener(callback: OnReceiptChangedListener) {
        this.changeReceiptListener = callback
    }

    /**
     * Returns null while the fragment is detached.
     */
    override fun getStringFromResources(resourceId: Int) = context?.getString(resourceId)

    override val viewPriceFormatter: PriceFormatter get() = priceFormatter
    override val model: Model get() = ecrModel

    override fun setPartner(partnerName: String?) {
        requireView().findViewById<MaterialTextView>(R.id.client).text = partnerName
    }

    override fun setTakeaway(isTakeaway: String?) {
        requireView().findViewById<MaterialTextView>(R.id.takeaway).text = isTakeaway
    }

    override fun setFik(fikValue: String?) {
        // A blank value or the dash placeholder hides both the label and the value, so no empty
        // FIK row appears.
        if (fikValue.isNullOrBlank() || fikValue == context?.getString(R.string.dash)) {
            requireView().findViewById<MaterialTextView>(R.id.fikLabel).isVisible = false
            requireView().findViewById<MaterialTextView>(R.id.fik).isVisible = false
        } else {
            requireView().findViewById<MaterialTextView>(R.id.fikLabel).isVisible = true
            requireView().findViewById<MaterialTextView>(R.id.fik).isVisible = true
            requireView().findViewById<MaterialTextView>(R.id.fik).text = fikValue
        }
    }

    override fun setBkp(bkpValue: String?) {
        // This follows the same rule as setFik: blank or dash hides the row, and any other value
        // shows it.
        if (bkpValue.isNullOrBlank() || bkpValue == context?.getString(R.string.dash)) {
            requireView().findViewById<MaterialTextView>(R.id.bpkLabel).isVisible = false
            requireView().findViewById<MaterialTextView>(R.id.bkp).isVisible = false
        } else {
            requireView().findViewById<MaterialTextView>(R.id.bpkLabel).isVisible = true
            requireView().findViewById<MaterialTextView>(R.id.bkp).isVisible = true
            requireView().findViewById<MaterialTextView>(R.id.bkp).text = bkpValue
        }
    }

    override fun setPkp(pkpValue: String?) {
        requireView().findViewById<MaterialTextView>(R.id.pkp).text = pkpValue
    }

    override fun setFiscalized(fiscalizedValue: String?) {
        requireView().findViewById<MaterialTextView>(R.id.fiscalized).text = fiscalizedValue
    }

    override fun showConnectedReceipts() {

         // Each call builds a fresh helper from the current receipt and replaces the previous one.
         linkedReceipts = LinkedReceipts(receipt, ecrModel)
         // The callback is attached before initialize, so list changes reported from then on
         // update the connected-receipts text.
         linkedReceipts?.onReceiptListChanged = onLinkedReceiptsChanged
         linkedReceipts?.initialize()
    }

    override fun setExchangeRateAmount(exchangeRateAmountValue: String?) {
        requireView().findViewById<MaterialTextView>(R.id.exchangeRateAmount).text = exchangeRateAmountValue
    }

    override fun setCurrencyTotal(currencyTotalValue: String?) {
        requireView().findViewById<MaterialTextView>(R.id.currencyTotal).text = currencyTotalValue
    }

    /**
     * Null while detached or when the application context is not this app's Application.
     */
    override fun useForeignCurrencies() = (context?.applicationContext as? Application)?.useForeignCurrencies

    override fun setCurrencyLabelVisibility(visibility: Int) {
        requireView().findViewById<MaterialTextView>(R.id.currencyLabel).visibility = visibility
    }

    override fun setCurrencyTotalVisibility(visibility: Int) {
        requireView().findViewById<MaterialTextView>(R.id.currencyTotal).visibility = visibility
    }

    override fun setExchangeRateLabelVisibility(visibility: Int) {
        requireView().findViewById<MaterialTextView>(R.id.exchangeRateLabel).visibility = visibility
    }

    override fun setExchangeRateAmountVisibility(visibility: Int) {
        requireView().findViewById<MaterialTextView>(R.id.exchangeRateAmount).visibility = visibility
    }

    override fun setUser(name: String?) {
        requireView().findViewById<MaterialTextView>(R.id.user).text = name
    }

    override fun setVatPaid(vatPaidValue: String?) {
        requireView().findViewById<MaterialTextView>(R.id.vatPaid).text = vatPaidValue
    }

    override fun setSum(sumValue: String?) {
        requireView().findViewById<MaterialTextView>(R.id.sum).text = sumValue
    }

    override fun setPaymentMethod(paymentMethodValue: String?) {
        requireView().findViewById<MaterialTextView>(R.id.paymentMethod).text = paymentMethodValue
    }

    override fun setPaymentAmount(paymentAmountValue: String?) {
        requireView().findViewById<MaterialTextView>(R.id.paymentAmount).text = paymentAmountValue
    }

    override fun setDateAndTime(receiptClosedDate: Date?) {
        context?.let {
            // Runs only while a context is available; a null date shows the dash string instead of
            // a formatted date and time.
            requireView().findViewById<MaterialTextView>(R.id.dateAndTime)?.text =
                    if (receiptClosedDate != null) dateFormatter.formatShortDateTime(it, receiptClosedDate)
                    else resources.getString(R.string.dash)
        }
    }

    /**
     * Status and electronic id are handled independently, and each label is shown or hidden
     * together with its value. For example, status " sent " with a blank id shows the localized
     * sent label and hides the id row.
     */
    override fun setMerStatusAndId(status: String?, electronicId: String?) {
        val normalizedStatus = mapMerStatus(status)
        val normalizedElectronicId = normalizeDisplayValue(electronicId)
        val hasStatus = normalizedStatus != null
        val hasElectronicId = normalizedElectronicId != null

        requireView().findViewById<MaterialTextView>(R.id.merStatusLabel).isVisible = hasStatus
        requireView().findViewById<MaterialTextView>(R.id.merStatus).isVisible = hasStatus
        requireView().findViewById<MaterialTextView>(R.id.merElectronicIdLabel).isVisible = hasElectronicId
        requireView().findViewById<MaterialTextView>(R.id.merElectronicId).isVisible = hasElectronicId

        // Text is written only to rows that are visible.
        if (hasStatus) requireView().findViewById<MaterialTextView>(R.id.merStatus).text = normalizedStatus
        if (hasElectronicId) requireView().findViewById<MaterialTextView>(R.id.merElectronicId).text = normalizedElectronicId
    }

    // Known statuses get a localized label; any other status is shown as it is.
    private fun mapMerStatus(status: String?): String? {
        val normalizedStatus = normalizeDisplayValue(status)
        if (normalizedStatus == null) return null

        // Matching ignores case, so "sent" and "SENT" both map to the same localized label.
        return when {
            normalizedStatus.equals(MER_STATUS_DELIVERED, ignoreCase = true) ->
                getString(R.string.lbl_electronic_receipt_status_delivered)
            normalizedStatus.equals(MER_STATUS_ACCEPTED, ignoreCase = true) ->
                getString(R.string.lbl_electronic_receipt_status_accepted)
            normalizedStatus.equals(MER_STATUS_SENT, ignoreCase = true) ->
                getString(R.string.lbl_electronic_receipt_status_sent)
            normalizedStatus.equals(MER_STATUS_REJECTED, ignoreCase = true) ->
                getString(R.string.lbl_electronic_receipt_status_rejected)
            normalizedStatus.equals(MER_STATUS_PAID, ignoreCase = true) ->
                getString(R.string.lbl_electronic_receipt_status_paid)
            normalizedStatus.equals(MER_STATUS_ERROR, ignoreCase = true) ->
                getString(R.string.lbl_electronic_receipt_status_error)
            else -> normalizedStatus
        }
    }

    // Trimmed value, or null when it is blank or just the dash placeholder.
    private fun normalizeDisplayValue(value: String?): String? {
        // Trimming comes first, so a padded placeholder still counts as empty.
        val normalizedValue = value?.trim()
        if (normalizedValue.isNullOrBlank()) return null
        // While detached the context is null, nothing equals that null, and the trimmed value is
        // kept.
        return if (normalizedValue == context?.getString(R.string.dash)) null else normalizedValue
    }

    override fun setPresenter(presenter: SummaryOfClosedReceiptPresenter) {
        this.presenter = presenter
    }

    override fun createPresenter(): SummaryOfClosedReceiptPresenter {
        // The implementation receives this fragment as its view.
        return SummaryOfClosedReceiptPresenterImpl(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        receipt = null
        changeReceiptListener = null
        // Detaching the callback stops later list changes from reaching this fragment's destroyed
        // view.
        linkedReceipts?.onReceiptListChanged = null
        linkedReceipts = null
    }

    /**
     * Implemented by the parent fragment or supplied through setOnReceiptChangedListener. It is
     * called with each receipt the user opens from the linked list.
     */
    interface OnReceiptChangedListener {
        fun onReceiptChanged(newReceipt: ReceiptEntity)
    }

    companion object {
        const val TAG = "SummaryOfClosedReceipt"
        const val ONE = "1"
        /**
         * Popup content width in dp, converted to pixels when used.
         */
        const val POPUP_WIDTH = 240.0f
        /**
         * These status codes are compared case-insensitively in mapMerStatus.
         */
        const val MER_STATUS_DELIVERED = "DELIVERED"
        const val MER_STATUS_ACCEPTED = "ACCEPTED"
        const val MER_STATUS_SENT = "SENT"
        const val MER_STATUS_REJECTED = "REJECTED"
        const val MER_STATUS_PAID = "PAID"
        const val MER_STATUS_ERROR = "ERROR"
    }
}
