/*
 * Supplies the presenter SplitBillPresenterImplCro, handing it this fragment as the view it
 * drives.
 */
package com.torratix.ecr.cro.screenCashRegister.splitBill

import com.torratix.ecr.screenCashRegister.splitBill.SplitBill
import com.torratix.ecr.screenCashRegister.splitBill.SplitBillPresenter

class SplitBillCro : SplitBill() {
    override fun createPresenter(): SplitBillPresenter.BaseFragment = SplitBillPresenterImplCro(this)
}
