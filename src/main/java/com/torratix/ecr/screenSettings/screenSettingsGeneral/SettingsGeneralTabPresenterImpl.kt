/*
 * Presenter that asks the fragment to build its visible tabs once its view exists.
 */
package com.torratix.ecr.screenSettings.screenSettingsGeneral

class SettingsGeneralTabPresenterImpl(view: SettingsGeneralTabView) : SettingsGeneralTabPresenter {

    private var view: SettingsGeneralTabView = view

    override fun onViewCreated() {
        view.setupVisibleTabs()
    }

    override fun setView(view: SettingsGeneralTabView?) {
        // A null view is ignored and the previous one is kept, so view stays non-null.
        if (view != null)
            this.view = view
    }

}
