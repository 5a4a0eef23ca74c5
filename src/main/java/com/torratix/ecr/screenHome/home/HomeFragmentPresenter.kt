/*
 * Presenter contract for the home screen: actions the view triggers, some of which read the Model
 * for certificate and fiscalization state, plus a flag saying whether messaging is used.
 */
package com.torratix.ecr.screenHome.home

import com.torratix.ecr.BasePresenter
import com.torratix.ecrmodel.Model

/**
 * This specifies the contract between the view (HomeFragmentView) and the presenter
 * (HomeFragmentPresenterImpl).
 */
interface HomeFragmentPresenter : BasePresenter<HomeFragmentView?> {
    fun openSettingWizard()
    fun setUpdateButtonVisibility()
    fun showCertificateStatus(model: Model)
    fun prepareFiscalizationLayout(model: Model)
    fun hideFiscalizationLayout()
    fun openUpdateDialog()
    fun printShiftReport(isShortReport: Boolean)
    fun showNotificationsButton()
    fun setVersion()
    fun useMessaging() : Boolean
}
