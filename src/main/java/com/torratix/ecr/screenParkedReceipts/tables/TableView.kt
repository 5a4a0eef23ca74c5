package com.torratix.ecr.screenParkedReceipts.tables

import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View

import com.torratix.ecr.Device
import com.torratix.ecrmodel.config.entities.Table

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * TableView should not do anything related to TableViews around it.
 *
 * All visual and changeable logic needs to be done via setters and getters.
 *
 * Getters and setters provide interface for updating those parts of the UI that are known by data source (for example DB).
 */

interface TableView {
    // needed for mapping back to original Table model
    val table: Table

    val type: String

    var delegate: TableViewDelegate?
    var tableId: String?

    // updatable fields
    var numberOfOrders: String
    var name: String

    /**
     * Turns raw touches into drag, single click, double click and grid snapping for a table view.
     */
    class OnTouchListener(private val isEditingEnabled: () -> Boolean, private val onMove: (TableView) -> Unit) : View.OnTouchListener {

        companion object {
            /**
             * Grid size in dp for snapping on release.
             */
            const val SNAP_CONSTANT = 20.0f
            /**
             * Milliseconds to wait for a second tap before a single click fires.
             */
            const val DOUBLE_CLICK_DELAY = 200L
        }

        private var fromX: Float = 0f
        private var fromY: Float = 0f

        private var touchOriginX: Float = 0f
        private var touchOriginY: Float = 0f

        /**
         * Stays true until the finger moves more than 2 px horizontally or vertically.
         */
        private var didClick: Boolean = true
        private var numberOfClicks: Int = 0

        private var lastTouchDate: Long? = null

        override fun onTouch(tableView: View?, motionEvent: MotionEvent?): Boolean {
            // Only table views are handled; the event is otherwise left unconsumed.
            if (tableView !is TableView) return false

            val touchPositionX = motionEvent?.rawX ?: 0f
            val touchPositionY = motionEvent?.rawY ?: 0f

            // Stops parents such as scroll containers from taking over the gesture while dragging.
            tableView.parent.requestDisallowInterceptTouchEvent(true)

            when (motionEvent?.action) {
                MotionEvent.ACTION_DOWN -> {
                    // saving all members for actual x, y of this table
                    touchOriginX = touchPositionX
                    touchOriginY = touchPositionY
                    fromX = tableView.x
                    fromY = tableView.y

                    tableView.bringToFront()
                    didClick = true
                    // A second down before the delayed click fires makes this 2, turning the
                    // release into a context click.
                    numberOfClicks++
                    tableView.handler.removeCallbacksAndMessages(null)
                    lastTouchDate = SystemClock.uptimeMillis()
                }

                MotionEvent.ACTION_UP -> {
                    // snapping to grid - to simplify working with coordinates
                    tableView.x = snap(tableView.x, SNAP_CONSTANT)
                    tableView.y = snap(tableView.y, SNAP_CONSTANT)

                    // Second tap within the delay: context click instead of click.
                    if (numberOfClicks > 1) {
                        tableView.performContextClick()
                        numberOfClicks = 0
                    } else if (didClick) {
                        tableView.postDelayed({
                            tableView.performClick()
                            // required to reset here, because there might be one scheduled
                            numberOfClicks = 0
                        }, DOUBLE_CLICK_DELAY)
                    } else {
                        // A drag ends by reporting the snapped final position.
                        onMove(tableView)
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    // Move the views coordinates
                    if (isEditingEnabled()) {
                        // Drag offset is measured in raw screen coordinates from the down point,
                        // added to the view's start position.
                        tableView.x = fromX + (touchPositionX - touchOriginX).roundToInt()
                        tableView.y = fromY + (touchPositionY - touchOriginY).roundToInt()
                        // Clamped so a table cannot be dragged past the top or left edge.
                        if (tableView.x < 0) {
                            tableView.x = 0f
                        }
                        if (tableView.y < 0) {
                            tableView.y = 0f
                        }
                        tableView.invalidate()
                    }
                    // Check if this touch should be recognized as click
                    if (abs(touchOriginX - touchPositionX) > 2 || abs(touchOriginY - touchPositionY) > 2) {
                        didClick = false
                        numberOfClicks = 0
                    }

                    // Updating parent
                    onMove(tableView)
                }

                MotionEvent.ACTION_CANCEL -> {
                    Log.d("DRAG", "CANCEL")
                }
            }
            // Always true so clicks are only performed by this listener.
            return true
        }

        private fun snap(position: Float, snapSize: Float): Float {
            val snapSizePX = Device.convertDpToPx(snapSize)
            // Rounds to the nearest grid multiple, e.g. with 40 px cells, 59 becomes 40 and 61
            // becomes 80.
            return ((position / snapSizePX).roundToInt() * snapSizePX).toFloat()
        }
    }
}
