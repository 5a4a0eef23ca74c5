/*
 * Shows a button that opens a popup menu of the bound row's actions. update fills the menu from
 * rowHolder.actions on each bind and hides the button when that list is empty; the listener it
 * sets finds the action by the menu item's id. All three constructors inflate the same layout into
 * this view and attach the same measure-then-show click handler.
 */
package com.torratix.ecr.views.datatable

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.torratix.ecr.R
import com.torratix.ecr.views.ListPopupMenu
import com.google.android.material.button.MaterialButton

class RowActionsView<T : Comparable<T>> : ConstraintLayout {

    companion object {
        const val TAG = "RowActionsView"
    }

    /**
     * One menu per view, created with this view and right/end gravity and reused for every row
     * this view is bound to.
     */
    private val popupMenu = ListPopupMenu(context, this, Gravity.RIGHT or Gravity.END)

    /**
     * Passes null attributes; this is the constructor ActionsColumn uses when it builds the view
     * in code.
     */
    constructor(context: Context) : super(context, null) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.view_data_table_actions, this, true)
        // Width is measured on every click because update may have changed the menu items since
        // the last show.
        findViewById<MaterialButton>(R.id.actionsButton).setOnClickListener {
            popupMenu.width = popupMenu.measureContentWidth()
            popupMenu.show()
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.view_data_table_actions, this, true)
        findViewById<MaterialButton>(R.id.actionsButton).setOnClickListener {
            popupMenu.width = popupMenu.measureContentWidth()
            popupMenu.show()
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.view_data_table_actions, this, true)
        findViewById<MaterialButton>(R.id.actionsButton).setOnClickListener {
            popupMenu.width = popupMenu.measureContentWidth()
            popupMenu.show()
        }
    }

    /**
     * Rebuilds the popup for the row being bound; rows are recycled, so stale items and listeners
     * from a previous row must be replaced here.
     */
    fun update(view: View, obj: T, rowHolder: DataTableAdapter.DataTableRowHolder<T>) {
        popupMenu.menu.clear()
        // Item id and order both equal the action's list index, which is how the click handler
        // finds the action again.
        rowHolder.actions.forEachIndexed { index, action ->
            popupMenu.menu.add(0, index, index, action.name)
        }
        // Hides the button when the row has no actions, so an empty popup can never be opened.
        findViewById<MaterialButton>(R.id.actionsButton).visibility = if (rowHolder.actions.isEmpty()) GONE else VISIBLE
        // The listener captures obj and rowHolder from this bind; the next update replaces it.
        popupMenu.setOnMenuItemClickListener { menuItem ->
            rowHolder.actions.getOrNull(menuItem.itemId)?.run {
                // The action gets the row's view and its model; true marks the click as handled,
                // and an id with no action gives false.
                action(rowHolder.rowView, obj)
                true
            } ?: false
        }
    }
}
