/*
 * Presenter contracts for the split-bill dialog and its new-receipt fragment, each tied to its
 * matching view type; the dialog presenter supplies the fragment, and the fragment presenter
 * builds receipt view models.
 */
package com.torratix.ecr.screenCashRegister.splitBill

import com.torratix.ecr.BasePresenter
import com.torratix.ecr.MainActivity
import com.torratix.ecr.payment.ReceiptViewModel
import com.torratix.ecrmodel.Model

/**
 * Presenter of the SplitBill module/screen.
 */
interface SplitBillPresenter<T> : BasePresenter<T?> {

    interface BaseFragment : SplitBillPresenter<SplitBillView.BaseFragment> {
        val splitedBillFragment: SplitedBillFragment
    }

    interface SplitedBillFragmentPresenter : SplitBillPresenter<SplitBillView.SplitedBillFragmentView> {
        fun getReceiptViewModel(activity: MainActivity, model: Model): ReceiptViewModel
    }
}
