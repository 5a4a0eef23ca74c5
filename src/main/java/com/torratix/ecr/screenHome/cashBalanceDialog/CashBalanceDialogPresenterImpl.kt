/*
 * Relays balance requests straight to the view it holds.
 */
package com.torratix.ecr.screenHome.cashBalanceDialog

import com.torratix.ecrmodel.ECRError

class CashBalanceDialogPresenterImpl(private var view: CashBalanceDialogView) :
        CashBalanceDialogPresenter {

    override fun showBalanceOnHomeScreen(error: ECRError?) {
        view.showBalanceOnHomeScreen(error)
    }

    override fun setView(view: CashBalanceDialogView?) {
        // A null view is ignored, so the previously attached view stays in place.
        view?.let { this.view = it }
    }
}
