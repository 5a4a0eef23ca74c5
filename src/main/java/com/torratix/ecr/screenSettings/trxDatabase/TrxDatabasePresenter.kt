/*
 * Presenter contract for the transaction screen: opens a dialog, optionally for one row.
 */
package com.torratix.ecr.screenSettings.trxDatabase

import com.torratix.ecr.BasePresenter
import com.torratix.ecrmodel.entity.trx.TrxDatabaseRowEntity

interface TrxDatabasePresenter : BasePresenter<TrxDatabaseView?> {
    fun openTrxDialog(trx : TrxDatabaseRowEntity? = null)
}
