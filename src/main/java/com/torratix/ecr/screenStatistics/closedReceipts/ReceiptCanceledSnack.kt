/*
 * Turns a cancel result into a snack colour and text, then refreshes the closed-receipt list,
 * hides the progress dialog and finally may notify the presenter, in that order. The three known
 * fiscalization warnings get warning colour with localized text; any other error is logged and
 * shows its own message in error colour.
 */
package com.torratix.ecr.screenStatistics.closedReceipts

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
 * Reports the outcome of a cancel-receipt operation: shows the right snack
 * (success, or the matching warning/error), refreshes the receipt list and,
 * when the receipt is not handed over by the publisher, passes [newReceiptId]
 * to the presenter. [error] is null on success.
 */
internal class ReceiptCanceledSnack(
    private val error: Error?,
    private val fragment: ClosedReceiptsFragment,
    private val newReceiptId: EntityId?
) : (Context) -> Unit {

    override fun invoke(snackContext: Context) {
        val colour: Int
        val text: String

        if (error == null) {
            // The success text comes from the fragment's context and becomes empty if the fragment
            // is detached, while warning texts use snackContext.
            text = fragment.context?.getString(R.string.receipt_canceled) ?: ""
            colour = Snack.COLOR_SUCCESS
        } else {
            // A warning still counts as an error below, so the presenter then gets isError true.
            when (error) {
                is ConnectionWarning -> {
                    text = snackContext.getString(R.string.warning_fiscalization_postponed) ?: ""
                    colour = Snack.COLOR_WARNING
                }
                is FiscalizationTestModeWarning -> {
                    text = snackContext.getString(R.string.warning_fiscalization_testmode) ?: ""
                    colour = Snack.COLOR_WARNING
                }
                is FiscalizationTurnedOffWarning -> {
                    text = snackContext.getString(R.string.warning_fiscalization_turned_off) ?: ""
                    colour = Snack.COLOR_WARNING
                }
                else -> {
                    // An error with a null message is logged as "null" and shows an empty snack.
                    Log.e("ClosedReceipts", error.message.toString())
                    text = error.message ?: ""
                    colour = Snack.COLOR_ERROR
                }
            }
        }

        Snack.build(snackContext).setBackgroundColor(colour).setText(text).show()
        // The list is reset before it is reloaded, so no stale rows remain.
        fragment.resetList()

        // For the current-shift filter the range end moves to the current time before the filter
        // is reapplied; any other filter just reloads the data with its range unchanged.
        if (fragment.selectedFilter == ClosedReceiptsFragment.Filters.FILTER_CURRENT_SHIFT) {
            fragment.filterDateRangePicker.endDate = DateUtils.now()
            fragment.applyFilter()
        } else {
            fragment.updateData()
        }

        fragment.hideProgressDialog()

        // If the activity is gone or its application is not this Application class, app is null
        // and the presenter branch is taken.
        val app = fragment.activity?.application as? Application
        if (app == null || !app.receiptPublisherEnabled
            || fragment.ecrModel.cashRegisterService.getHandingOverMethod() == CashRegisterService.HandingOverMethod.PRINT) {
            // the presenter is told about the new receipt whether or not the cancel failed
            if (newReceiptId != null) {
                fragment.presenter.onReceiptCancelFinished(newReceiptId, error != null, fragment.ecrModel)
            }
        }
    }
}
