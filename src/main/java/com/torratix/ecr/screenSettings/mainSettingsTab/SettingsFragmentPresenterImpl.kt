/*
 * Keeps a nullable view. onViewCreated asks it to set up its tabs, and does nothing after
 * setView(null) has detached it.
 */
package com.torratix.ecr.screenSettings.mainSettingsTab

class SettingsFragmentPresenterImpl(private var view: SettingsFragmentView?) :
    SettingsFragmentPresenter {
    override fun setView(view: SettingsFragmentView?) {
        this.view = view
    }

    override fun onViewCreated() {
        view?.setupVisibleTabs()
    }

}
