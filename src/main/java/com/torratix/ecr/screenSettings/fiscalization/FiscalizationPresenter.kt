/*
 * Declares the presenter contract for the fiscalization settings screen, covering training mode,
 * two visibility checks, certificate handling, a download page and a document. Its BasePresenter
 * is typed on a nullable FiscalizationView, so implementations must accept a null view.
 */
package com.torratix.ecr.screenSettings.fiscalization

import android.net.Uri
import com.torratix.ecr.AsyncSwitch
import com.torratix.ecr.BasePresenter
import com.torratix.ecr.MainActivity
import com.torratix.ecrmodel.Model

interface FiscalizationPresenter : BasePresenter<FiscalizationView?> {
    fun setTrainingMode(asyncSwitch: AsyncSwitch?, model: Model, activity: MainActivity)

    fun shouldShowFiscalizeCardPaidReceipt(): Boolean

    fun shouldShowRegime(): Boolean

    fun toggleFiscalizationDependencies()

    fun setCertificate(uri: Uri?)

    fun openDownloadPage(certificateToken: String)

    fun openDocument()

    fun showPopupCertCredentialDialog(onResult: (String?) -> Unit)

    fun updateCertStatus()
    fun configureAdditionalFiscalizationOptions()
}
