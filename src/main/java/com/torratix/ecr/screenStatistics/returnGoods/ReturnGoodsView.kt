/*
 * Groups the view contracts of the return-goods screen, each paired through BaseView with its
 * presenter from ReturnGoodsPresenter. The dialog needs nothing beyond that pairing. The return
 * receipt pane also tracks the original receipt id and shows snack messages.
 */
package com.torratix.ecr.screenStatistics.returnGoods

import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.EntityId

/**
 * Views of the return-goods dialog: the dialog itself and the pane building the return receipt.
 */
interface ReturnGoodsView {

    interface BaseFragment : BaseView<ReturnGoodsPresenter.BaseFragment>

    /**
     * The pane holding the return receipt; it is told which original receipt the goods come from.
     */
    interface ReturnGoodsOrderFragment : BaseView<ReturnGoodsPresenter.ReturnGoodsOrderFragmentPresenter> {
        fun setReturnGoodsReceiptId(entityId: EntityId)
        fun getReturnGoodsReceiptId(): EntityId?
        fun showSnackMessage(message: String, color: Int)
    }
}
