/*
 * A floor-plan view for a corner-shaped table, inflated from its own layout. It hands touch-moves,
 * clicks and context clicks to an optional TableViewDelegate. The companion registers the shape
 * under the key "corner" with a catalog name and thumbnail, and builds instances. Setting size,
 * angle, name or numberOfOrders reapplies the whole visual state each time: rotation, pixel size,
 * name text and the orders badge. rotateOneStep and resizeOneStep cycle angle and size through
 * fixed value sets, and their assignments go through those setters, so the view refreshes.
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

class CornerTableView(
    context: Context,
    override val table: Table
) : FrameLayout(context), TableView, TurnableTable, ResizableTable {

    /**
     * Acts as catalog entry and factory: TableAdapter shows catalogName and thumbnailResource, and
     * createInstance builds the view.
     */
    companion object : TableViewCompanion {

        override val key = "corner"

        override val catalogName = R.string.table_catalog_name_corner

        override val thumbnailResource =  R.drawable.table_corner

        override fun createInstance(context: Context, table: Table) = CornerTableView(context, table)

    }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_table_corner, this, true)
        findViewById<TextView>(R.id.nameTextView)?.let { it.text = name}
        // The lambdas read delegate when an event arrives, so a delegate assigned after
        // construction is still used; with no delegate, editing counts as not allowed.
        setOnTouchListener(TableView.OnTouchListener(
            isEditingEnabled = { delegate?.onAllowEdit() ?: false },
            onMove = { delegate?.onMove(it) }
        ))
        setOnClickListener { delegate?.onClick(this) }
        setOnContextClickListener {
            delegate?.onContextClick(this)
            // Returning true marks the context click as consumed.
            true
        }
    }

    /**
     * Instances report the companion key as their type.
     */
    final override val type = key

    override var delegate: TableViewDelegate? = null

    override var tableId: String? = null

    /**
     * Size code; setViewState maps 0 to 3 to pixel dimensions.
     */
    override var size = 0
        set(value) {
            field = value
            setViewState()
        }

    /**
     * Degrees; rotateOneStep expects multiples of 45.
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
        // The frame turns by angle while the info block gets the negated angle.
        findViewById<LinearLayout>(R.id.infoLinearLayout)?.rotation = angle.toFloat().negated
        // resize
        when (size) {
            1 -> resizeTo(
                width = resources.getDimensionPixelSize(R.dimen.table_unit_triple),
                height = resources.getDimensionPixelSize(R.dimen.table_unit_quadro)
            )
            2 -> resizeTo(
                width = resources.getDimensionPixelSize(R.dimen.table_unit_quadro),
                height = resources.getDimensionPixelSize(R.dimen.table_unit_triple)
            )
            3 -> resizeTo(
                width = resources.getDimensionPixelSize(R.dimen.table_unit_quadro),
                height = resources.getDimensionPixelSize(R.dimen.table_unit_quadro)
            )
            else -> resizeTo(
                width = resources.getDimensionPixelSize(R.dimen.table_unit_triple),
                height = resources.getDimensionPixelSize(R.dimen.table_unit_triple)
            )
        }
        findViewById<TextView>(R.id.nameTextView)?.let { it.text = name }
        // The badge shows only when numberOfOrders is non-empty.
        findViewById<LinearLayout>(R.id.badgeView)?.let { it.visibility = if (numberOfOrders == "") View.GONE else View.VISIBLE }
        findViewById<TextView>(R.id.numberOfOrdersTextView)?.let { it.text = numberOfOrders }
    }

    override fun rotateOneStep() {
        // Each step goes back 45 degrees and wraps from 0 to 315, for example 90 to 45 to 0 to
        // 315. Any angle off the 45-degree grid resets to 0.
        angle = when (angle) {
            0 -> 315
            45 -> 0
            90 -> 45
            135 -> 90
            180 -> 135
            225 -> 180
            270 -> 225
            315 -> 270
            else -> 0
        }
    }

    override fun resizeOneStep() {
        // Cycles 0, 1, 2, 3 and back to 0; unknown codes reset to 0.
        size = when (size) {
            0 -> 1
            1 -> 2
            2 -> 3
            3 -> 0
            else -> 0
        }
    }

    /**
     * Sets both the frame's and each child's width and height. Before the view has layout params
     * (not yet added to a parent), the safe calls skip the frame's own resize.
     */
    private fun resizeTo(width: Int, height: Int) {
        layoutParams?.width = width
        layoutParams?.height = height
        requestLayout()
        children.forEach {
            it.layoutParams?.width = width
            it.layoutParams?.height = height
            requestLayout()
        }
    }

    /**
     * Never intercepts, so touches go on to the children.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = false

}
