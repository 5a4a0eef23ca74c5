/*
 * Extends the shared split-bill presenter only to supply SplitedBillFragmentCro as its fragment.
 */
package com.torratix.ecr.cro.screenCashRegister.splitBill

import com.torratix.ecr.screenCashRegister.splitBill.SplitBillPresenterImpl
import com.torratix.ecr.screenCashRegister.splitBill.SplitBillView
import com.torratix.ecr.screenCashRegister.splitBill.SplitedBillFragment

internal class SplitBillPresenterImplCro(view: SplitBillView.BaseFragment)
    : SplitBillPresenterImpl(view) {

    /**
     * A getter rather than a stored value, so each read builds a new fragment.
     */
    override val splitedBillFragment: SplitedBillFragment
        get() = SplitedBillFragmentCro()
}
