/*
 * View contract for this screen, adding a call that opens a dialog for a row or for none.
 */
package com.torratix.ecr.screenSettings.trxDatabase

import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.entity.trx.TrxDatabaseRowEntity

interface TrxDatabaseView : BaseView<TrxDatabasePresenter> {
    fun openTrxDialog(trx: TrxDatabaseRowEntity? = null)
}
