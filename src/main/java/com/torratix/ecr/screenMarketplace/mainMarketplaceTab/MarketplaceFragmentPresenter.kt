/*
 * Presenter contract for the marketplace screen, started once its view exists.
 */
package com.torratix.ecr.screenMarketplace.mainMarketplaceTab

import com.torratix.ecr.screenSettings.backup.BasePresenter

interface MarketplaceFragmentPresenter: BasePresenter<MarketplaceFragmentView?> {

    fun onViewCreated()
}
