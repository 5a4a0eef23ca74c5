/*
 * Shows a round table as a square view inflated from a layout, with a name label and an
 * order-count badge. Assigning size, name or numberOfOrders re-runs setViewState, which resizes
 * the view and its children and refreshes the label and badge. Touches go through the shared
 * TableView.OnTouchListener to the delegate.
 */
package com.torratix.ecr.screenParkedReceipts.tables

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.children

import com.torratix.ecr.R
import com.torratix.ecrmodel.config.entities.Table

class RoundTableView(context: Context, override val table: Table) : FrameLayout(context), TableView, ResizableTable {

    companion object : TableViewCompanion {
        override val key = "round"
        override val catalogName = R.string.table_catalog_name_round
        override val thumbnailResource = R.drawable.table_round

        override fun createInstance(context: Context, table: Table) = RoundTableView(context, table)
    }

    /**
     * Equals the companion key, as TableViewCompanion requires of each view's type.
     */
    override val type = key

    /**
     * 0, 1 and 2 pick the single, double and triple unit, and any other value falls back to
     * single; every assignment re-renders the whole view.
     */
    override var size = 0
            set(value) {
                field = value
                setViewState()
            }

    override var tableId: String? = null
    override var delegate: TableViewDelegate? = null
    override var name: String = ""
            set(value) {
                field = value
                setViewState()
            }

    override var numberOfOrders: String = ""
            set(value) {
                field = value
                setViewState()
            }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_table_rounded, this, true)
        val textView = findViewById<TextView>(R.id.nameTextView)
        // name is still empty at this point, so the label starts blank until name is assigned.
        textView?.text = name
        // With no delegate, editing counts as not allowed, so the table cannot be dragged.
        this.setOnTouchListener(TableView.OnTouchListener({ delegate?.onAllowEdit() ?: false }, { delegate?.onMove(it) }))
        this.setOnClickListener { delegate?.onClick(this) }
        this.setOnContextClickListener { delegate?.onContextClick(this); true }
    }

    private fun setViewState() {

        val dimension = when (size) {
            0 -> this.context.resources.getDimensionPixelSize(R.dimen.table_unit_single)
            1 -> this.context.resources.getDimensionPixelSize(R.dimen.table_unit_double)
            2 -> this.context.resources.getDimensionPixelSize(R.dimen.table_unit_triple)
            else -> this.context.resources.getDimensionPixelSize(R.dimen.table_unit_single)
        }

        this.resizeTo(dimension, dimension)

        val textView = findViewById<TextView>(R.id.nameTextView)
        textView?.text = name

        val badgeView = findViewById<LinearLayout>(R.id.badgeView)
        // An empty count hides the badge; any other text, such as "3", shows it.
        badgeView?.visibility = if (numberOfOrders != "") {
            View.VISIBLE
        } else {
            View.GONE
        }

        val numberOfOrdersTextView = findViewById<TextView>(R.id.numberOfOrdersTextView)
        numberOfOrdersTextView?.text = numberOfOrders
    }

    override fun resizeOneStep() {
        // Cycles 0 → 1 → 2 → 0, and any out-of-range size also goes back to 0.
        size = when (size) {
            0 -> 1
            1 -> 2
            else -> 0
        }
    }

    private fun resizeTo(width: Int, height: Int) {
        // If the view has no layout params yet, the size writes are skipped and only a layout pass
        // is requested.
        this.layoutParams?.width = width
        this.layoutParams?.height = height
        this.requestLayout()
        this.children.forEach {
            it.layoutParams?.width = width
            it.layoutParams?.height = height
            this.requestLayout()
        }
    }

    /**
     * Never intercepts, so touch events still reach child views as usual.
     */
    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean = false
}
