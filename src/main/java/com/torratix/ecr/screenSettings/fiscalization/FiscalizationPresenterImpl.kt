/*
 * Implements the fiscalization presenter mostly by forwarding each call to the FiscalizationView
 * it holds, which does the UI work. Both visibility checks answer true, while training mode and
 * the credential dialog do nothing here. The class is open, so subclasses can override any of
 * these.
 */
package com.torratix.ecr.screenSettings.fiscalization

import android.content.Intent
import android.net.Uri
import com.torratix.ecr.AsyncSwitch
import com.torratix.ecr.MainActivity
import com.torratix.ecrmodel.Model

open class FiscalizationPresenterImpl(
    private var view: FiscalizationView,
) : FiscalizationPresenter {

    override fun setTrainingMode(asyncSwitch: AsyncSwitch?, model: Model, activity: MainActivity) {}

    override fun shouldShowFiscalizeCardPaidReceipt(): Boolean {
        return true
    }

    override fun shouldShowRegime(): Boolean {
        return true
    }

    override fun toggleFiscalizationDependencies() {
        view.toggleFiscalizationDependencies()
    }

    override fun configureAdditionalFiscalizationOptions() {
        view.configureAdditionalFiscalizationOptions()
    }

    override fun updateCertStatus() {
        view.updateCertStatus()
    }

    override fun setCertificate(uri: Uri?) {
        view.setCertificate(uri)
    }

    override fun showPopupCertCredentialDialog(onResult: (String?) -> Unit) {}

    /**
     * Builds an ACTION_VIEW intent for a fixed web page and lets the view start it, so the system
     * chooses the app that opens the link.
     */
    override fun openDownloadPage(certificateToken: String) {
        view.startActivity(Intent(Intent.ACTION_VIEW).also {
            it.data = Uri.parse("https://adiseet.mfcr.cz/adistc/adis/idpr_pub/auth/LoginPage.faces")
        })
    }

    override fun openDocument() {
        view.openDocument()
    }

    /**
     * A null argument is ignored and the previous view is kept, so the presenter keeps a non-null
     * view from construction on.
     */
    override fun setView(view: FiscalizationView?) {
        view?.let {
            this.view = it
        }
    }
}
