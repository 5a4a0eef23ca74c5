/*
 * Validates a certificate and its password off the main thread, stores them through the
 * fiscalization service and switches fiscalization on. Validation runs on Dispatchers.Default, and
 * the UI work then resumes in the caller's context. A validation or store failure hides the
 * progress bar and shows an error snack, leaving the dialog open. On success it follows the same
 * steps as SetCertificateFromOldPosCallback, taking the certificate info from the validation
 * result.
 */
package com.torratix.ecr.cro.screenSettings.fiscalization

import android.app.Dialog
import android.content.Context
import android.util.Log
import android.view.View

import com.torratix.ecr.AsyncSwitch
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.fiscalization.FiscalizerCro
import com.torratix.ecr.cro.fiscalization.ImportCertificateResult
import com.torratix.ecr.hostActivity
import com.torratix.ecr.views.snacks.Snack

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun setCertificateImport(
    fragment: FiscalizationFragmentCro,
    dialogView: View,
    context: Context,
    dialog: Dialog,
    certBytes: ByteArray,
    certPass: String,
    fiscalizerCro: FiscalizerCro
) {
    // The when subject is the value withContext returns, so both branches run back in the calling
    // context.
    when (val result = withContext(Dispatchers.Default) {
        fiscalizerCro.validateImportCertificate(certBytes, certPass)
    }) {
        is ImportCertificateResult.Failure -> {
            fragment.hideSavingProgressBar(dialogView)
            // This snack is built on the dialog's window and placed above its footer elements,
            // since the dialog stays open on failure.
            Snack.build(context, dialog.window)
                .setText(result.error.message ?: "")
                .setBackgroundColor(Snack.COLOR_ERROR)
                .setAboveDialogFooterElements()
                .show()
        }
        is ImportCertificateResult.Success -> {
            // The bytes and password are stored only after validation succeeds; a non-null error
            // in this callback means the store failed.
            fragment.ecrModel.fiscalizationService.storeCertificate(certBytes, certPass) {
                if (it != null) {
                    fragment.hideSavingProgressBar(dialogView)
                    Snack.build(context, dialog.window)
                        .setText(it.message ?: "")
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .show()
                } else {
                    fragment.requireView().findViewById<AsyncSwitch?>(R.id.trainingModeSwitch)?.apply {
                        isChecked = false
                    }
                    fragment.saveCertificateInfoToPrefs(result.info)
                    Log.d("FiscalizationFragment", "Cert extracted: CN=${result.info.subjectCN}, IssuerCN=${result.info.issuerCN}")
                    fragment.updateCertStatus()
                    // Unlike the error snacks, this success snack is built without the dialog
                    // window.
                    Snack.build(context)
                        .setText(context.getString(R.string.fiscalization_certificate_import_success))
                        .setBackgroundColor(Snack.COLOR_SUCCESS)
                        .show()

                    // Dismissing the dialog, hiding the progress bar and setting the setup
                    // listener all wait for this asynchronous config write to complete.
                    fragment.ecrModel.configService.config.fiscalization.setFiscalizationOn(true) {
                        fragment.toggleFiscalizationDependencies()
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
    }
}
