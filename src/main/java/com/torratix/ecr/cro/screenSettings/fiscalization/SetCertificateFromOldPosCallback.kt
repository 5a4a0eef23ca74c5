/*
 * Completion callback for storing a certificate, where a null error means success. On error it
 * only hides the saving progress bar and shows an error snack. On success it first unchecks the
 * training switch, saves the certificate info and refreshes the status. It then switches
 * fiscalization on, and only when that call completes does it dismiss the dialog and hide the
 * progress bar.
 */
package com.torratix.ecr.cro.screenSettings.fiscalization

import android.app.Dialog
import android.content.Context
import android.view.View

import com.torratix.ecr.AsyncSwitch
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.fiscalization.ImportCertificateResult
import com.torratix.ecr.hostActivity
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.fiscalization.FiscalizationError

internal class SetCertificateFromOldPosCallback(
    private val fragment: FiscalizationFragmentCro,
    private val dialogView: View,
    private val context: Context,
    private val importResult: ImportCertificateResult,
    private val dialog: Dialog
) : (FiscalizationError?) -> Unit {

    override fun invoke(error: FiscalizationError?) {
        if (error != null) {
            fragment.hideSavingProgressBar(dialogView)
            Snack.build(context)
                .setText(error.message ?: "")
                .setBackgroundColor(Snack.COLOR_ERROR)
                .show()
        } else {
            // The lookup is null-safe, so a layout without the training switch simply skips this
            // step.
            fragment.requireView().findViewById<AsyncSwitch?>(R.id.trainingModeSwitch)?.apply {
                isChecked = false
            }
            // Precondition: importResult must be the Success variant here, because the cast throws
            // for any other.
            fragment.saveCertificateInfoToPrefs((importResult as ImportCertificateResult.Success).info)
            fragment.updateCertStatus()
            Snack.build(context)
                .setText(context.getString(R.string.fiscalization_certificate_import_success))
                .setBackgroundColor(Snack.COLOR_SUCCESS)
                .show()

            fragment.ecrModel.configService.config.fiscalization.setFiscalizationOn(true) {
                fragment.toggleFiscalizationDependencies()
                // Dismiss only while the fragment is attached, its host activity is not finishing
                // and the dialog is still showing; hostActivity() is reached only after the
                // attached check.
                if (fragment.activity != null) {
                    if (!fragment.hostActivity().isFinishing
                        && dialog.isShowing) {
                        dialog.dismiss()
                    }
                }
                fragment.hideSavingProgressBar(dialogView)
                fragment.fiscalizationSetupListener.liveDataListener.value = true
                fragment.turnOffTrainingMode()
            }
        }
    }
}
