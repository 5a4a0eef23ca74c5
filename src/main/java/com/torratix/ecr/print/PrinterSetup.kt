/*
 * Decides, as soon as it is constructed, what printer setup step to run, based on the launching
 * intent's action and the current user's permissions. Depending on the case, it broadcasts the
 * caller's completion intent immediately, opens a non-cancelable dialog to pick a primary printer,
 * opens a non-cancelable printer discovery dialog, or shows a warning snack. Both dialogs get the
 * caller's completion intent in their argument bundle under the same extra key used on the
 * incoming intent.
 */
package com.torratix.ecr.print

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.R
import com.torratix.ecr.screenSettings.printers.DiscoverPrintersFragment
import com.torratix.ecr.screenSettings.printers.SelectPrimaryPrinterDialog
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.Model

class PrinterSetup(
    context: Context,
    private val model: Model,
    private val fragmentManager: FragmentManager,
    private val intent: Intent?
) {
    companion object {
        const val TAG = "PrinterSetup"
    }

    init {

        Log.i(TAG, "Initializing Setup")

        // Selection needs the WRITE_PRINTERS permission and at least one known printer.
        // DetectAndSelect satisfies both action checks, so it tries selection first and reaches
        // discovery only when selection is not allowed.
        if (userCanSelectPrimaryPrinter() && isSelectAction()) {
            if (primaryPrinterExists())
                // If a primary printer is already set, no dialog is shown and the completion
                // intent is broadcast locally right away, or an empty Intent if the caller passed
                // none.
                LocalBroadcastManager.getInstance(model as Context).sendBroadcast(
                    intent?.getParcelableExtra("com.torratix.ecr.ExtraOnCompleteIntent") ?: Intent()
                )
            else {
                showSelectPrimaryPrinter()
            }
        } else if (isDetectAction() && userCanDiscoverPrinters()) {
            showDiscoverPrintersDialog()
        } else {
            // Reached when the intent or its action is null, no known action matched, or the
            // permission or printer conditions for the matching action failed.
            showWarningSnack(context, context.getString(R.string.error_no_permissions_and_printers_missing))
        }
    }

    /**
     * On a null intent or action, contentEquals is never called and the expression is null, so
     * comparing with true counts that case as false.
     */
    private fun isDetectAction() =
        intent?.action?.contentEquals("com.torratix.ecr.ActionDetectPrinters") == true ||
                intent?.action?.contentEquals("com.torratix.ecr.ActionDetectAndSelect") == true

    private fun isSelectAction() =
        intent?.action?.contentEquals("com.torratix.ecr.ActionSelectPrimary") == true ||
                intent?.action?.contentEquals("com.torratix.ecr.ActionDetectAndSelect") == true

    private fun primaryPrinterExists() =
        model.printerProvider.getPrimaryPrinter() != null

    private fun showDiscoverPrintersDialog() {
        val dialog = DiscoverPrintersFragment()
        // A non-cancelable dialog ignores back presses and outside touches, so it can only close
        // through its own controls.
        dialog.isCancelable = false
        val args = prepareArguments()
        val startDiscovery = findAutoStartDiscoveryParam()
        args.putBoolean("com.torratix.ecr.ExtraStartDiscovery", startDiscovery )
        dialog.arguments = args
        dialog.show(fragmentManager, "DiscoverPrintersFrag")
    }

    /**
     * Discovery starts automatically unless the intent explicitly sets the extra to false. A null
     * intent also yields true.
     */
    private fun findAutoStartDiscoveryParam() =
        intent?.getBooleanExtra("com.torratix.ecr.ExtraStartDiscovery", true) ?: true

    private fun showWarningSnack(context: Context, message: String) {
        Log.i(TAG, "Show warning")
        MainThreadExecutor().execute {
            Snack.build(context)
                .setBackgroundColor(Snack.COLOR_WARNING)
                .setText(message)
                .show()
        }
    }


    private fun userCanSelectPrimaryPrinter() =
        model.userService.currentUserHasPermission("WRITE_PRINTERS") &&
                model.printerProvider.anyPrinterExists()


    private fun userCanDiscoverPrinters() =
        model.userService.currentUserHasPermission("DISCOVER_PRINTERS")

    private fun showSelectPrimaryPrinter() {
        val dialog = SelectPrimaryPrinterDialog()
        dialog.isCancelable = false
        val args = prepareArguments()
        dialog.arguments = args
        dialog.show(fragmentManager, "SelectPrimaryPrinter")
    }

    /**
     * Builds fresh arguments on each call, so the two dialogs never share a Bundle.
     */
    private fun prepareArguments(): Bundle {
        val args = Bundle()
        val onCompleteIntent = intent?.getParcelableExtra<Intent>("com.torratix.ecr.ExtraOnCompleteIntent")
        if (onCompleteIntent != null)
            args.putParcelable("com.torratix.ecr.ExtraOnCompleteIntent", onCompleteIntent)
        args.putParcelable("com.torratix.ecr.ExtraOnCompleteIntent", onCompleteIntent)
        return args
    }
}
