/*
 * Builds the Cro variant of the closed-receipt details dialog, wiring in its own presenter and the
 * Cro summary and items fragments. It removes the cancel-receipt action from both the items tab
 * and the actions menu. Each set...Screen call creates its fragment only on first use, reusing it
 * on later calls. On every call it re-registers this dialog as listener and pushes the current
 * receipt before deciding whether to add a tab, so the fragments stay bound to the latest receipt
 * even when the tab is withheld.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts.closedReceiptDetail

import android.view.View

import androidx.fragment.app.Fragment

import com.torratix.ecr.R
import com.torratix.ecr.cro.screenStatistics.closedReceipts.closedReceiptDetail.items.ItemsOfClosedReceiptFragmentCro
import com.torratix.ecr.cro.screenStatistics.closedReceipts.closedReceiptDetail.summary.SummaryOfClosedReceiptFragmentCro
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.ClosedReceiptDetailsDialog
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.ClosedReceiptDetailsPresenter
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.items.ItemsOfClosedReceiptFragment
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.summary.SummaryOfClosedReceiptFragment
import com.torratix.ecr.views.ListPopupMenu
import com.torratix.ecr.views.tabScreen.TabScreen
import com.torratix.ecrmodel.user.AppPermission
import com.google.android.material.button.MaterialButton

import java.util.ArrayList

class ClosedReceiptDetailsDialogCro : ClosedReceiptDetailsDialog() {

    override fun createPresenter(): ClosedReceiptDetailsPresenter {
        return ClosedReceiptDetailsPresenterCroImpl(this)
    }

    override fun setSummaryOfClosedReceiptScreen(arrayListOfScreens: ArrayList<TabScreen>) {
        if (summaryOfClosedReceiptFragment == null) {
            summaryOfClosedReceiptFragment = SummaryOfClosedReceiptFragmentCro()
        }

        (summaryOfClosedReceiptFragment as? SummaryOfClosedReceiptFragment)?.setOnReceiptChangedListener(this)
        (summaryOfClosedReceiptFragment as? SummaryOfClosedReceiptFragment)?.let {
            it.receipt = receipt
        }
        // The tab is added only when the current user has READ_RECEIPT. The non-null assertion
        // below rests on the fragment having been created above, and a dialog with no context gets
        // an empty tab title.
        if (ecrModel.userService.currentUserHasPermission(AppPermission.READ_RECEIPT)) {
            (summaryOfClosedReceiptFragment as? SummaryOfClosedReceiptFragment)?.let {
                arrayListOfScreens.add(TabScreen(summaryOfClosedReceiptFragment!!, context?.resources?.getString(R.string.receipt_detail_tab_summary) ?: ""))
            }
        }
    }

    override fun setItemsOfClosedReceiptScreen(arrayListOfScreens: ArrayList<TabScreen>) {
        if (itemsOfClosedReceiptFragment == null) {
            itemsOfClosedReceiptFragment = ItemsOfClosedReceiptFragmentCro()
        }
        (itemsOfClosedReceiptFragment as? ItemsOfClosedReceiptFragment)?.setOnReceiptCanceledListener(this)
        (itemsOfClosedReceiptFragment as? ItemsOfClosedReceiptFragment)?.let {
            it.receipt = receipt
        }

        // Hiding works only once the fragment's view exists; on a call before it is created, the
        // lookup yields null and the button stays as laid out.
        itemsOfClosedReceiptFragment?.view?.findViewById<MaterialButton?>(com.torratix.ecr.cro.R.id.buttonCancelReceipt)?.let {
            it.visibility = View.GONE
        }

        if (ecrModel.userService.currentUserHasPermission(AppPermission.READ_RECEIPT)) {
            arrayListOfScreens.add(TabScreen(itemsOfClosedReceiptFragment!!, context?.resources?.getString(R.string.receipt_detail_tab_items) ?: ""))
        }
    }

    override fun refreshItemsScreen() {
        (itemsOfClosedReceiptFragment as? ItemsOfClosedReceiptFragment)?.let {
            // The receipt is assigned before refreshData so the refresh reads the current one.
            it.receipt = receipt
        }
        (itemsOfClosedReceiptFragment as? ItemsOfClosedReceiptFragment)?.refreshData()
    }

    // popup menu settings - remove option "Cancel Receipt"
    override fun setActionsButton(popupMenu: ListPopupMenu) {
        // super fills the menu first; removing the item before that call would leave nothing to
        // remove.
        super.setActionsButton(popupMenu)
        popupMenu.menu.removeItem(R.id.cancelReceipt)
    }
}
