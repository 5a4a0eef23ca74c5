/*
 * Implements both presenter contracts and keeps no state beyond the view each presenter holds. The
 * dialog presenter creates the return receipt pane when asked. The nested pane presenter turns an
 * activity and a model into a ReceiptViewModel. Each presenter keeps the view it was constructed
 * with until setView supplies a non-null replacement.
 */
package com.torratix.ecr.screenStatistics.returnGoods

import com.torratix.ecr.MainActivity
import com.torratix.ecr.payment.ReceiptViewModel
import com.torratix.ecrmodel.Model

/**
 * Presenter of the return-goods dialog; it only provides the pane building the return receipt.
 */
open class ReturnGoodsPresenterImpl(private var view: ReturnGoodsView.BaseFragment) : ReturnGoodsPresenter.BaseFragment {

    /**
     * A null view is ignored, so the presenter always holds the last non-null view.
     */
    override fun setView(view: ReturnGoodsView.BaseFragment?) {
        if (view != null) {
            this.view = view
        }
    }

    /**
     * Returns a new fragment instance on every call.
     */
    override fun getReturnGoodsOrderFragment(): ReturnGoodsOrderFragment = ReturnGoodsOrderFragment()

    /**
     * Presenter of the return receipt pane, created with that pane as its view.
     */
    class ReturnGoodsOrderFragmentPresenter(private var view: ReturnGoodsView.ReturnGoodsOrderFragment) :
        ReturnGoodsPresenter.ReturnGoodsOrderFragmentPresenter {

        // Same rule as the dialog presenter: a null view leaves the current one in place.
        override fun setView(view: ReturnGoodsView.ReturnGoodsOrderFragment?) {
            if (view != null) {
                this.view = view
            }
        }

        // Builds a new ReceiptViewModel on every call; nothing is cached here.
        override fun getReceiptViewModel(activity: MainActivity, model: Model): ReceiptViewModel = ReceiptViewModel(activity, model)
    }
}
