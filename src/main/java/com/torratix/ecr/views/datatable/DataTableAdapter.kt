package com.torratix.ecr.views.datatable

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.LayoutRes
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.R
import com.torratix.ecr.views.ECRHorizontalScrollView
import com.torratix.ecrmodel.transform.PagedListTransform
import java.util.UUID

class DataTableAdapter<T : Comparable<T>>(
    private val dataTable: DataTable<T>,
    diffUtil: DiffUtil.ItemCallback<T>) : PagedListAdapter<T, DataTableAdapter.DataTableRowHolder<T>>(diffUtil) {

    private var scrollPosition = 0

    /**
     * An action (click) for the row.
     * T is the model for the row
     */
    @Deprecated("Use onSetRowActions instead. The first action added will be the primary action for row click.")
    var onClickRow: ((T) -> Unit)? = null

    /**
     * A lambda that will be called when the adapter class is binding a ViewHolder and a model T.
     * Gives the client an opportunity to set row actions based on the model T.
     * [View] is the row view.
     * T is the model for the row.
     * The returned list of [DataTable.RowAction] is the actions for the row. This replaces the onClickRow
     * functionality. The first [DataTable.RowAction] in the list will be the primary action for the row click.
     */
    var onSetRowActions: ((View, T) -> List<DataTable.RowAction<T>>)? = null

    /**
     * A lambda that will be called when the adapter class is binding a ViewHolder and a model T.
     * It gives the client the opportunity to perform updates to the row view and properties
     * of the viewHolder class that are based on the model T.
     *
     * [View] is the row view
     * T is the model for the row
     */
    var onRowUpdate: ((View, T) -> Unit)? = null

    // The data tables set both callbacks in the setter form.
    @JvmName("assignOnSetRowActions")
    fun setOnSetRowActions(onSetRowActions: ((View, T) -> List<DataTable.RowAction<T>>)?) {
        this.onSetRowActions = onSetRowActions
    }

    @JvmName("assignOnRowUpdate")
    fun setOnRowUpdate(onRowUpdate: ((View, T) -> Unit)?) {
        this.onRowUpdate = onRowUpdate
    }
    var onScrollChanged: ((Int, UUID) -> Unit)? = null

    /**
     * Specifies the view to inflate for all rows
     */
    @LayoutRes
    var holderTemplate = R.layout.holder_datatable_row

    // References to the attached rows' scroll views, kept so that their scroll positions can be synced.
    private val viewPoolMap = mutableMapOf<UUID, View>()

    /**
     * Submits any list to the PagedListAdapter by wrapping it in a PagedList.
     */
    fun submitAnyList(list: List<T>) {
        submitList(PagedListTransform(list).pagedList)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataTableRowHolder<T> {
        return LayoutInflater.from(parent.context)
            .inflate(holderTemplate, parent, false)
            .let { rowView ->
                val rowWidth = rowWidth ?: calculateWidth(dataTable.columns)
                val defaultWidth = dataTable.context.resources.getDimensionPixelSize(R.dimen.datatable_default_column_width)
                DataTableRowHolder(dataTable.columns, defaultWidth, rowView, rowWidth, ::syncScroll)
            }
    }

    /**
     * Calculates the row width as the sum of the dataTable column widths and caches it in [rowWidth].
     */
    private fun calculateWidth(columns: List<DataTable.Column<T>>): Int {
        // Columns with no width count as zero, so columns of 120 and 80 plus one unset give 200;
        // the result is cached in the shared companion value and is never recalculated.
        return columns.fold(0) { acc, column -> acc + (column.width ?: 0) }.also { calculatedRowWidth ->
            rowWidth = calculatedRowWidth
        }
    }

    /**
     * Gets the model T for the current position and binds it to the ViewHolder.
     */
    override fun onBindViewHolder(holder: DataTableRowHolder<T>, position: Int) {
        val item = getItem(position)
        if (item != null)
            // Null items, such as placeholders that are not loaded yet, are left unbound and keep
            // whatever the recycled holder last showed.
            holder.bind(item, onClickRow, onRowUpdate, onSetRowActions)
    }

    /**
     * We have to override this to hide the dataTable placeholder if the list is empty.
     */
    override fun getItemCount(): Int {
        val itemCount = super.getItemCount()
        // This runs on every item count query, so the empty text view follows the list size
        // without a separate observer.
        dataTable.emptyDataTextView?.visibility = if (itemCount == 0) View.VISIBLE else View.GONE
        return itemCount
    }

    /**
     * This event will trigger whenever _any_ of its rows is scrolled.
     * It syncs the scroll state of the current scrolled row to the other rows kept in viewPoolMap.
     *
     * [x] The new scroll position passed by the event that triggered the sync, or IGNORE_NEW_VALUE to keep the current one.
     * [itemId] The UUID of the view that triggered the sync.
     */
    fun syncScroll(x: Int = IGNORE_NEW_VALUE, itemId: UUID) {
        // A row scrolled to the position already stored ends the sync here, which stops the
        // scrollTo calls below from echoing back as new scroll events.
        if(scrollPosition == x) return // avoid unnecessary scroll events

        // IGNORE_NEW_VALUE (-1) keeps the stored position and only pushes it out again to the
        // other rows and to onScrollChanged.
        scrollPosition = if (x == IGNORE_NEW_VALUE) scrollPosition else x

        viewPoolMap.forEach { viewKeyValue ->
            // Scroll every other row that is not already at the current position.
            if(viewKeyValue.key != triggerIdOrSelf(itemId) && viewKeyValue.value.scrollX != scrollPosition)
                viewKeyValue.value.scrollTo(scrollPosition, 0)
        }

        // We could sync the scroll with an external scroll control element such as the header.
        // We do this by setting the onScrollChanged property from the outside and when that
        // value is set, it will be invoked in this syncScroll method, together with the new scroll position.
        onScrollChanged?.invoke(scrollPosition, itemId)
    }

    private fun triggerIdOrSelf(itemId: UUID): UUID = itemId

    /**
     * When the row is attached to the window it needs to be scrolled to the current scroll position.
     * Also it is added to the viewPoolMap hashmap.
     */
    override fun onViewAttachedToWindow(holder: DataTableRowHolder<T>) {
        super.onViewAttachedToWindow(holder)

        // A recycled or newly attached row may hold a stale offset, so it is moved to the shared
        // position before it becomes visible.
        holder.scrollTo(scrollPosition)
        // Rows whose layout has no centre scroll view are never registered and so are never
        // synced.
        holder.scrollView?.let { viewPoolMap[holder.uniqueId] = it }
    }

    /**
     * When the row is detached from the window we remove the reference to the view.
     */
    override fun onViewDetachedFromWindow(holder: DataTableRowHolder<T>) {
        // The row is removed before the framework callback so that a detached view no longer
        // receives sync scrolls.
        viewPoolMap.remove(holder.uniqueId)

        super.onViewDetachedFromWindow(holder)
    }

    /**
     * The row ViewHolder.
     */
    class DataTableRowHolder<T: Comparable<T>>(
        private val dataTableColumns: List<DataTable.Column<T>>,
        defaultWidth: Int,
        val rowView: View,
        val minWidth: Int = 0,
        onScrollChanged: (Int, UUID) -> Unit
    ) : RecyclerView.ViewHolder(rowView) {

        /**
         * List of row actions for current row model(T).
         */
        private val _actions = mutableListOf<DataTable.RowAction<T>>()
        val actions: List<DataTable.RowAction<T>>
            get() = _actions

        /**
         * Scroll view for the main row's columns.
         */
        val scrollView = rowView.findViewById<ECRHorizontalScrollView>(R.id.centerScrollView)

        private val columnViewMap = mutableMapOf<DataTable.Column<T>, View>()

        val uniqueId = UUID.randomUUID()

        /**
         * Holder for the columns in start position.
         */
        val startColumnsView = rowView.findViewById<LinearLayout>(R.id.startColumns)

        /**
         * Holder for the columns in main row view.
         */
        val columnsView: LinearLayout = rowView.findViewById(R.id.columns)

        /**
         * Holder for the columns in end position.
         */
        val endColumnsView = rowView.findViewById<LinearLayout>(R.id.endColumns)

        init {
            // Every scroll of this row reports its own uniqueId, which lets the adapter skip this
            // row when syncing the others.
            scrollView?.onScrollChanged = { scrollX, _, _, _ -> onScrollChanged(scrollX, uniqueId) }
            // The start and end containers stay hidden unless at least one column is placed in
            // them below.
            startColumnsView?.visibility = View.GONE
            endColumnsView?.visibility = View.GONE

            // Creates a view for each DataTable column and places it by the column's position.
            dataTableColumns.forEach { column ->
                val params = LinearLayout.LayoutParams(column.width ?: defaultWidth, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    // A column with no weight gets 1, so columns share the spare width equally.
                    weight = column.weight ?: 1f
                }
                // Columns without a view factory, or whose factory returns null, get no view and
                // are skipped on every bind.
                column.cell.viewFactory?.let { viewFactory ->
                    viewFactory()?.let { view ->
                        view.layoutParams = params
                        when (column.position) {
                            DataTable.Position.START -> {
                                startColumnsView?.visibility = View.VISIBLE
                                startColumnsView?.addView(view)
                            }
                            DataTable.Position.END -> {
                                endColumnsView?.visibility = View.VISIBLE
                                endColumnsView?.addView(view)
                            }
                            else -> columnsView.addView(view)
                        }
                        columnViewMap[column] = view
                    }
                }
            }
        }

        fun bind(
            obj: T,
            onClickRow: ((T) -> Unit)? = null,
            onRowUpdate: ((View, T) -> Unit)? = null,
            onSetRowActions: ((View, T) -> List<DataTable.RowAction<T>>)? = null
        ) {
            // Add actions.
            _actions.clear()
            // Actions are cleared first so a recycled holder never keeps actions from its previous
            // model.
            onSetRowActions?.invoke(rowView, obj)?.let { actions ->
                _actions.addAll(actions)
            }

            // Remember, the reason we are binding the model object with the rowView's sub-views is because the rowView could have been
            // recycled and it's currently bound to another model object.
            dataTableColumns.forEach { column ->
                columnViewMap[column]?.let { view ->
                    column.cell.onUpdate?.invoke(view, obj, this)
                }
            }

            // Row action click listeners.
            _actions.getOrNull(0)?.let { rowAction ->
                startColumnsView?.setOnClickListener { rowAction.action(rowView, obj) }
                // Only the first action handles the row click; the other actions are only stored
                // in actions.
                columnsView.setOnClickListener { rowAction.action(rowView, obj) }
                endColumnsView?.setOnClickListener { rowAction.action(rowView, obj) }
            } ?: run {
                // Without row actions the click falls back to the deprecated onClickRow, and does
                // nothing when that is null too.
                startColumnsView?.setOnClickListener { onClickRow?.invoke(obj) }
                columnsView.setOnClickListener { onClickRow?.invoke(obj) }
                endColumnsView?.setOnClickListener { onClickRow?.invoke(obj) }
            }

            // Row update callback
            onRowUpdate?.invoke(rowView, obj)
        }

        /**
         * Scroll the rowView.scrollView view.
         */
        fun scrollTo(x: Int) {
            // Scrolling only on a changed offset avoids firing the scroll listener and a needless
            // sync.
            if (scrollView?.scrollX != x)
                scrollView?.scrollTo(x, 0)
        }
    }

    companion object {
        const val IGNORE_NEW_VALUE = -1

        // Row width shared by all adapters, calculated once from the dataTable columns.
        var rowWidth: Int? = null
        const val TAG = "DataTableAdapter"
    }

}
