/*
 * Shows parked receipts in a table and builds the actions a user can take on each row. Each of the
 * three view constructors adds the same columns in the same order: receipt number (sortable
 * through the view model), amount, a table name that appears only when tables are configured, and
 * an actions column. Each constructor also installs the same row-action builder on the adapter.
 * The formatter, model and action callbacks are public properties that the lambdas read only when
 * they run, so they may be assigned after construction and take effect on the next render or tap.
 */
package com.torratix.ecr.screenParkedReceipts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.torratix.ecr.Application
import com.torratix.ecr.R
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.user.AppPermission

/**
 * Each constructor builds its columns and actions on its own, so any change to them must be
 * repeated in all three for the table to look the same however it is created.
 */
class ParkedReceiptsDataTable : DataTable<ReceiptEntity> {
    /**
     * Read each time an amount cell is rendered; while it is null, the cell shows the total's
     * plain string form instead.
     */
    var priceFormatter: PriceFormatter? = null
    /**
     * Supplies table names and the permission check at render time; while it is null, every table
     * cell shows the dash and every row gets no actions.
     */
    var ecrModel: Model? = null

    /**
     * Called with the tapped view and that row's receipt; while unset, the action still appears
     * but tapping it does nothing.
     */
    var primaryAction: ((view: View, receipt: ReceiptEntity) -> Unit)? = null
    var addToTableAction: ((view: View, receipt: ReceiptEntity) -> Unit)? = null
    var deleteAction: ((view: View, receipt: ReceiptEntity) -> Unit)? = null
    var printCopy7Pay: ((view: View, receipt: ReceiptEntity) -> Unit)? = null

    constructor(context: Context) : super(context) {
        // The sort lambda casts viewModel to ParkedReceiptsViewModel, so the table must be bound
        // to that view model type before this column is sorted, or the cast throws.
        addColumns(
            Column(this, context.getString(R.string.closed_receipt_number))
                .text { receipt -> "${context.getString(R.string.order_current_order)} ${receipt.openReceiptNumber}" }
                .sort { p -> (viewModel as ParkedReceiptsViewModel).sortByCreatedAt(p) },
            Column(this, context.getString(R.string.closed_receipt_amount))
                .text { receipt -> priceFormatter?.getSpannableString(receipt.total) ?: "${receipt.total}" }
        )

        // This is decided once, from the Application's model rather than the ecrModel property,
        // which is still null while the constructor runs. If the application context is not
        // Application, or no config or table exists, the column is left out.
        val table = (context.applicationContext as? Application)?.ecrModel?.configService?.config?.table
        // A null table gives a null list, which isNullOrEmpty treats as empty, so the column is
        // added only when at least one table is configured.
        if (!table?.getAllTables().isNullOrEmpty()) {
            addColumn(
                Column(this, context.getString(R.string.table_label))
                    .text { receipt ->
                        val tableName = receipt.receiptTableId?.let {
                            // Looked up on each render; a receipt with no receiptTableId, or with
                            // an id that matches no table, shows "–".
                            ecrModel?.configService?.config?.table?.getTable(it)
                        }?.name
                        return@text tableName ?: "–"
                    }
            )
        }

        // Added after the optional table column, so actions always sit in the last column.
        addColumn(ActionsColumn(this))
        // Rebuilt for each row when asked. Actions are added in the order open, add to table,
        // delete, then print copy, and they appear in that order.
        adapter.onSetRowActions = onSetRowActions@{ _, receipt ->
            val rowActions = mutableListOf<RowAction<ReceiptEntity>>()
            // Comparing with true makes a null model or user service count as lacking permission,
            // which leaves the list empty.
            if (ecrModel?.userService?.currentUserHasPermission(AppPermission.CREATE_EDIT_RECEIPT) == true) {
                rowActions.add(
                    RowAction<ReceiptEntity>(
                        context.getString(R.string.open),
                        null
                    ) { v, c -> primaryAction?.invoke(v, c) })
                rowActions.add(
                    RowAction<ReceiptEntity>(
                        context.getString(R.string.table_locations_add_to_table),
                        null
                    ) { v, c -> addToTableAction?.invoke(v, c) })
                rowActions.add(
                    RowAction<ReceiptEntity>(
                        context.getString(R.string.button_delete),
                        null
                    ) { v, c -> deleteAction?.invoke(v, c) })
                // Only receipts that carry payment response data offer the printCopy7Pay action.
                if (receipt.paymentResponseData != null) {
                    rowActions.add(
                        RowAction<ReceiptEntity>(
                            context.getString(R.string.print_copy_A1_Pocket),
                            null
                        ) { v, c -> printCopy7Pay?.invoke(v, c) })
                }
            }
            return@onSetRowActions rowActions
        }
    }

    /**
     * Used when the view is inflated from layout XML; it repeats the first constructor step for
     * step.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addColumns(
            Column(this, context.getString(R.string.closed_receipt_number))
                .text { receipt -> "${context.getString(R.string.order_current_order)} ${receipt.openReceiptNumber}" }
                .sort { p -> (viewModel as ParkedReceiptsViewModel).sortByCreatedAt(p) },
            Column(this, context.getString(R.string.closed_receipt_amount))
                .text { receipt -> priceFormatter?.getSpannableString(receipt.total) ?: "${receipt.total}" }
        )

        val table = (context.applicationContext as? Application)?.ecrModel?.configService?.config?.table
        // Same one-time check as in the first constructor; tables configured later do not add the
        // column to an existing view.
        if (!table?.getAllTables().isNullOrEmpty()) {
            addColumn(
                Column(this, context.getString(R.string.table_label))
                    .text { receipt ->
                        val tableName = receipt.receiptTableId?.let {
                            ecrModel?.configService?.config?.table?.getTable(it)
                        }?.name
                        return@text tableName ?: "–"
                    }
            )
        }

        addColumn(ActionsColumn(this))
        // Same row-action rules: nothing without CREATE_EDIT_RECEIPT, and the print entry only
        // when payment response data is present.
        adapter.onSetRowActions = onSetRowActions@{ _, receipt ->
            val rowActions = mutableListOf<RowAction<ReceiptEntity>>()
            if (ecrModel?.userService?.currentUserHasPermission(AppPermission.CREATE_EDIT_RECEIPT) == true) {
                rowActions.add(
                    RowAction<ReceiptEntity>(
                        context.getString(R.string.open),
                        null
                    ) { v, c -> primaryAction?.invoke(v, c) })
                rowActions.add(
                    RowAction<ReceiptEntity>(
                        context.getString(R.string.table_locations_add_to_table),
                        null
                    ) { v, c -> addToTableAction?.invoke(v, c) })
                rowActions.add(
                    RowAction<ReceiptEntity>(
                        context.getString(R.string.button_delete),
                        null
                    ) { v, c -> deleteAction?.invoke(v, c) })
                if (receipt.paymentResponseData != null) {
                    rowActions.add(
                        RowAction<ReceiptEntity>(
                            context.getString(R.string.print_copy_A1_Pocket),
                            null
                        ) { v, c -> printCopy7Pay?.invoke(v, c) })
                }
            }
            return@onSetRowActions rowActions
        }
    }

    /**
     * Used when a style attribute is also given; the columns and actions match the other two
     * constructors.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        addColumns(
            Column(this, context.getString(R.string.closed_receipt_number))
                .text { receipt -> "${context.getString(R.string.order_current_order)} ${receipt.openReceiptNumber}" }
                .sort { p -> (viewModel as ParkedReceiptsViewModel).sortByCreatedAt(p) },
            Column(this, context.getString(R.string.closed_receipt_amount))
                .text { receipt -> priceFormatter?.getSpannableString(receipt.total) ?: "${receipt.total}" }
        )

        val table = (context.applicationContext as? Application)?.ecrModel?.configService?.config?.table
        // The table column depends on the configuration at construction time, just as in the other
        // constructors.
        if (!table?.getAllTables().isNullOrEmpty()) {
            addColumn(
                Column(this, context.getString(R.string.table_label))
                    .text { receipt ->
                        val tableName = receipt.receiptTableId?.let {
                            ecrModel?.configService?.config?.table?.getTable(it)
                        }?.name
                        return@text tableName ?: "–"
                    }
            )
        }

        addColumn(ActionsColumn(this))
        // Returns a new list on each call, so permission changes show up the next time the adapter
        // asks for a row's actions.
        adapter.onSetRowActions = onSetRowActions@{ _, receipt ->
            val rowActions = mutableListOf<RowAction<ReceiptEntity>>()
            if (ecrModel?.userService?.currentUserHasPermission(AppPermission.CREATE_EDIT_RECEIPT) == true) {
                rowActions.add(
                    RowAction<ReceiptEntity>(
                        context.getString(R.string.open),
                        null
                    ) { v, c -> primaryAction?.invoke(v, c) })
                rowActions.add(
                    RowAction<ReceiptEntity>(
                        context.getString(R.string.table_locations_add_to_table),
                        null
                    ) { v, c -> addToTableAction?.invoke(v, c) })
                rowActions.add(
                    RowAction<ReceiptEntity>(
                        context.getString(R.string.button_delete),
                        null
                    ) { v, c -> deleteAction?.invoke(v, c) })
                // The same payment-data condition as above controls the print entry.
                if (receipt.paymentResponseData != null) {
                    rowActions.add(
                        RowAction<ReceiptEntity>(
                            context.getString(R.string.print_copy_A1_Pocket),
                            null
                        ) { v, c -> printCopy7Pay?.invoke(v, c) })
                }
            }
            return@onSetRowActions rowActions
        }
    }
}
