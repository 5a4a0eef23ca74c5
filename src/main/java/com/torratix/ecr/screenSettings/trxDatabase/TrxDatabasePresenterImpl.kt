/*
 * Presenter for this screen that passes dialog requests straight to its view and swaps in a new
 * view only when it is given a non-null one.
 */
package com.torratix.ecr.screenSettings.trxDatabase

import com.torratix.ecrmodel.entity.trx.TrxDatabaseRowEntity

class TrxDatabasePresenterImpl(private var view: TrxDatabaseView) : TrxDatabasePresenter {

    override fun openTrxDialog(trx: TrxDatabaseRowEntity?) {
        view.openTrxDialog(trx)
    }

    override fun setView(view: TrxDatabaseView?) {
        if (view != null) {
            this.view = view
        }
    }

}
