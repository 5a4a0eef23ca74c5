/*
 * Shows the lines of one closed receipt in a data table and runs its cancellation from a cancel
 * button. The presenter is created in onCreateView, before onViewCreated fills the table and
 * decides on the button, because that step asks the presenter. A confirmed cancel goes to the
 * presenter. Its result returns through onReceiptCanceled, which tells the listener, publishes or
 * prints the new receipt, shows a colored snack and then lets the presenter finish. The receipt,
 * its id and the button flag are saved to the bundle and read back on recreation.
 */
package com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.items

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.torratix.ecr.MainActivity
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.fragments.BaseFragment
import com.torratix.ecr.payment.PublishReceiptDialog
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecr.views.ConfirmDeleteDialog
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.cashRegister.CashRegisterService
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.fiscalization.CardFiscalizationTurnedOffWarning
import com.torratix.ecrmodel.fiscalization.ConnectionWarning
import com.torratix.ecrmodel.fiscalization.FiscalizationTestModeWarning
import com.torratix.ecrmodel.fiscalization.FiscalizationTurnedOffWarning
import com.torratix.ecrmodel.fiscalization.FiscalizationWarning
import com.torratix.ecrmodel.user.AppPermission
import com.google.android.material.button.MaterialButton

import android.util.Log

/**
 * Acts as the presenter's view and also receives the end of publishing from PublishReceiptDialog.
 */
open class ItemsOfClosedReceiptFragment : BaseFragment(), ItemsOfClosedReceiptFragmentView, PublishReceiptDialog.OnPublishReceiptFinished {
    /**
     * Called with the id of the receipt that was canceled, not the new one, and on failure as well
     * as on success.
     */
    interface OnReceiptCanceledListener {
        fun onReceiptCanceled(originalEntityId: EntityId)
    }

    /**
     * Needs to be set before the view is created, or the table gets no view model and the cancel
     * dialog has no id.
     */
    var receipt: ReceiptEntity? = null
    /**
     * Set to true only after the returned-goods check finds none, or after a cancel attempt fails;
     * saved in the bundle so the button state survives recreation.
     */
    private var cancelButtonVisible = false

    private var cancelReceiptListener: OnReceiptCanceledListener? = null
    private var progress: ProgressDialog? = null

    fun setOnReceiptCanceledListener(callback: OnReceiptCanceledListener) {
        cancelReceiptListener = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A presenter already given through setPresenter is kept, not replaced.
        if (!::presenter.isInitialized) {
            presenter = createPresenter()
        }
        return inflater.inflate(R.layout.fragment_closed_receipt_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onViewStateRestored runs after this method, so the receipt field may not be restored
        // yet; the table is rebuilt from the id saved under its own key instead.
        if (savedInstanceState != null) {
            val observableId: Any? = savedInstanceState.getSerializable(DATA_TABLE_RECEIPT_ID)
            // Any value that is not an EntityId leaves the table without a view model.
            if (observableId != null && observableId is EntityId) {
                requireView().findViewById<ReceiptLinesDataTable>(R.id.dataTableReceiptLines).setViewModel(ReceiptLinesViewModel(observableId), this)
            }
        } else {
            if (receipt?._id != null) {
                val objectId = receipt?._id!!
                requireView().findViewById<ReceiptLinesDataTable>(R.id.dataTableReceiptLines).setViewModel(ReceiptLinesViewModel(objectId), this)
            }
        }
        // Model, formatters and date are set whether or not a view model was set above.
        requireView().findViewById<ReceiptLinesDataTable>(R.id.dataTableReceiptLines).ecrModel = ecrModel
        requireView().findViewById<ReceiptLinesDataTable>(R.id.dataTableReceiptLines).priceFormatter = priceFormatter
        requireView().findViewById<ReceiptLinesDataTable>(R.id.dataTableReceiptLines).numberFormatter = numberFormatter
        requireView().findViewById<ReceiptLinesDataTable>(R.id.dataTableReceiptLines).date = receipt?.closedAt
        // Uses the presenter, which onCreateView has already created.
        setUIDependantOnReceipt()
    }

    private lateinit var presenter: ItemsOfClosedReceiptPresenter

    override fun setPresenter(presenter: ItemsOfClosedReceiptPresenter) {
        this.presenter = presenter
    }

    override fun createPresenter(): ItemsOfClosedReceiptPresenter = ItemsOfClosedReceiptPresenterImpl(this)

    fun refreshData() {
        // Does nothing before the presenter exists; otherwise rebuilds the table's view model from
        // the current receipt and decides on the cancel button again.
        if (::presenter.isInitialized) {
            receipt?._id?.let { receiptId ->
                requireView().findViewById<ReceiptLinesDataTable?>(R.id.dataTableReceiptLines)?.setViewModel(ReceiptLinesViewModel(receiptId), this)
            }
            requireView().findViewById<ReceiptLinesDataTable?>(R.id.dataTableReceiptLines)?.ecrModel = ecrModel
            requireView().findViewById<ReceiptLinesDataTable?>(R.id.dataTableReceiptLines)?.priceFormatter = priceFormatter
            requireView().findViewById<ReceiptLinesDataTable?>(R.id.dataTableReceiptLines)?.numberFormatter = numberFormatter
            requireView().findViewById<ReceiptLinesDataTable?>(R.id.dataTableReceiptLines)?.date = receipt?.closedAt
            setUIDependantOnReceipt()
        }
    }

    private fun setUIDependantOnReceipt() {
        val mainActivity = context as? MainActivity
        // Cancellation is allowed when the host is not a MainActivity, or when it reports that it
        // can use the register.
        val allowCancellationMode = mainActivity == null || mainActivity.canUseEcr()
        if (presenter.showCancelButton(allowCancellationMode)) {
            // The confirm dialog opens only when the receipt has both an id and a name, falling
            // back to openReceiptNumber for the name.
            requireView().findViewById<MaterialButton>(R.id.buttonCancelReceipt).setOnClickListener { view ->
                // We show a dialog for confirmation
                val name = receipt?.name ?: receipt?.openReceiptNumber
                val id = receipt?._id
                if (name != null && id != null) {
                    context?.let {
                        val dialog = ConfirmDeleteDialog(it)
                        dialog.setMessage(getString(R.string.receipt_cancel_message))
                        dialog.setTitle(getString(R.string.receipt_cancel_title))
                        // Only confirming starts the cancel, with the id captured at click time.
                        dialog.onConfirm = {
                            presenter.cancelActionConfirmed(id)
                        }
                        dialog.setNegativeButtonText(getString(R.string.button_confirm))
                        dialog.show()
                    }
                }
            }
            // A receipt that cancels another, is already canceled, or a user without
            // CANCEL_RECEIPT, needs no lookup; these conditions also hide the button in
            // decideOnButtonCancelReceiptVisibility.
            if (receipt?.cancelsReceiptId != null ||
                    receipt?.canceledByReceiptId != null ||
                    !ecrModel.userService.currentUserHasPermission(AppPermission.CANCEL_RECEIPT)) {
                decideOnButtonCancelReceiptVisibility()
            } else {
                // Receipt is neither canceling nor canceled;
                // the button is shown only if no goods were returned from it.
                receipt?._id?.let { receiptId ->
                    ecrModel.receiptProvider.getReceiptsWithReturnedGoods(receiptId) { list: List<ReceiptEntity> ->
                        if (list.isEmpty()) {
                            requireView().findViewById<MaterialButton?>(R.id.buttonCancelReceipt)?.let { button ->
                                button.visibility = View.VISIBLE
                                cancelButtonVisible = true
                            }
                        }
                        decideOnButtonCancelReceiptVisibility()
                    }
                }
            }
        } else {
            // Hidden here without changing the flag.
            requireView().findViewById<MaterialButton>(R.id.buttonCancelReceipt).visibility = View.GONE
        }
    }

    /**
     * A new dialog is made on each call, and the user cannot dismiss it; hideProgressDialog
     * dismisses only the latest one.
     */
    override fun showProgressDialog() {
        progress = ProgressDialog(activity)
        progress?.setTitle(context?.getString(R.string.loading))
        progress?.setMessage(context?.getString(R.string.please_wait))
        progress?.setCancelable(false)
        progress?.show()
    }

    override fun setButtonCancelReceiptEnabled(enabled: Boolean) {
        requireView().findViewById<MaterialButton>(R.id.buttonCancelReceipt).isEnabled = enabled
    }

    /**
     * A null error or any FiscalizationWarning counts as a completed cancel for handing over. With
     * the publisher enabled and a method other than PRINT, a publish dialog opens for the new
     * receipt and its result comes to onPublishingFinished; otherwise the new receipt is printed
     * through a broadcast.
     */
    override fun onReceiptCanceled(error: Error?, receiptId: EntityId, newReceiptId: EntityId?, currencyCode: String) {
        cancelReceiptListener?.onReceiptCanceled(receiptId)
        if (error is FiscalizationWarning || error == null) {
            // show receipt in print intent || show receipt dialog for publishing
            activity?.runOnUiThread {
                val eshopApp = activity?.application as? com.torratix.ecr.Application
                if (eshopApp?.receiptPublisherEnabled == true &&
                        ecrModel.cashRegisterService.getHandingOverMethod() != CashRegisterService.HandingOverMethod.PRINT) {
                    if (newReceiptId != null) {
                        val dialog = PublishReceiptDialog(newReceiptId)
                        dialog.publishListener = this
                        dialog.publishError = error
                        dialog.show(parentFragmentManager, "ClosedReceiptDetailPublishReceiptDialog")
                    }
                } else {
                    context?.let {
                        if (newReceiptId != null) {
                            PrintingBroadcasts.printReceipt(it, newReceiptId, currencyCode)
                        }
                    }
                }
            }
        }
        // Maps the outcome to a snack. A null error gives a success color. The four warning types
        // give their own messages in the warning color. In each of these cases the button is
        // hidden and the flag cleared. Any other error is logged and shows its message in the
        // error color, and the button stays usable with the flag set, so it can be tried again.
        activity?.runOnUiThread {
            accessView {
                var message: String
                var type: Int
                // The button is re-enabled before the branches, so a hidden button is left enabled
                // as well.
                requireView().findViewById<MaterialButton>(R.id.buttonCancelReceipt).isEnabled = true
                if (error == null) {
                    message = context?.getString(R.string.receipt_canceled) ?: ""
                    type = Snack.COLOR_SUCCESS
                    requireView().findViewById<MaterialButton>(R.id.buttonCancelReceipt).visibility = View.GONE
                    cancelButtonVisible = false
                } else if (error is ConnectionWarning) {
                    message = it.getString(R.string.warning_fiscalization_postponed)
                    type = Snack.COLOR_WARNING
                    requireView().findViewById<MaterialButton>(R.id.buttonCancelReceipt).visibility = View.GONE
                    cancelButtonVisible = false
                } else if (error is FiscalizationTestModeWarning) {
                    message = it.getString(R.string.warning_fiscalization_testmode)
                    type = Snack.COLOR_WARNING
                    requireView().findViewById<MaterialButton>(R.id.buttonCancelReceipt).visibility = View.GONE
                    cancelButtonVisible = false
                } else if (error is FiscalizationTurnedOffWarning) {
                    message = it.getString(R.string.warning_fiscalization_turned_off)
                    type = Snack.COLOR_WARNING
                    requireView().findViewById<MaterialButton>(R.id.buttonCancelReceipt).visibility = View.GONE
                    cancelButtonVisible = false
                } else if (error is CardFiscalizationTurnedOffWarning) {
                    message = it.getString(R.string.fiscalization_fiscalization_for_receipt_paid_by_card_is_inactive)
                    type = Snack.COLOR_WARNING
                    requireView().findViewById<MaterialButton>(R.id.buttonCancelReceipt).visibility = View.GONE
                    cancelButtonVisible = false
                } else {
                    // error is not null here, because the null case is handled first.
                    Log.e(TAG, error.message.toString())
                    message = error.message ?: ""
                    type = Snack.COLOR_ERROR
                    requireView().findViewById<MaterialButton>(R.id.buttonCancelReceipt).isEnabled = true
                    cancelButtonVisible = true
                }
                Snack.build(it)
                        .setBackgroundColor(type)
                        .setText(message)
                        .show()
                hideProgressDialog()
                val eshopApp = activity?.application as? com.torratix.ecr.Application
                // The same test as the publish choice above, inverted: without the publish dialog
                // path, the presenter is told here that the cancel is finished, with whether it
                // failed.
                if (eshopApp?.receiptPublisherEnabled != true ||
                        ecrModel.cashRegisterService.getHandingOverMethod() == CashRegisterService.HandingOverMethod.PRINT) {
                    newReceiptId?.let { presenter.onReceiptCancelFinished(it, error != null, ecrModel) }
                }
            }
            (parentFragment as? BaseDialogFragment)?.dismiss()
        }
    }

    /**
     * Finishes the cancel flow after the publish dialog. A publishing error is reported to the
     * presenter as a failure.
     */
    override fun onPublishingFinished(receiptId: EntityId, error: Error?) {
        presenter.onReceiptCancelFinished(receiptId, error != null, ecrModel)
    }

    override fun hideProgressDialog() {
        progress?.dismiss()
    }

    /**
     * Drops the receipt and listener so they are not kept past the fragment's life.
     */
    override fun onDestroy() {
        super.onDestroy()
        receipt = null
        cancelReceiptListener = null
    }

    /**
     * A receipt without an id is not printed; a missing currency code is sent as an empty string.
     */
    override fun printCopy(receiptEntity: ReceiptEntity, context: Context, printSignature: Boolean) {
        receiptEntity._id?.let { id ->
            PrintingBroadcasts.printReceipt(context, id, receiptEntity.currencyUsedCode ?: "", true, printSignature)
        }
    }

    /**
     * Shows nothing when the fragment is not attached.
     */
    override fun showSnackMessage(message: String, color: Int) {
        context?.let {
            Snack.build(it)
                    .setBackgroundColor(color)
                    .setText(message)
                    .show()
        }
    }

    override fun getStringFromResource(stringId: Int): String = getString(stringId)

    override val model: Model get() = ecrModel

    /**
     * Reads back the receipt and the button flag written in onSaveInstanceState, then applies the
     * flag to the button.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            val receiptEntity = savedInstanceState.getSerializable(BUNDLE_RECEIPT_ENTITY)
            if (receiptEntity != null) {
                receipt = receiptEntity as ReceiptEntity
            }
        }
        if (savedInstanceState != null) {
            // Written with putBoolean; getSerializable returns the same value boxed.
            val cancelButtonEnabled = savedInstanceState.getSerializable(BUNDLE_CANCEL_BUTTON_VISIBILITY)
            if (cancelButtonEnabled != null) {
                cancelButtonVisible = cancelButtonEnabled as Boolean
            }
        }
        decideOnButtonCancelReceiptVisibility()
        // A listener set through the setter is not saved, so after recreation the parent fragment
        // is used if it implements the interface.
        if (cancelReceiptListener == null) {
            cancelReceiptListener = parentFragment as? OnReceiptCanceledListener
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The id is saved under its own key so that onViewCreated can build the table before the
        // receipt is restored.
        outState.putSerializable(DATA_TABLE_RECEIPT_ID, receipt?._id)
        outState.putSerializable(BUNDLE_RECEIPT_ENTITY, receipt)
        outState.putBoolean(BUNDLE_CANCEL_BUTTON_VISIBILITY, cancelButtonVisible)
    }

    /**
     * Visible only when all four hold: the receipt cancels nothing, is not canceled, the flag is
     * true and the user has CANCEL_RECEIPT. For example, a true flag with canceledByReceiptId set
     * still gives GONE.
     */
    private fun decideOnButtonCancelReceiptVisibility() {
        if (receipt?.cancelsReceiptId != null ||
                receipt?.canceledByReceiptId != null ||
                !cancelButtonVisible ||
                !ecrModel.userService.currentUserHasPermission(AppPermission.CANCEL_RECEIPT)) {
            // The lookup allows a missing button, so the view without it is left alone.
            requireView().findViewById<MaterialButton?>(R.id.buttonCancelReceipt)?.visibility = View.GONE
        } else {
            requireView().findViewById<MaterialButton?>(R.id.buttonCancelReceipt)?.visibility = View.VISIBLE
        }
    }

    /**
     * Starts a cancel without the confirm dialog, by way of cancelReceipt.
     */
    override fun startReceiptCancellation(receiptId: EntityId) {
        cancelReceipt(receiptId)
    }

    fun cancelReceipt(receiptId: EntityId) {
        presenter.cancelReceipt(receiptId)
    }

    /**
     * Bundle keys used by onSaveInstanceState and read back in onViewCreated and
     * onViewStateRestored, plus the log tag.
     */
    companion object {
        const val TAG = "ClosedReceiptDetail"
        const val BUNDLE_RECEIPT_ENTITY = "closedreceiptdetail-receipt-entity"
        const val BUNDLE_CANCEL_BUTTON_VISIBILITY = "closedreceiptdetail-cancelButtonVisible"
        const val DATA_TABLE_RECEIPT_ID = "closedreceiptdetail-receipt-id"
    }
}
