/*
 * Implements both split-bill presenters, which hold no state other than their view. The dialog
 * presenter returns a new SplitedBillFragment each time its property is read. The nested presenter
 * builds a ReceiptViewModel from the activity and model on each call.
 */
package com.torratix.ecr.screenCashRegister.splitBill

import com.torratix.ecr.MainActivity
import com.torratix.ecr.payment.ReceiptViewModel
import com.torratix.ecrmodel.Model

/**
 * Presenter of the SplitBill dialog. It only provides the fragment showing the new receipt.
 */
internal open class SplitBillPresenterImpl(private var view: SplitBillView.BaseFragment) : SplitBillPresenter.BaseFragment {

    /**
     * A null view is ignored, so the view from construction or an earlier call stays.
     */
    override fun setView(view: SplitBillView.BaseFragment?) {
        if (view != null) {
            this.view = view
        }
    }

    /**
     * A new fragment on every read, so callers must keep the instance they add.
     */
    override val splitedBillFragment: SplitedBillFragment
        get() = SplitedBillFragment()

    internal class SplitedBillFragmentPresenterImpl(private var view: SplitBillView.SplitedBillFragmentView) : SplitBillPresenter.SplitedBillFragmentPresenter {

        override fun setView(view: SplitBillView.SplitedBillFragmentView?) {
            if (view != null) {
                this.view = view
            }
        }

        override fun getReceiptViewModel(activity: MainActivity, model: Model): ReceiptViewModel = ReceiptViewModel(activity, model)
    }
}
