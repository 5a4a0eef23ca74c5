/*
 * Forwards home-screen actions to HomeFragmentView and reads certificate and fiscalization state
 * from the Model. It also triggers a shift-report print from the last two entries of the cash
 * register's shift log, reached through the view's model.
 */
package com.torratix.ecr.screenHome.home

import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecrmodel.Model

open class HomeFragmentPresenterImpl(private var view: HomeFragmentView) : HomeFragmentPresenter {

    override fun openSettingWizard() {
        view.openSettingWizard()
    }

    override fun setUpdateButtonVisibility() {
        // Always asks for the button to be shown.
        view.setUpdateButtonVisibility(true)
    }

    override fun showCertificateStatus(model: Model) {
        val hasSoftwareCertificate : Boolean = model.fiscalizationService.hasCertificate()
        view.showCertificateStatus(hasSoftwareCertificate)
    }

    override fun prepareFiscalizationLayout(model: Model) {
        val fiscalizationOn = model.configService.getConfig().fiscalization.fiscalisationOn
        // A null fiscalisationOn setting is treated as off.
        view.prepareFiscalizationLayout(fiscalizationOn ?: false)
    }

    override fun hideFiscalizationLayout() {
    }

    override fun printShiftReport(isShortReport: Boolean) {
        val ecrModel = view.model
        // The callback's error is not examined. Printing depends only on having an application
        // context and at least two entries whose eventTime is set; otherwise nothing happens.
        ecrModel.cashRegisterService.getLastTwoShiftLogData _top@{ error, eventList ->
            val applicationContext = ecrModel.applicationContext
            if(applicationContext != null &&
                eventList.size > 1 &&
                eventList[0].eventTime != null &&
                eventList[1].eventTime != null) {

                PrintingBroadcasts.printShiftReport(applicationContext, eventList[1].eventTime!!,
                    eventList[0].eventTime!!, true, 0, 10, isShortReport);
            }

        }
    }

    override fun openUpdateDialog() {
        view.openUpdateDialog()
    }

    override fun showNotificationsButton() {
        view.showNotificationsButton(true)
    }

    override fun setVersion() {
        view.setVersion()
    }

    /**
     * Fixed to true here, though subclasses of this open class may override it.
     */
    override fun useMessaging() = true

    override fun setView(view: HomeFragmentView?) {
        // Null is ignored, so the current view is kept.
        view?.let { this.view = it }
    }
}
