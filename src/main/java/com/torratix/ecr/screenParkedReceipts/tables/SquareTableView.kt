/*
 * Shows a square table that can be turned and resized, with a name label and an order-count badge.
 * Assigning angle, size, name or numberOfOrders re-runs setViewState, which rotates the view,
 * turns the info block back, resizes the view and its children to one of three unit dimensions,
 * and refreshes the label and badge. Attaching to a window runs setViewState again.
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
import com.torratix.ecr.extensions.negated
import com.torratix.ecrmodel.config.entities.Table

class SquareTableView(context: Context, override val table: Table) : FrameLayout(context), TableView, TurnableTable, ResizableTable {

    companion object : TableViewCompanion {
        override val key = "square"
        override val catalogName = R.string.table_catalog_name_square
        override val thumbnailResource = R.drawable.table_square

        override fun createInstance(context: Context, table: Table) = SquareTableView(context, table)
    }

    override val type = key

    /**
     * Rotation in degrees; rotateOneStep only produces 0, 68, 45 and 22.
     */
    override var angle = 0
            set(value) {
                field = value
                setViewState()
            }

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
        LayoutInflater.from(context).inflate(R.layout.view_table_square, this, true)
        val textView = findViewById<TextView>(R.id.nameTextView)
        textView?.text = name
        // With no delegate, editing counts as not allowed, so the table cannot be dragged.
        this.setOnTouchListener(TableView.OnTouchListener({ delegate?.onAllowEdit() ?: false }, { delegate?.onMove(it) }))
        this.setOnClickListener { delegate?.onClick(this) }
        this.setOnContextClickListener { delegate?.onContextClick(this); true }
    }

    private fun setViewState() {
        this.rotation = angle.toFloat()

        // Rotated by the negated angle, cancelling the table's turn so the name and badge stay
        // level.
        findViewById<LinearLayout>(R.id.infoLinearLayout)?.rotation = angle.toFloat().negated

        // Example: size 1 uses the double unit for both width and height, which keeps the table
        // square.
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
        badgeView?.visibility = if (numberOfOrders != "") {
            View.VISIBLE
        } else {
            View.GONE
        }

        val numberOfOrdersTextView = findViewById<TextView>(R.id.numberOfOrdersTextView)
        numberOfOrdersTextView?.text = numberOfOrders
    }

    /**
     * Applies the current state once the view is attached, when the parent has normally assigned
     * layout params, so values set before the view had params take effect.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        setViewState()
    }

    override fun rotateOneStep() {
        // Steps 0 → 68 → 45 → 22 → 0; any other angle, such as 90, resets to 0.
        val next = when (angle) {
            0 -> 68
            45 -> 22
            68 -> 45
            else -> 0
        }
        angle = next

        // ViewState is set when angle is set
    }

    override fun resizeOneStep() {
        // Cycles 0 → 1 → 2 → 0, and out-of-range sizes go back to 0.
        size = when (size) {
            0 -> 1
            1 -> 2
            else -> 0
        }

        // ViewState is set when size is set
    }

    private fun resizeTo(width: Int, height: Int) {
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
     * Never intercepts, so child views still receive touch events first.
     */
    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean = false
}
