/*
 * Shows proforma-invoice receipts as a table with four text columns and an actions column, and
 * gives each row edit, delete, print, create-order and cancel actions that pass the clicked view
 * and receipt to callbacks the caller sets. Each constructor calls initialize, which registers the
 * columns and the row-action provider with the table's adapter. The formatters and callbacks are
 * nullable properties set after construction, and cells and actions read them only when they
 * update or fire.
 */
package com.torratix.ecr.screenStatistics.proformaInvoice

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import com.torratix.ecr.R
import com.torratix.ecr.formatters.DateFormatter
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

open class ProformaInvoicesDataTable : DataTable<ReceiptEntity> {

    /**
     * Read each time a date cell updates; while it is null, every date cell shows "-".
     */
    var dateFormatter: DateFormatter? = null
    var priceFormatter: PriceFormatter? = null
    var ecrModel: Model? = null

    /**
     * These callbacks are looked up when an action fires, not when rows are built, so they can be
     * set or replaced after initialize; a null callback makes its action do nothing.
     */
    var primaryAction: ((view: View, item: ReceiptEntity) -> Unit)? = null
    var deleteAction: ((view: View, item: ReceiptEntity) -> Unit)? = null
    var printAction: ((view: View, item: ReceiptEntity) -> Unit)? = null
    var createOrderAction: ((view: View, item: ReceiptEntity) -> Unit)? = null
    var cancelProformaAction: ((view: View, item: ReceiptEntity) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initialize()
    }

    /**
     * Runs from the superclass constructor chain, so an override in a subclass sees that
     * subclass's own properties still uninitialized.
     */
    open fun initialize() {
        addColumns(
            Column<ReceiptEntity>(context.getString(R.string.proforma_invoices_number))
                .view { createCellView() }
                .onViewUpdate { view, item, _ ->
                    if (view is TextView) {
                        view.text = item.openReceiptNumber
                    }
                },
            Column<ReceiptEntity>(context.getString(R.string.proforma_invoices_date_time))
                .view { createCellView() }
                .onViewUpdate { view, item, _ ->
                    if (view is TextView) {
                        // A missing createdAt and a missing dateFormatter both give "-".
                        view.text = item.createdAt?.let { dateFormatter?.formatShortDateTime(context, it) } ?: "-"
                    }
                },
            Column<ReceiptEntity>(context.getString(R.string.proforma_invoices_client))
                .view { createCellView() }
                .onViewUpdate { view, item, _ ->
                    if (view is TextView) {
                        // A receipt with no partner name shows "-" instead of an empty cell.
                        view.text = item.partnerName ?: "-"
                    }
                },
            Column<ReceiptEntity>(context.getString(R.string.proforma_invoices_amount))
                .view { createCellView() }
                .onViewUpdate { view, item, _ ->
                    if (view is TextView) {
                        // Without a priceFormatter, the raw total's toString is shown unformatted.
                        view.text = priceFormatter?.getSpannableString(item.total) ?: item.total.toString()
                    }
                },
            ActionsColumn()
        )
        // Builds a new list of five actions for every row; the receipt argument is ignored, so all
        // rows get the same actions in this order.
        adapter.setOnSetRowActions { _, receipt ->
            mutableListOf<RowAction<ReceiptEntity>>(
                RowAction(context.getString(R.string.button_edit), null) { view, obj -> primaryAction?.invoke(view, obj) },
                RowAction(context.getString(R.string.button_delete), null) { view, obj -> deleteAction?.invoke(view, obj) },
                RowAction(context.getString(R.string.btn_print), null) { view, obj -> printAction?.invoke(view, obj) },
                RowAction(context.getString(R.string.proforma_invoices_create_order), null) { view, obj -> createOrderAction?.invoke(view, obj) },
                RowAction(context.getString(android.R.string.cancel), null) { view, obj -> cancelProformaAction?.invoke(view, obj) }
            )
        }
    }

    /**
     * The theme wrapper applies the DataTableBodyCell style; every cell is a TextView, which each
     * column's update lambda checks before setting text.
     */
    fun createCellView(): View = TextView(ContextThemeWrapper(context, R.style.DataTableBodyCell))
}
