/*
 * Passes onViewCreated on to the view's setupVisibleTabs; while the view is null nothing happens,
 * until setView supplies one.
 */
package com.torratix.ecr.screenSettings.screenSettingsCompany

open class SettingsCompanyTabPresenterImpl(private var view: SettingsCompanyTabView?) : SettingsCompanyTabPresenter {

    override fun onViewCreated() {
        view?.setupVisibleTabs()
    }

    override fun setView(view: SettingsCompanyTabView) {
        this.view = view
    }
}
