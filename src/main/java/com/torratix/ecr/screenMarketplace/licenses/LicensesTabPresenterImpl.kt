/*
 * Presenter for the licenses tab that calls loadData when the view is created.
 */
package com.torratix.ecr.screenMarketplace.licenses

open class LicensesTabPresenterImpl(private var view: LicensesTabView) : LicensesTabPresenter {

    companion object {
        private const val TAG = "LicencesTabPresenterImpl"
    }

    override fun onViewCreated() {
        loadData()
    }

    override fun setView(view: LicensesTabView?) {
        // Null is ignored, keeping the earlier view.
        if (view != null) this.view = view
    }

    override fun loadData() { }
}
