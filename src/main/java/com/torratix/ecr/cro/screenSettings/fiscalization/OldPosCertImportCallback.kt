/*
 * Handles the result of importing an encrypted certificate from an old POS: errors and failed
 * decryption hide the saving progress bar and show a message in the dialog, while a decrypted
 * certificate goes to the fragment.
 */
package com.torratix.ecr.cro.screenSettings.fiscalization

import android.app.Dialog
import android.content.Context
import android.view.View

import com.torratix.ecr.cro.R

class OldPosCertImportCallback(
    private val cro : FiscalizationFragmentCro,
    private val dialogOldPosView : View,
    private val ctx : Context,
    private val dialog : Dialog,
    private val userCertPass: String) : (String?, Error?) -> Unit {

    /**
     * If error and certEnc are both null, neither branch runs and nothing changes.
     */
    override fun invoke(certEnc: String?, error: Error?) {
        if (error != null) {
            cro.hideSavingProgressBar(dialogOldPosView)
            // Uses the generic import error text when the error carries no message.
            cro.showCertDialogError(error.message ?: ctx.getString(R.string.error_import_cert_from_pos), dialog)
        } else if (certEnc != null) {
            // A null result means the certificate could not be decrypted with the user's password.
            val cert = cro.presenterCro.decryptBouncy(certEnc, userCertPass)
            if (cert != null) { // we have cert and key
                cro.setCertificateFromOldPos(cert, userCertPass, dialogOldPosView, dialog)
            } else { // certificate could not be decrypted with the given password
                cro.hideSavingProgressBar(dialogOldPosView)
                val errorMsg = ctx.getString(R.string.error_cert_from_password)
                cro.showCertDialogError(errorMsg, dialog)
            }
        }
    }
}
