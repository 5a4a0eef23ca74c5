/*
 * Shows a popup list of tables anchored to a view and reports the key of the tapped table. The
 * popup width is POPUP_WIDTH dp converted to pixels, and rows are drawn by TableAdapter with the
 * holder_spinner_table layout. A tap calls onSelection before the popup is dismissed.
 */
package com.torratix.ecr.screenParkedReceipts.viewModels

import android.content.Context
import android.view.View
import androidx.appcompat.widget.ListPopupWindow
import com.torratix.ecr.Device
import com.torratix.ecr.R
import com.torratix.ecr.screenParkedReceipts.adapter.TableAdapter
import com.torratix.ecr.screenParkedReceipts.tables.TableViewCompanion

class TablePickerViewModel(val context: Context) {

    fun showTablePickerPopup(originView: View, tables: Array<TableViewCompanion>, onSelection: (String) -> Unit) {
        val popup = ListPopupWindow(context)
        popup.anchorView = originView
        popup.setContentWidth(Device.convertDpToPx(POPUP_WIDTH).toInt())
        val tablesAdapter = TableAdapter(
            context,
            R.layout.holder_spinner_table,
            tables
        )
        popup.setAdapter(tablesAdapter)
        // The click position indexes the same tables array given to the adapter, so each row maps
        // to its own key.
        popup.setOnItemClickListener { parent, view, position, id ->
            onSelection(tables[position].key)
            popup.dismiss()
        }
        popup.show()
    }

    companion object {
        const val POPUP_WIDTH = 180f
    }
}
