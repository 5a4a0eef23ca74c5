/*
 * Shows table locations as rows with an up button, a down button, an index column, a name column
 * and an actions column holding Edit and Delete. All three view constructors build the same
 * columns and row actions. The owner sets primaryAction, deleteAction and moveAction. They are
 * read only when a click happens, so they can be assigned after construction. Reordering casts
 * viewModel to TableLocationsViewModel and calls updateIndexes, whose completion block runs
 * moveAction and then invalidates the view.
 */
package com.torratix.ecr.screenParkedReceipts

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.torratix.ecr.R
import com.torratix.ecr.screenParkedReceipts.viewModels.TableLocationsViewModel
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.config.entities.TableLocation
import com.google.android.material.button.MaterialButton

class LocationsDataTable: DataTable<TableLocation> {
    companion object {
        const val TAG = "LocationsDataTable"
        /**
         * Fixed width for the index column, which is set to weight 0.
         */
        const val COLUMN_INDEX_WIDTH = 100
        const val COLUMN_BUTTON_WIDTH = 44
    }

    /**
     * Runs when a row's Edit action is clicked; while null, Edit does nothing.
     */
    var primaryAction: ((view: View, entity: TableLocation) -> Unit)? = null
    /**
     * Runs when a row's Delete action is clicked; while null, Delete does nothing.
     */
    var deleteAction: ((view: View, entity: TableLocation) -> Unit)? = null
    /**
     * Runs in the updateIndexes completion block after a move, just before the view is
     * invalidated.
     */
    var moveAction: (() -> Unit)? = null

    /**
     * Columns are added in this order: up button, down button, index, name, actions.
     */
    constructor(context: Context) : super(context) {
        addColumns(
            sortButtonColumn(R.drawable.ic_drop_up) { location -> moveItemUp(location) },
            sortButtonColumn(R.drawable.ic_drop_down) { location -> moveItemDown(location) },
            Column(this, "#").text { location -> location.index.toString() }.apply {
                weight = 0f
                width = COLUMN_INDEX_WIDTH
            },
            Column(this, context.getString(R.string.table_locations_data_table_name)).text { location -> location.name.toString() },
            ActionsColumn(this)
        )
        // The lambda ignores both parameters, so every row gets the same two actions.
        adapter.setOnSetRowActions { _, _ -> listOf(
            RowAction(context.getString(R.string.button_edit), null) { view, entity -> primaryAction?.invoke(view, entity) },
            RowAction(context.getString(R.string.button_delete), null) { view, entity -> deleteAction?.invoke(view, entity) }
        )}
    }

    /**
     * Repeats the one-argument constructor's setup, so a change to the columns or actions must be
     * made in all three constructors.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addColumns(
            sortButtonColumn(R.drawable.ic_drop_up) { location -> moveItemUp(location) },
            sortButtonColumn(R.drawable.ic_drop_down) { location -> moveItemDown(location) },
            Column(this, "#").text { location -> location.index.toString() }.apply {
                weight = 0f
                width = COLUMN_INDEX_WIDTH
            },
            Column(this, context.getString(R.string.table_locations_data_table_name)).text { location -> location.name.toString() },
            ActionsColumn(this)
        )
        adapter.setOnSetRowActions { _, _ -> listOf(
            RowAction(context.getString(R.string.button_edit), null) { view, entity -> primaryAction?.invoke(view, entity) },
            RowAction(context.getString(R.string.button_delete), null) { view, entity -> deleteAction?.invoke(view, entity) }
        )}
    }

    /**
     * Same setup as the other two constructors.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        addColumns(
            sortButtonColumn(R.drawable.ic_drop_up) { location -> moveItemUp(location) },
            sortButtonColumn(R.drawable.ic_drop_down) { location -> moveItemDown(location) },
            Column(this, "#").text { location -> location.index.toString() }.apply {
                weight = 0f
                width = COLUMN_INDEX_WIDTH
            },
            Column(this, context.getString(R.string.table_locations_data_table_name)).text { location -> location.name.toString() },
            ActionsColumn(this)
        )
        adapter.setOnSetRowActions { _, _ -> listOf(
            RowAction(context.getString(R.string.button_edit), null) { view, entity -> primaryAction?.invoke(view, entity) },
            RowAction(context.getString(R.string.button_delete), null) { view, entity -> deleteAction?.invoke(view, entity) }
        )}
    }

    // Narrow icon button column at the start of the row that runs onClick for its row's location
    private fun sortButtonColumn(
        icon: Int,
        onClick: (location: TableLocation) -> Unit
    ): Column<TableLocation> {
        return Column<TableLocation>(this, "").apply {
            view {
                (LayoutInflater.from(this@LocationsDataTable.context).inflate(R.layout.view_data_table_button, null, false) as MaterialButton).apply {
                    // The drawable is loaded with a null theme.
                    this.icon = this@LocationsDataTable.context.resources.getDrawable(icon, null)
                }
            }
            weight = 0f
            width = COLUMN_BUTTON_WIDTH
            position = Position.START
            // The listener is reset on every update, so a reused button acts on the location now
            // bound to it, not the one it was first created for.
            onViewUpdate { view, location, _ ->
                view as MaterialButton
                view.setOnClickListener {
                    onClick.invoke(location)
                }
            }
        }
    }

    internal fun moveItemUp(location: TableLocation) {
        // Throws ClassCastException if the table's view model is not a TableLocationsViewModel.
        val viewModel = viewModel as TableLocationsViewModel
        // PREVIOUS moves the location toward the start. updateIndexes decides when the completion
        // block runs.
        viewModel.updateIndexes(location, TableLocationsViewModel.Direction.PREVIOUS) {
            moveAction?.invoke()
            invalidate()
        }
    }

    /**
     * Mirror of moveItemUp, using NEXT.
     */
    internal fun moveItemDown(location: TableLocation) {
        val viewModel = viewModel as TableLocationsViewModel
        viewModel.updateIndexes(location, TableLocationsViewModel.Direction.NEXT) {
            moveAction?.invoke()
            invalidate()
        }
    }

}
