/*
 * View side of the cash-balance dialog; it receives the optional ECRError that the presenter
 * forwards unchanged.
 */
package com.torratix.ecr.screenHome.cashBalanceDialog

import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.ECRError

/**
 * This specifies the contract between the view (CashBalanceDialogView) and the presenter
 * (CashBalanceDialogPresenter).
 */
interface CashBalanceDialogView : BaseView<CashBalanceDialogPresenter> {
    fun showBalanceOnHomeScreen(error: ECRError?)
}
