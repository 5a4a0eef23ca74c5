/*
 * Runs the floor-plan screen for one table location. It rebuilds the saved tables from config with
 * their order counts and, while edit mode is on, lets the user add, move, rotate, resize, rename
 * and delete them. Table views report taps and moves back through the TableViewDelegate callbacks.
 * In edit mode these drive a floating toolbox pinned to the active table; otherwise they are
 * passed to the DelegateTableClick listener. Leaving edit mode hides the toolbox and writes each
 * table view back to config. registerTableView must run for a type before createTable or loadState
 * can build views of it, and setupToolbox must run before the toolbox buttons react.
 */
package com.torratix.ecr.screenParkedReceipts.viewModels

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.view.children
import com.torratix.ecr.R
import com.torratix.ecr.screenParkedReceipts.tables.ResizableTable
import com.torratix.ecr.screenParkedReceipts.tables.TableView
import com.torratix.ecr.screenParkedReceipts.tables.TableViewCompanion
import com.torratix.ecr.screenParkedReceipts.tables.TableViewDelegate
import com.torratix.ecr.screenParkedReceipts.tables.TurnableTable
import com.torratix.ecr.views.PromptView
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.Table
import com.torratix.ecrmodel.config.entities.TableLocation
import com.torratix.ecrmodel.entity.receipt.ReceiptAdapter
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.lang.ref.WeakReference

/**
 * The TableView children of tableLayout are the state that saveState persists and clearState
 * wipes.
 */
class TableLocationViewModel(
    val context: Context,
    val tableLocation: TableLocation,
    var tableLayout: ViewGroup,
    var addFloatingButton: FloatingActionButton,
    var doneFloatingButton: FloatingActionButton,
    var toolboxView: View,
    val ecrModel: Model
) : TableViewDelegate {

    /**
     * The progress callbacks bracket each config write in updateTable and addNewTable. The click
     * callbacks fire only outside edit mode, and only for tables that already have a tableId.
     */
    interface DelegateTableClick {
        fun showProgressBar()
        fun removeProgressBar()
        fun onTableClick(tableView: TableView, tableId: String)
        fun onTableContextClick(tableView: TableView, tableId: String)
    }

    /**
     * Held weakly, so this view model does not keep the listener alive; once it is cleared, every
     * callback is skipped.
     */
    var delegate: WeakReference<DelegateTableClick>? = null

    /**
     * Companions keyed by their key; createTable looks them up by that key and restoreTable by the
     * saved table's type, so an unregistered type builds nothing.
     */
    private val tables = mutableMapOf<String, TableViewCompanion>()
    /**
     * Backs getTableList, which returns the registered companions as an array.
     */
    private val tablesSet = mutableSetOf<TableViewCompanion>()
    /**
     * The table the toolbox is attached to; null means the toolbox is hidden.
     */
    private var activeTableView: TableView? = null
    private var isEditModeEnabled: Boolean = false
    /**
     * Kept so it can be removed before another is added or when the toolbox hides; otherwise stale
     * listeners would keep repositioning the toolbox over an earlier table.
     */
    private var toolboxLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * Starts at 0, so the first click is never treated as a repeat.
     */
    private var timeOfLastClick = 0L

    fun registerTableView(tableView: TableViewCompanion) {
        tables[tableView.key] = tableView
        tablesSet.add(tableView)
    }

    fun getTableList() = tablesSet.toTypedArray()

    /**
     * The new view is named after the current child count, so with 3 children it is called "3". It
     * has no tableId, so the next saveState adds it as a new table.
     */
    fun createTable(key: String) {
        tables[key]?.createInstance(context, Table())?.apply {
            name = tableLayout.childCount.toString()
            delegate = this@TableLocationViewModel
        }?.let {
            (it as? View)?.let { view ->
                tableLayout.addView(view)
            }
        }
    }

    /**
     * Returns null when config has no table with this id or no companion is registered for its
     * type. Missing angle, size and position fall back to 0, and numberOfOrders stays blank when
     * there are no orders.
     */
    private fun restoreTable(tableId: String, orders: List<ReceiptEntity>) =
        ecrModel.configService.config.table.getTable(tableId)?.let { table ->
            tables[table.type]?.createInstance(context, table)?.apply {
                name = table.name ?: "?"
                this.tableId = tableId
                numberOfOrders = when {
                    orders.isEmpty() -> ""
                    else -> orders.size.toString()
                }
                delegate = this@TableLocationViewModel
            }?.also {
                (it as? TurnableTable)?.apply {
                    angle = table.angle ?: 0
                }
                (it as? ResizableTable)?.apply {
                    size = table.size ?: 0
                }
                (it as? View)?.apply {
                    x = table.positionX ?: 0f
                    y = table.positionY ?: 0f
                }
            }
        }

    /**
     * The first lambda shows its text as an error snack, and the second renames the given view.
     * The new name reaches config only on the next saveState.
     */
    private fun showRenamePrompt(activeTableView: TableView?) {
        val title = context.resources.getString(R.string.table_catalog_edit_name_prompt_title)
        val promptView = PromptView(
            context,
            title,
            { text -> Snack.build(context).setText(text).setAboveDialogFooterElements().setBackgroundColor(Snack.COLOR_ERROR).show() },
            { text -> activeTableView?.name = text }
        )
        promptView.show(activeTableView?.name ?: "")
    }

    fun toggleEditing() = setEditing(!isEditModeEnabled)

    /**
     * Turning editing off always saves, even if it was already off.
     */
    fun setEditing(enabled: Boolean) {
        isEditModeEnabled = enabled
        if (enabled) {
            // The grid drawable is drawn once into a bitmap of its intrinsic size, and that bitmap
            // is tiled across the whole layout.
            val backgroundGradient = context.resources.getDrawable(R.drawable.background_grid, null)
            val bitmap = Bitmap.createBitmap(backgroundGradient.intrinsicWidth, backgroundGradient.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            backgroundGradient.setBounds(0, 0, canvas.width, canvas.height)
            backgroundGradient.draw(canvas)
            val tileBackground = BitmapDrawable(context.resources, bitmap).apply {
                setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            }

            tableLayout.background = tileBackground
            addFloatingButton.show()
            doneFloatingButton.show()
        } else {
            tableLayout.background = null
            addFloatingButton.hide()
            doneFloatingButton.hide()
            hideToolbox()
            saveState()
        }
    }

    /**
     * Each button acts on whatever activeTableView is when it is clicked, so this needs to be
     * wired only once.
     */
    fun setupToolbox() {

        toolboxView.findViewById<MaterialButton>(R.id.deleteButton).setOnClickListener {
            (activeTableView as? View)?.let { view ->
                val tableId = (view as TableView).tableId
                // A table that still has orders cannot be deleted
                val cannotDeleteTable = ReceiptAdapter()
                    .findAllTableOrders()
                    .any { receipt -> receipt.receiptTableId != null && tableId == receipt.receiptTableId }
                when {
                    // Deletion is allowed only when no table order references this tableId. A
                    // table never saved has no tableId, so only its view is removed.
                    !cannotDeleteTable -> {
                        tableLayout.removeView(view)
                        tableId?.let {
                            ecrModel.configService.config.table.deleteTable(it)
                        }
                        hideToolbox()
                    }
                    else -> Snack.build(this@TableLocationViewModel.context).setText(this@TableLocationViewModel.context.getString(R.string.table_cannot_be_deleted))
                        .setBackgroundColor(Snack.COLOR_ERROR).setAboveDialogFooterElements().setTextCentered().show()
                }

            }
        }

        toolboxView.findViewById<MaterialButton>(R.id.renameButton).setOnClickListener {
            showRenamePrompt(activeTableView)
        }

        toolboxView.findViewById<MaterialButton>(R.id.rotateButton).setOnClickListener {
            (activeTableView as? TurnableTable)?.apply {
                rotateOneStep()
            }
        }

        toolboxView.findViewById<MaterialButton>(R.id.resizeButton).setOnClickListener {
            (activeTableView as? ResizableTable)?.apply {
                resizeOneStep()
                // Resizing changes the view's bounds, so the toolbox is re-centred on it.
                positionToolboxByView(this as View)
            }
        }
    }

    private fun toggleToolboxForTableView(tableView: TableView) {
        // Tapping the active table again closes the toolbox, and tapping another table moves the
        // toolbox to it.
        if (activeTableView == tableView) {
            hideToolbox()
        } else {
            activeTableView = tableView

            // Rotate and resize are shown only when the table supports them.
            toolboxView.findViewById<MaterialButton>(R.id.rotateButton)
                ?.let {
                    it.visibility = if (tableView is TurnableTable) View.VISIBLE else View.GONE
                }
            toolboxView.findViewById<MaterialButton>(R.id.resizeButton)
                ?.let {
                    it.visibility = if (tableView is ResizableTable) View.VISIBLE else View.GONE
                }

            toolboxView.visibility = View.VISIBLE
            toolboxView.requestLayout()

            // The toolbox's own width and height are known only after layout, so a layout listener
            // re-centres it after each pass.
            toolboxLayoutListener?.let { tableLayout.viewTreeObserver.removeOnGlobalLayoutListener(it) }
            toolboxLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                (tableView as? View)?.apply {
                    this@TableLocationViewModel.positionToolboxByView(this)
                }
            }.also { tableLayout.viewTreeObserver.addOnGlobalLayoutListener(it) }
        }
    }

    // Centers the toolbox above the view, or below it when there is no room above
    private fun positionToolboxByView(view: View) {
        // Example: with view x=100 and width 80 and toolbox width 120, the toolbox x is
        // 100+40-60=80. The widths use integer division.
        toolboxView.x = view.x + view.width / 2 - toolboxView.width / 2
        val y = view.y - toolboxView.height
        toolboxView.y = when {
            // Example: with view y=30 and toolbox height 50, y would be -20, so the toolbox goes
            // under the view at 30 plus the view's height.
            y < 0 -> view.y + view.height
            else -> y
        }
    }

    /**
     * Moving a table other than the active one moves the toolbox onto it; while no toolbox is
     * shown, moves do nothing.
     */
    private fun moveToolboxToFollow(tableView: TableView) {
        activeTableView?.let {
            if (it != tableView) {
                toggleToolboxForTableView(tableView)
            }
        }
        if (activeTableView != null) {
            (tableView as? View)?.apply {
                positionToolboxByView(this)
            }
        }
    }

    private fun hideToolbox() {
        toolboxLayoutListener?.let { tableLayout.viewTreeObserver.removeOnGlobalLayoutListener(it) }
        toolboxLayoutListener = null
        // Clearing this lets the next tap on the same table open the toolbox again.
        activeTableView = null
        toolboxView.visibility = View.GONE
    }

    // True when this click follows the previous one within 300 ms
    private fun isMultiClickTrigger(): Boolean {
        val clickTime = System.currentTimeMillis()
        val timeSinceLastClick = clickTime - timeOfLastClick
        // The time updates even for ignored clicks, so taps spaced under 300 ms apart keep being
        // suppressed. Example: clicks at 1000 and 1250 ms differ by 250, so the second is dropped.
        this.timeOfLastClick = clickTime
        return timeSinceLastClick < 300L
    }

    override fun onClick(tableView: TableView) {
        if (isMultiClickTrigger()) return
        when {
            isEditModeEnabled -> {
                toggleToolboxForTableView(tableView)
            }
            else -> {
                tableView.tableId?.let {
                    delegate?.get()?.onTableClick(tableView, it)
                }
            }
        }
    }

    /**
     * Unlike onClick, this has no repeat-click guard.
     */
    override fun onContextClick(tableView: TableView) {
        when {
            isEditModeEnabled -> {
                showRenamePrompt(tableView)
            }
            else -> {
                tableView.tableId?.let {
                    delegate?.get()?.onTableContextClick(tableView, it)
                }
            }
        }
    }

    override fun onMove(tableView: TableView) {
        moveToolboxToFollow(tableView)
    }

    /**
     * Lets table views ask whether edit mode is on.
     */
    override fun onAllowEdit() = isEditModeEnabled

    private fun clearState() {
        // The children are copied first because removing views while walking the live children
        // sequence is unreliable. Only TableView children are removed.
        tableLayout.children.toMutableList().forEach { view ->
            if (view is TableView) {
                tableLayout.removeView(view)
            }
        }
    }

    /**
     * Views without a tableId are added as new tables; the rest update their existing config
     * entries.
     */
    private fun saveState() {
        tableLayout.children.forEach { view ->
            if (view is TableView) {
                val type = view.type
                val size = (view as? ResizableTable)?.size
                val angle = (view as? TurnableTable)?.angle
                val name = view.name
                val positionX = view.x
                val positionY = view.y
                when {
                    view.tableId == null -> addNewTable(name, positionX, positionY, type, angle, size, view)
                    else -> view.tableId?.let {
                        updateTable(it, name, positionX, positionY, type, angle, size)
                    }
                }
            }
        }
    }

    private fun updateTable(
        editTableId: String,
        name: String?,
        positionX: Float,
        positionY: Float,
        type: String?,
        angle: Int?,
        size: Int?
    ) {
        // A view that is not a ResizableTable has a null size, so neither this method nor
        // addNewTable writes it to config.
        if (size != null) {
            delegate?.get()?.showProgressBar()
            // Missing name and type are written as "", and a missing angle as 0. The room falls
            // back to "defaultLocationId" when the location has no id.
            ecrModel.configService.config.table.updateTable(
                id = editTableId,
                name = name ?: "",
                type = type ?: "",
                angle = angle ?: 0,
                size = size,
                positionX = positionX,
                positionY = positionY,
                roomId = tableLocation.id ?: "defaultLocationId"
            ) { id, error ->
                delegate?.get()?.removeProgressBar()
                // Failures are only logged; the view keeps its edited values.
                if (error != null) {
                    Log.d(TAG, "cannot update table error")
                }
            }
        }
    }

    private fun addNewTable(
        name: String?,
        positionX: Float,
        positionY: Float,
        type: String?,
        angle: Int?,
        size: Int?,
        tableView: TableView
    ) {
        if (size != null) {
            delegate?.get()?.showProgressBar()
            ecrModel.configService.config.table.addTable(
                name = name ?: "",
                type = type ?: "",
                angle = angle ?: 0,
                size = size,
                positionX = positionX,
                positionY = positionY,
                roomId = tableLocation.id ?: "defaultLocationId"
            ) { id: EntityId?, error: ECRError? ->
                delegate?.get()?.removeProgressBar()
                when {
                    error != null -> {
                        Log.d(TAG, "cannot add table error")
                    }
                    else -> {
                        // Storing the returned id makes the next saveState update this table
                        // instead of adding it again.
                        tableView.tableId = id?.toHexString()
                    }
                }
            }
        }
    }

    /**
     * Existing table views are cleared first, so if the location has no id the layout is left
     * without tables.
     */
    fun loadState() {
        clearState()
        val locationId = tableLocation.id ?: return
        // Orders are fetched once, then filtered by receiptTableId for each table to give its
        // order count.
        val ordersSequence = ReceiptAdapter().findAllOrders()
        ecrModel.configService.config.table.getLocationTables(locationId)
            .forEach { table ->
                table.id?.let { tableId ->
                    restoreTable(
                        tableId,
                        ordersSequence.filter { table.id == it.receiptTableId }.toList()
                    )?.let {
                        (it as? View)?.let {
                            tableLayout.addView(it)
                        }
                    }
                }
            }
    }

    companion object {
        /**
         * Log tag for the failed config writes.
         */
        const val TAG = "TableLocationViewModel"
    }
}
