/*
 * Contract for the licenses tab presenter, driven by the view's lifecycle.
 */
package com.torratix.ecr.screenMarketplace.licenses

import com.torratix.ecr.BasePresenter

interface LicensesTabPresenter : BasePresenter<LicensesTabView?> {

    fun onViewCreated()

    fun loadData()
}
