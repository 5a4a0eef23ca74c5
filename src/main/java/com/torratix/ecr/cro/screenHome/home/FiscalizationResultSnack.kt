package com.torratix.ecr.cro.screenHome.home

import android.app.AlertDialog
import android.content.DialogInterface
import com.torratix.ecr.cro.R
import com.torratix.ecr.views.snacks.Snack
import kotlin.jvm.internal.Ref

/** Helpers that centralize UI updates for Closing Shift Dialog used by [HomeFragmentCro]. */

/**
 * Notifies about the fiscalization result.
 *
 * @param fiscalizedReceiptsCount - number of receipts fiscalized by the ongoing procedure.
 * @param unfiscalizedReceiptsCount - number of receipts to be fiscalized by the ongoing procedure.
 *
 * On full success the dialog is dismissed and the shift closing dialog is opened,
 * otherwise the dialog buttons are enabled again.
 */
internal fun HomeFragmentCro.showFiscalizationResult(
        fiscalizedReceiptsCount: Ref.IntRef,
        unfiscalizedReceiptsCount: Int,
        dialog: DialogInterface
) {
    var bgColor: Int = Snack.COLOR_ERROR

    val text =
        when {
            // Checked first, so zero receipts to fiscalize with zero done counts as full success,
            // not failure.
            fiscalizedReceiptsCount.element >= unfiscalizedReceiptsCount -> {
                bgColor = Snack.COLOR_SUCCESS
                context?.getString(R.string.receipts_fiscalized) ?: ""
            }
            // Reached only when some receipts were expected and none succeeded.
            fiscalizedReceiptsCount.element == 0 -> {
                bgColor = Snack.COLOR_ERROR
                context?.getString(R.string.receipts_fiscalization_failed) ?: ""
            }
            else -> {
                // For example, 5 expected and 3 fiscalized puts 2 into the dialog message as the
                // remaining count.
                bgColor = Snack.COLOR_WARNING
                (dialog as AlertDialog).setMessage(
                        context?.getString(
                                R.string.unfiscalized_receipts_existing,
                                (unfiscalizedReceiptsCount - fiscalizedReceiptsCount.element).toString()
                        )
                )
                context?.getString(R.string.receipts_partialy_fiscalized) ?: ""
            }
        }

    // Without a context no snack is shown, but the dialog handling below still runs.
    context?.let {
        Snack.build(it).setBackgroundColor(bgColor).setText(text).show()
    }

    // The colour doubles as the outcome flag, so changing success colours here changes which
    // branch runs.
    if (bgColor == Snack.COLOR_SUCCESS) {
        dialog.dismiss()
        openShiftClosingDialog()
    } else {
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled = true
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled = true
    }
}
