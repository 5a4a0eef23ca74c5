/*
 * Swaps in a new SplitBillCro on every read of splitBillDialog and ends proforma invoices by
 * calling the view's finishProforma with false.
 */
package com.torratix.ecr.cro.screenCashRegister.cashRegister

import com.torratix.ecr.cro.screenCashRegister.splitBill.SplitBillCro
import com.torratix.ecr.screenCashRegister.cashRegister.OrderFragmentPresenterImpl
import com.torratix.ecr.screenCashRegister.cashRegister.OrderFragmentView
import com.torratix.ecr.screenCashRegister.splitBill.SplitBill

class OrderFragmentPresenterImplCro(val view: OrderFragmentView) : OrderFragmentPresenterImpl(view) {

    override val splitBillDialog: SplitBill
        get() = SplitBillCro()

    override fun finishProformaInvoice(printProforma: Boolean) {
        view.finishProforma(false)
    }

}
