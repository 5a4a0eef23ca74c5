/*
 * Forwards view creation to the view's tab setup; setView ignores null and keeps the previous
 * view.
 */
package com.torratix.ecr.screenSettings.screenSettingsTest

class TestTabPresenterImpl(private var view: TestTabView): TestTabPresenter {
    override fun onViewCreated() {
        view.setupVisibleTabs()
    }

    override fun setView(view: TestTabView?) {
        if(view != null)
            this.view = view
    }
}
