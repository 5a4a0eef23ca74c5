/*
 * Declares the presenter side of the cash-balance dialog, whose single action passes an optional
 * ECRError on to the view.
 */
package com.torratix.ecr.screenHome.cashBalanceDialog

import com.torratix.ecr.BasePresenter
import com.torratix.ecrmodel.ECRError

/**
 * This specifies the contract between the view (CashBalanceDialogView) and the presenter
 * (CashBalanceDialogPresenter).
 */
interface CashBalanceDialogPresenter : BasePresenter<CashBalanceDialogView?> {
    fun showBalanceOnHomeScreen(error: ECRError?)
}
