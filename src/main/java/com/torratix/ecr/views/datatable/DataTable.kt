/*
 * Builds a vertical table: the header row goes first, then the RecyclerView that takes the
 * remaining height, then the empty text, and the footer only after createFooterRow. Columns are
 * set up through Column's chained calls and then added; each add rebuilds the header from all
 * columns, so titles, widths and sort actions must be set before that. Rows come as a paged list
 * from the view model's live data into the shared adapter. Sideways scrolls of the centre cells go
 * to the adapter through syncScroll, and its onScrollChanged moves the header and footer to the
 * same x.
 */
package com.torratix.ecr.views.datatable

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.torratix.ecr.R
import com.torratix.ecr.views.ECRHorizontalScrollView

/**
 * A table of rows of T: a header row with the column titles (a click on a sortable title sorts by
 * it), the rows in a paged RecyclerView, a text shown while there are no rows and, when a footer
 * text is set on a column, a footer row built from [footerRowEntity].
 * The centre columns of the header, the rows and the footer scroll sideways together.
 */
open class DataTable<T : Comparable<T>> : LinearLayout {

    /**
     * START and END cells go into fixed groups at the row's edges; CENTER cells go into the middle
     * group.
     */
    enum class Position { START, CENTER, END }

    /**
     * One entry of a row's actions: the first one of a row is also its click action.
     */
    class RowAction<T>(text: String, val icon: Int? = null, val action: (View, T) -> Unit) {
        val name: String = text
    }

    /**
     * Makes the view of a column in each row and binds the row's model to it.
     */
    class Cell<T : Comparable<T>> {
        /**
         * The built-in factories return null while the column's dataTable is unset, because they
         * need its context.
         */
        var viewFactory: (() -> View?)? = null
        var onUpdate: ((View, T, DataTableAdapter.DataTableRowHolder<T>) -> Unit)? = null
    }

    /**
     * dataTable is normally left null here and set by addColumns.
     */
    open class Column<T : Comparable<T>>(dataTable: DataTable<T>? = null, val title: String? = null) {

        constructor(title: String?) : this(null, title)

        /**
         * Set when the column is added to a table; the cell views are made with its context.
         */
        var dataTable: DataTable<T>? = dataTable
            internal set

        var width: Int? = null
        var weight: Float? = null
        /**
         * Decides which of the row's three groups holds the cell; only CENTER cells scroll
         * sideways.
         */
        var position: Position = Position.CENTER

        val cell = Cell<T>()

        /**
         * It is read only when the header is built, so it must be set before the column is added.
         */
        var sortAction: ((Int) -> Unit)? = null
            private set

        /**
         * It is evaluated on every footer redraw, so it can read footerRowEntity as it is at that
         * moment.
         */
        var footerText: (() -> CharSequence?)? = null
            private set

        private var onViewUpdate: ((View, T, DataTableAdapter.DataTableRowHolder<T>) -> Unit)? = null

        /**
         * A null textSizeSp keeps the view's default text size.
         */
        private fun textColumn(textSizeSp: Float?, text: (T) -> CharSequence?): Column<T> {
            cell.viewFactory = {
                dataTable?.let { table ->
                    MaterialTextView(table.context).apply {
                        textSizeSp?.let { setTextSize(TypedValue.COMPLEX_UNIT_SP, it) }
                        gravity = Gravity.CENTER_VERTICAL
                        val padding = resources.getDimensionPixelSize(R.dimen.standard_margin)
                        setPadding(padding, padding, padding, padding)
                    }
                }
            }
            // The text is set before onViewUpdate runs, so onViewUpdate can restyle it or replace
            // it.
            cell.onUpdate = { view, obj, holder ->
                val value = text(obj)
                (view as? MaterialTextView)?.text = value
                onViewUpdate?.invoke(view, obj, holder)
            }
            return this
        }

        fun text(text: (T) -> CharSequence?): Column<T> = textColumn(null, text)

        fun textSmall(text: (T) -> CharSequence?): Column<T> = textColumn(SMALL_TEXT_SIZE_SP, text)

        /**
         * A custom cell view; [onViewUpdate] binds the row's model to it.
         */
        fun view(viewFactory: () -> View?): Column<T> {
            cell.viewFactory = viewFactory
            // Without onViewUpdate, a custom view is never bound to its row.
            cell.onUpdate = { view, obj, holder -> onViewUpdate?.invoke(view, obj, holder) }
            return this
        }

        /**
         * Called on every bind after the cell is filled, with the row's holder.
         */
        fun onViewUpdate(onViewUpdate: (View, T, DataTableAdapter.DataTableRowHolder<T>) -> Unit): Column<T> {
            // A later call replaces the earlier callback.
            this.onViewUpdate = onViewUpdate
            return this
        }

        /**
         * Makes the title clickable: each click sorts the other way (1 ascending, -1 descending).
         */
        fun sort(sortAction: (Int) -> Unit): Column<T> {
            this.sortAction = sortAction
            return this
        }

        fun footerRowText(footerText: () -> CharSequence?): Column<T> {
            this.footerText = footerText
            return this
        }
    }

    /**
     * Column with the row actions menu, kept at the end of the row.
     */
    open class ActionsColumn<T : Comparable<T>>(dataTable: DataTable<T>? = null) : Column<T>(dataTable, "") {
        init {
            // With weight 0 the column keeps its own width, or the default width, and takes no
            // extra space.
            weight = 0f
            position = Position.END
            // this.dataTable reads the column's property, which addColumns sets later, so the cell
            // works even when null is passed here.
            cell.viewFactory = { this.dataTable?.let { RowActionsView<T>(it.context) } }
            cell.onUpdate = { view, obj, holder -> (view as? RowActionsView<T>)?.update(view, obj, holder) }
        }
    }

    private val _columns = mutableListOf<Column<T>>()
    val columns: List<Column<T>>
        get() = _columns

    /**
     * Two rows are the same item when compareTo returns 0, so T's ordering must single out each
     * row; equals then decides whether the row is redrawn. E.g. two models with the same key but a
     * changed amount are one item with changed contents.
     */
    val adapter: DataTableAdapter<T> = DataTableAdapter(this, object : DiffUtil.ItemCallback<T>() {
        override fun areItemsTheSame(oldItem: T, newItem: T): Boolean = oldItem.compareTo(newItem) == 0
        override fun areContentsTheSame(oldItem: T, newItem: T): Boolean = oldItem == newItem
    })

    fun getViewModel() = viewModel
    @get:JvmName("viewModelValue") var viewModel: DataTableViewModel<T>? = null
        private set

    var recyclerView: RecyclerView? = null
        private set

    var emptyDataTextView: MaterialTextView? = null
        private set

    private var headerRow: View? = null
    /**
     * null until createFooterRow has run; addColumns and updateFooterRow check for it.
     */
    private var footerRow: View? = null

    /**
     * The model shown in the footer row; setting it redraws the footer texts.
     */
    fun setFooterRowEntity(footerRowEntity: T?) { this.footerRowEntity = footerRowEntity }
    @set:JvmName("assignFooterRowEntity") var footerRowEntity: T? = null
        set(value) {
            field = value
            updateFooterRow()
        }

    /**
     * Filled by addOnScrolledToBottomCallback; every callback is called, in order, on each
     * downward scroll.
     */
    private val onScrolledToBottomCallbacks = mutableListOf<(Boolean, Boolean) -> Unit>()
    private val onScrollUpCallbacks = mutableListOf<(Int, Int) -> Unit>()

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    /**
     * Called from the constructors, so an override of onCreateColumns or onCreateViews runs before
     * the subclass's own property initializers.
     */
    private fun init() {
        orientation = VERTICAL
        // If columns are added here, the header is already in place before the list; adding it at
        // index 0 keeps it on top either way.
        onCreateColumns()
        onCreateViews()
    }

    /**
     * Subclasses add columns here or in their constructors; the views follow the columns.
     */
    open fun onCreateColumns() = Unit

    open fun onCreateViews() {
        recyclerView = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@DataTable.adapter
            addItemDecoration(EcrItemDecoration(context))
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (dy > 0) {
                        // canScrollVertically(1) is false once the last row is fully shown; the
                        // callbacks then get (true, false), and otherwise (false, true).
                        val reachedBottom = !recyclerView.canScrollVertically(1)
                        onScrolledToBottomCallbacks.forEach { it(reachedBottom, !reachedBottom) }
                    } else if (dy < 0) {
                        // dy is negative here, e.g. -30 after a 30-pixel move upward.
                        onScrollUpCallbacks.forEach { it(recyclerView.height, dy) }
                    }
                }
            })
        }
        emptyDataTextView = MaterialTextView(context).apply {
            gravity = Gravity.CENTER
            val padding = resources.getDimensionPixelSize(R.dimen.standard_margin)
            setPadding(padding, padding, padding, padding)
            text = context.getString(R.string.datatable_no_data)
            visibility = View.GONE
        }
        // A height of 0 with weight 1 lets the list fill whatever space the header, the empty text
        // and the footer leave.
        addView(recyclerView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(emptyDataTextView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Keeps the header and footer at the rows' horizontal offset; a view already at x is
        // skipped, so it is not scrolled again to where it already is.
        adapter.onScrollChanged = { x, _ ->
            (headerRow?.findViewById<View>(R.id.centerScrollView))?.let { if (it.scrollX != x) it.scrollTo(x, 0) }
            (footerRow?.findViewById<View>(R.id.centerScrollView))?.let { if (it.scrollX != x) it.scrollTo(x, 0) }
        }
    }

    fun addColumn(column: Column<T>) = addColumns(column)

    /**
     * Each added column gets this table; then the header is rebuilt for all columns, and the
     * footer too if one exists. A footer is never created here.
     */
    fun addColumns(vararg columns: Column<T>) {
        columns.forEach { column ->
            column.dataTable = this
            _columns.add(column)
        }
        createHeaderRow()
        if (footerRow != null) createFooterRow()
    }

    /**
     * Header row with the column titles, placed above the rows.
     */
    private fun createHeaderRow() {
        // The old header is removed first, so a rebuild never leaves two.
        headerRow?.let { removeView(it) }
        val row = createRow { column ->
            MaterialTextView(context).apply {
                text = column.title
                gravity = Gravity.CENTER_VERTICAL
                val padding = resources.getDimensionPixelSize(R.dimen.standard_margin)
                setPadding(padding, padding, padding, padding)
                column.sortAction?.let { sortAction ->
                    var order = SORT_DESCENDING
                    setOnClickListener {
                        order = -order
                        sortAction(order)
                    }
                }
            }
        }
        headerRow = row
        // Index 0 keeps the header above the list.
        addView(row, 0, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Footer row with the columns' footer texts, placed below the rows.
     */
    fun createFooterRow() {
        // Calling this again replaces the footer; it is appended after the empty text.
        footerRow?.let { removeView(it) }
        val row = createRow { column ->
            MaterialTextView(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                val padding = resources.getDimensionPixelSize(R.dimen.standard_margin)
                setPadding(padding, padding, padding, padding)
            }
        }
        footerRow = row
        addView(row, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        updateFooterRow()
    }

    private fun updateFooterRow() {
        // Nothing is done until createFooterRow has run.
        val row = footerRow ?: return
        // Cells are found by the index tag set in createRow; a column without footer text gets an
        // empty cell.
        columns.forEachIndexed { index, column ->
            row.findViewWithTag<MaterialTextView>(index)?.text = column.footerText?.invoke() ?: ""
        }
    }

    /**
     * A row laid out like the adapter's rows, with one view per column tagged by its index.
     */
    private fun createRow(cellView: (Column<T>) -> View): View {
        // Inflated without a parent; the caller adds it to the table.
        val row = inflate(context, R.layout.holder_datatable_row, null)
        val start: LinearLayout = row.findViewById(R.id.startColumns)!!
        val center: LinearLayout = row.findViewById(R.id.columns)!!
        val end: LinearLayout = row.findViewById(R.id.endColumns)!!
        val defaultWidth = resources.getDimensionPixelSize(R.dimen.datatable_default_column_width)
        // The start and end groups stay hidden unless a column is placed in them.
        start.visibility = View.GONE
        end.visibility = View.GONE
        columns.forEachIndexed { index, column ->
            val view = cellView(column)
            view.tag = index
            // E.g. a null width and a null weight give the default width with weight 1, while
            // ActionsColumn's weight 0 keeps it at exactly its width.
            view.layoutParams = LayoutParams(column.width ?: defaultWidth, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                weight = column.weight ?: 1f
            }
            when (column.position) {
                Position.START -> start.apply { visibility = View.VISIBLE }.addView(view)
                Position.END -> end.apply { visibility = View.VISIBLE }.addView(view)
                else -> center.addView(view)
            }
        }
        // The header and the footer both pass headerUuid to syncScroll as their source.
        row.findViewById<ECRHorizontalScrollView>(R.id.centerScrollView)?.onScrollChanged = { x, _, _, _ ->
            adapter.syncScroll(x, headerUuid)
        }
        return row
    }

    /**
     * One id per table, shared by its header and its footer.
     */
    private val headerUuid = java.util.UUID.randomUUID()

    /**
     * Shows the view model's pages while the owner is alive.
     */
    /** The owner the rows are shown for, once a view model is set. */
    var lifecycleOwner: LifecycleOwner? = null
        private set

    fun setViewModel(viewModel: DataTableViewModel<T>, lifecycleOwner: LifecycleOwner) {
        this.viewModel = viewModel
        this.lifecycleOwner = lifecycleOwner
        // The observer is tied to lifecycleOwner, so no pages arrive once the owner is destroyed.
        viewModel.liveData.observe(lifecycleOwner) { pagedList ->
            adapter.submitList(pagedList)
        }
    }

    /**
     * Redraws the table and reloads its rows from the view model's data source.
     */
    override fun invalidate() {
        super.invalidate()
        // Every invalidate() call on this view, whoever makes it, also invalidates the data source
        // of the list shown now; with no view model or no list yet, only the redraw happens.
        viewModel?.liveData?.value?.dataSource?.invalidate()
    }

    /**
     * Redraws the rows and the footer from the current list, e.g. after the footer entity changed.
     */
    fun notifyDataSetChanged() {
        // Only the rows are bound again; footer texts change through footerRowEntity or
        // createFooterRow.
        adapter.notifyDataSetChanged()
    }

    fun scrollToStart() {
        recyclerView?.scrollToPosition(0)
    }

    /**
     * [callback] gets (reached the bottom, still on the way to it) on each downward scroll.
     */
    fun addOnScrolledToBottomCallback(callback: (Boolean, Boolean) -> Unit) {
        onScrolledToBottomCallbacks.add(callback)
    }

    /**
     * [callback] gets (the list's height, the scrolled amount) on each upward scroll.
     */
    fun addOnScrollUpCallback(callback: (Int, Int) -> Unit) {
        onScrollUpCallbacks.add(callback)
    }

    companion object {
        const val TAG = "DataTable"
        private const val SMALL_TEXT_SIZE_SP = 12f
        private const val SORT_DESCENDING = -1
    }
}
