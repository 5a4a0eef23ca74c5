/*
 * Pairs the closed-receipt items screen with its Cro presenter and turns the cancel-receipt button
 * off once the view exists. createPresenter stores the presenter it builds, and onViewCreated
 * reads it back, so createPresenter must run first.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts.closedReceiptDetail.items

import android.os.Bundle
import android.view.View

import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.items.ItemsOfClosedReceiptFragment
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.items.ItemsOfClosedReceiptPresenter

class ItemsOfClosedReceiptFragmentCro : ItemsOfClosedReceiptFragment() {
    override fun createPresenter() : ItemsOfClosedReceiptPresenter {
        presenterCro = ItemsOfClosedReceiptPresenterImplCro(this)
        return presenterCro
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Goes through the presenter's view, which is this fragment, after super has built the
        // view.
        presenterCro.view.setButtonCancelReceiptEnabled(false)
    }

    companion object {
        const val TAG = "ItemsOfClosedReceiptFragmentCro"
    }

    private lateinit var presenterCro : ItemsOfClosedReceiptPresenterImplCro
}
