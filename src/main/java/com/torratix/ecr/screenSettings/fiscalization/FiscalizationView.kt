/*
 * Declares the UI side of the fiscalization screen that the presenter drives: certificate
 * selection and status, the credential prompt, error snackbars, dependent option toggling,
 * starting intents and opening a document.
 */
package com.torratix.ecr.screenSettings.fiscalization

import android.content.Intent
import android.net.Uri
import com.torratix.ecr.AsyncSwitch
import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.ECRError

interface FiscalizationView : BaseView<FiscalizationPresenter> {
    fun prepareTrainingMode(asyncSwitch: AsyncSwitch?)

    fun setCertificate(uri: Uri?)

    fun showPopupCertCredentialDialog(onResult: (String?) -> Unit)

    fun showSnackMessage(error: ECRError?)

    fun toggleFiscalizationDependencies()

    fun startActivity(intent: Intent)

    fun openDocument()

    fun updateCertStatus()
    fun configureAdditionalFiscalizationOptions()
}
