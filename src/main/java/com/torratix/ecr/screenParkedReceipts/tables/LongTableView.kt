/*
 * A floor-plan view for a long, straight table, wired like the corner table: it inflates its
 * layout and sends touch-moves, clicks and context clicks to an optional TableViewDelegate. The
 * companion registers the key "long" with a catalog name, thumbnail and factory. Each change to
 * size, angle, name or numberOfOrders reapplies rotation, width, name text and the orders badge.
 * Size only changes the width, and rotation steps through eight angles between 0 and 158 degrees.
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

class LongTableView(
    context: Context,
    override var table: Table
) : FrameLayout(context), TableView, TurnableTable, ResizableTable {

    companion object : TableViewCompanion {

        /**
         * Also becomes each instance's type.
         */
        override val key = "long"

        override val catalogName = R.string.table_catalog_name_long

        override val thumbnailResource =  R.drawable.table_long

        override fun createInstance(context: Context, table: Table) = LongTableView(context, table)

    }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_table_long, this, true)
        findViewById<TextView>(R.id.nameTextView)?.let { it.text = name}
        // The delegate is read when an event arrives; with none, editing counts as not allowed.
        setOnTouchListener(TableView.OnTouchListener(
            isEditingEnabled = { delegate?.onAllowEdit() ?: false },
            onMove = { delegate?.onMove(it) }
        ))
        setOnClickListener { delegate?.onClick(this) }
        setOnContextClickListener {
            delegate?.onContextClick(this)
            // Consumes the context click.
            true
        }
    }

    final override val type = key

    override var delegate: TableViewDelegate? = null

    override var tableId: String? = null

    /**
     * Size code 0 to 2; the setter refreshes the view.
     */
    override var size = 0
        set(value) {
            field = value
            setViewState()
        }

    /**
     * Degrees, on the rounded 22/23-degree grid used by rotateOneStep.
     */
    override var angle = 0
        set(value) {
            field = value
            setViewState()
        }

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

    private fun setViewState() {
        rotation = angle.toFloat()
        findViewById<LinearLayout>(R.id.infoLinearLayout)?.rotation = angle.toFloat().negated
        // Size 1 gives triple width, 2 gives quadro, and 0 or any unknown code gives double.
        // Height is never changed here.
        when (size) {
            1 -> resizeTo(width = resources.getDimensionPixelSize(R.dimen.table_unit_triple))
            2 -> resizeTo(width = resources.getDimensionPixelSize(R.dimen.table_unit_quadro))
            else -> resizeTo(width = resources.getDimensionPixelSize(R.dimen.table_unit_double))
        }
        findViewById<TextView>(R.id.nameTextView)?.let { it.text = name }
        findViewById<LinearLayout>(R.id.badgeView)?.let { it.visibility = if (numberOfOrders == "") View.GONE else View.VISIBLE }
        findViewById<TextView>(R.id.numberOfOrdersTextView)?.let { it.text = numberOfOrders }
    }

    override fun rotateOneStep() {
        angle = when (angle) {
            // Steps back through rounded values of about 22.5 degrees and wraps from 0 to 158, for
            // example 45 to 22 to 0 to 158. An off-list angle resets to 0.
            0 -> 158
            22 -> 0
            45 -> 22
            68 -> 45
            90 -> 68
            112 -> 90
            135 -> 112
            158 -> 135
            else -> 0
        }
    }

    override fun resizeOneStep() {
        // Cycles 0, 1, 2 and back to 0; unknown codes reset to 0.
        size = when (size) {
            0 -> 1
            1 -> 2
            2 -> 0
            else -> 0
        }
    }

    /**
     * Only widths change. The frame's own width is skipped while it has no layout params.
     */
    private fun resizeTo(width: Int) {
        layoutParams?.width = width
        requestLayout()
        children.forEach {
            it.layoutParams?.width = width
            requestLayout()
        }
    }

    /**
     * Lets touches reach the children.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = false

}
