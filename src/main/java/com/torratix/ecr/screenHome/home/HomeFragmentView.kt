/*
 * View contract for the home screen; the presenter calls these methods to update the UI and reads
 * model from it when printing a shift report.
 */
package com.torratix.ecr.screenHome.home

import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.Model

/**
 * This specifies the contract between the view (HomeFragmentView) and the presenter
 * (HomeFragmentPresenter).
 */
interface HomeFragmentView : BaseView<HomeFragmentPresenter> {
    fun openSettingWizard()
    fun setUpdateButtonVisibility(visible: Boolean)
    fun openUpdateDialog()
    fun showNotificationsButton(show: Boolean)
    fun showCertificateStatus(hasSoftCert: Boolean)
    fun prepareFiscalizationLayout(fiscalizationActive: Boolean)
    fun hideFiscalizationLayout()
    fun onShiftButtonClicked()
    fun setVersion()
    /**
     * Gives the presenter its route to the cash register service.
     */
    val model: Model
}
