/*
 * Shows a dropdown list of receipts anchored to a given view and reports the tapped entry through
 * a callback. Each call builds a fresh popup, so no state carries over between calls.
 */
package com.torratix.ecr.screenParkedReceipts.viewModels

import android.content.Context
import android.view.View
import androidx.appcompat.widget.ListPopupWindow
import com.torratix.ecr.Device
import com.torratix.ecr.R
import com.torratix.ecr.screenParkedReceipts.adapter.OpenReceiptAdapter
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

class PickOrderViewModel(
    val context: Context
) {
    companion object {
        /**
         * Passed through Device.convertDpToPx before it is used as the popup content width.
         */
        const val POPUP_WIDTH = 180f
    }

    fun showOrderPickerPopup(
        originView: View,
        orders: Array<ReceiptEntity>,
        onSelection: (ReceiptEntity?, Int) -> Unit
    ) {
        val popupWindow = ListPopupWindow(context)
        popupWindow.anchorView = originView
        popupWindow.setContentWidth(Device.convertDpToPx(POPUP_WIDTH))
        popupWindow.setAdapter(OpenReceiptAdapter(context, R.layout.holder_spinner_item, orders))

        // Set popup window item click listener
        popupWindow.setOnItemClickListener { _, _, position, _ ->
            onSelection(if (position < orders.size) orders[position] else null, position)
            // The callback above gets null for any position past the end of the array, together
            // with the raw position. The popup then closes itself.
            popupWindow.dismiss()
        }

        popupWindow.show()
    }

}
