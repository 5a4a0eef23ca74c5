/*
 * Asks the view to build its tabs once created; with a null view, set via setView, nothing
 * happens.
 */
package com.torratix.ecr.screenMarketplace.mainMarketplaceTab

class MarketplaceFragmentPresenterImpl(private var view: MarketplaceFragmentView?) : MarketplaceFragmentPresenter {

    override fun onViewCreated() {

        view?.setupVisibleTabs()
    }

    override fun setView(view: MarketplaceFragmentView?) {
        this.view = view
    }
}
