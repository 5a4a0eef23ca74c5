package com.torratix.ecr.cro.screenHome.home

import android.content.Context
import com.torratix.ecr.screenHome.home.HomeFragmentPresenterImpl
import com.torratix.ecr.screenHome.home.HomeFragmentView
import com.torratix.ecrmodel.Model

class HomeFragmentPresenterCroImpl(private val view: HomeFragmentView) : HomeFragmentPresenterImpl(view) {

    /**
     * Fiscalization is reported available only when config enables it and a certificate with a
     * stored name exists.
     */
    override fun prepareFiscalizationLayout(model: Model) {
        // Fiscalizing purchase receipts or not?
        var isCroFskAvailable =
            model.configService.config.fiscalization.fiscalisationOn ?: false
        // Read the certificate name stored in shared preferences.
        val certificateName = getCertificateName(model.applicationContext)

        // An empty stored name counts as absent, so a certificate without a saved name disables
        // fiscalization.
        if (
            // Certificate is present and its name was stored in shared preferences
            model.fiscalizationService.hasCertificate() && !certificateName.isNullOrEmpty()
        ) {
            // Certificate is available but whether it shall be in use is set in config.
            isCroFskAvailable = isCroFskAvailable && true
        } else {
            // No certificate available, so no fiscalization...
            isCroFskAvailable = false
        }

        view.prepareFiscalizationLayout(isCroFskAvailable)
    }

    /**
     * Returns an empty string when no name has been stored, which the caller treats the same as
     * null.
     */
    private fun getCertificateName(context: Context): String? {
        val sharedPref = context.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE)
        return sharedPref?.getString("CERTIFICATE_NAME", "")
    }
}
