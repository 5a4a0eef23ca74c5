/*
 * Splash screen that seeds demo data when the application reports demo mode, then opens
 * MainActivityCro.
 */
package com.torratix.ecr.cro

import com.torratix.ecr.SplashActivity
import com.torratix.ecr.cro.screenDemoApp.FileUtils

class SplashActivityCro : SplashActivity() {

    override fun startMainActivity() {
        // Only initialize demo data if this is the demo app
        if (application is com.torratix.ecr.Application && (application as com.torratix.ecr.Application).isDemoApp()) {
            FileUtils.setupDemoData(this)
        }
        safeStartActivity(MainActivityCro::class.java)
    }

    /**
     * Only an explicit false counts as inactive; a null status does not force first activation.
     */
    override fun isFirstActivation() =
            super.isFirstActivation() || ecrModel.configService.config.licence.activeStatus == false
}
