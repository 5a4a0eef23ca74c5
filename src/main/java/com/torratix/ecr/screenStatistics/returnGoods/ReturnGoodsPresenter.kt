/*
 * Declares the presenter contracts for the return-goods screen, each typed through BasePresenter
 * to its matching nullable view in ReturnGoodsView. The dialog's presenter hands out the return
 * receipt pane. The pane's presenter builds the ReceiptViewModel that the pane works with.
 */
package com.torratix.ecr.screenStatistics.returnGoods

import com.torratix.ecr.BasePresenter
import com.torratix.ecr.MainActivity
import com.torratix.ecr.payment.ReceiptViewModel
import com.torratix.ecrmodel.Model

/**
 * Presenters of the return-goods dialog and of its return receipt pane.
 */
interface ReturnGoodsPresenter<T> : BasePresenter<T> {

    /**
     * The dialog's presenter provides the pane that builds the return receipt.
     */
    interface BaseFragment : ReturnGoodsPresenter<ReturnGoodsView.BaseFragment?> {
        fun getReturnGoodsOrderFragment(): ReturnGoodsOrderFragment
    }

    /**
     * The return receipt pane gets its ReceiptViewModel from the presenter, built from the
     * activity and model.
     */
    interface ReturnGoodsOrderFragmentPresenter : ReturnGoodsPresenter<ReturnGoodsView.ReturnGoodsOrderFragment?> {
        /**
         * Builds the view model from the host activity and the model that the pane passes in.
         */
        fun getReceiptViewModel(activity: MainActivity, model: Model): ReceiptViewModel
    }
}
