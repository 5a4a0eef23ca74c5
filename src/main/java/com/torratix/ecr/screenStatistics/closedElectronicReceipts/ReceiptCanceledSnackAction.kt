/*
 * Reports how a receipt cancellation ended and refreshes the closed receipts screen. The error
 * picks the snack: no error gives a success message, each of the three fiscalization warning types
 * gives its own warning message, and any other error shows its own message in error color. The
 * list is then reset and reloaded and the progress dialog hidden. Last, the presenter is told the
 * cancellation finished, unless the receipt publisher path applies.
 */
package com.torratix.ecr.screenStatistics.closedElectronicReceipts

import android.content.Context
import android.util.Log

import com.torratix.ecr.Application
import com.torratix.ecr.R
import com.torratix.ecr.utils.DateUtils
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.cashRegister.CashRegisterService
import com.torratix.ecrmodel.fiscalization.ConnectionWarning
import com.torratix.ecrmodel.fiscalization.FiscalizationTestModeWarning
import com.torratix.ecrmodel.fiscalization.FiscalizationTurnedOffWarning

/**
 * Callback run when a receipt has been canceled in [ClosedElectronicReceiptsFragment]:
 * shows the result, refreshes the list and finishes the cancellation.
 */
internal class ReceiptCanceledSnackAction(
    private val error: Error?,
    private val fragment: ClosedElectronicReceiptsFragment,
    private val newReceiptId: EntityId?
) : (Context) -> Unit {

    override fun invoke(context: Context) {
        // messageText keeps its initial value in two cases: on success when the fragment has no
        // context, or on error when the error message is null.
        var messageText = ""
        var color = Snack.COLOR_SUCCESS
        if(error==null) {
            fragment.context?.getString(R.string.receipt_canceled)?.let {
                messageText = it
            }
            color = Snack.COLOR_SUCCESS
        } else if(error is ConnectionWarning) {
            context.getString(R.string.warning_fiscalization_postponed)?.let {
                messageText = it
            }
            color = Snack.COLOR_WARNING
        } else if(error is FiscalizationTestModeWarning) {
            context.getString(R.string.warning_fiscalization_testmode)?.let {
                messageText = it
            }
            color = Snack.COLOR_WARNING
        } else if(error is FiscalizationTurnedOffWarning) {
            context.getString(R.string.warning_fiscalization_turned_off)?.let {
                messageText = it
            }
            color = Snack.COLOR_WARNING
        } else {
            Log.e("ClosedElectronicReceipts", error.message.toString())
            error.message?.let {
                messageText = it
            }
            color = Snack.COLOR_ERROR
        }

        Snack.build(context)
                .setBackgroundColor(color)
                .setText(messageText)
                .show()

        fragment.resetList()

        // With the current shift filter, the range end is moved to now before the filter is
        // reapplied, so receipts created up to this moment are included. Other filters only reload
        // the data.
        if (fragment.selectedFilter == ClosedElectronicReceiptsFragment.Filters.FILTER_CURRENT_SHIFT) {
            fragment.filterDateRangePicker.endDate =
                    DateUtils.now()
            fragment.applyFilter()
        } else {
            fragment.updateData()
        }
        fragment.hideProgressDialog()

        // finish the cancellation here unless the receipt publisher takes care of it
        val application = fragment.activity?.application as? Application
        // The finish call is skipped only when receipt publishing is on and the handing over
        // method is not PRINT. If the activity is missing or its application is not an
        // Application, the cancellation is finished here. Warnings count as errors in the flag
        // passed on, because it tests error != null.
        if(application != null && application.receiptPublisherEnabled && fragment.ecrModel.cashRegisterService.getHandingOverMethod() != CashRegisterService.HandingOverMethod.PRINT) {
            //if published enabled, do nothing
        } else {
            newReceiptId?.let { id -> fragment.presenter.onReceiptCancelFinished(id, error != null, fragment.ecrModel) }
        }
    }
}
