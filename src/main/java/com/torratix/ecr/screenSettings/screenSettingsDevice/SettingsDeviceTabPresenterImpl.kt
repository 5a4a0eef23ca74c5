/*
 * Holds the tab view, ignoring null replacements in setView, and asks that view to build its tabs
 * once the view is created.
 */
package com.torratix.ecr.screenSettings.screenSettingsDevice

class SettingsDeviceTabPresenterImpl(
    private var view: SettingsDeviceTabView
) : SettingsDeviceTabPresenter {

    override fun setView(view: SettingsDeviceTabView?) {
        if (view != null) {
            this.view = view
        }
    }

    override fun onViewCreated() {
        view.setupVisibleTabs()
    }
}
