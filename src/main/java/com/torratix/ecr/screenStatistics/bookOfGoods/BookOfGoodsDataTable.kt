/*
 * Renders book-of-goods report rows in a DataTable as one row of plain text cells per
 * BookOfGoodsReport. Each of the three constructors registers the same eight text columns and then
 * an ActionsColumn. Each text column builds its cell with createCellView, and its update callback
 * writes one field of the report entity into that cell. Dates go through dateFormatter, numeric
 * values go through priceFormatter, and the document type is turned into a localized title by
 * getDocumentNameByType using model's resources. Those three properties are read only when a cell
 * is updated, not when the table is built, so they should be assigned before rows are bound; rows
 * updated earlier keep their old text until they are updated again.
 */
package com.torratix.ecr.screenStatistics.bookOfGoods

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
import com.torratix.ecrmodel.R as ModelR
import com.torratix.ecrmodel.bookOfGoods.BookOfGoodsProvider
import com.torratix.ecrmodel.bookOfGoods.BookType

import java.util.Date

/**
 * Table whose row entity is BookOfGoodsProvider.BookOfGoodsReport; the column list is fixed by
 * whichever constructor ran, and the order of the addColumns arguments is the column order on
 * screen.
 */
class BookOfGoodsDataTable : DataTable<BookOfGoodsProvider.BookOfGoodsReport> {

    /**
     * Used by the quantity, debit, discharge and fee columns, so quantities are rendered with the
     * same formatting as money amounts.
     */
    var priceFormatter: PriceFormatter? = null
    /**
     * Read by the date column on every cell update; while it is null that column shows a dash.
     */
    var dateFormatter: DateFormatter? = null
    /**
     * Gives getDocumentNameByType a context to load the model module's string resources from;
     * while it is null every document-type cell is empty.
     */
    var model: Model? = null

    /**
     * Programmatic constructor; it builds the same column set as the two XML constructors below,
     * so any change to a column has to be repeated in all three.
     */
    constructor(context: Context) : super(context) {
        addColumns(
            Column<BookOfGoodsProvider.BookOfGoodsReport>(context.getString(R.string.lbl_date))
                .view { createCellView() }
                .onViewUpdate { view, entity, _ ->
                    if (view is TextView) {
                        // The update callback's third argument is ignored; only the view and the
                        // entity drive the cell text.
                        val date = entity.date
                        // A null report date is replaced by the current time, so such a row shows
                        // today's date rather than a blank. The dash appears only when
                        // dateFormatter itself is null or returns null.
                        view.text = dateFormatter?.formatShortDate(context, date ?: Date()) ?: "–"
                    }
                },
            Column<BookOfGoodsProvider.BookOfGoodsReport>(context.getString(R.string.closed_receipt_name))
                .view { createCellView() }
                .onViewUpdate { view, entity, _ ->
                    if (view is TextView) {
                        // A null type becomes the empty string, which matches no BookType name in
                        // getDocumentNameByType and therefore produces an empty cell.
                        view.text = getDocumentNameByType(entity.type ?: "")
                    }
                },
            Column<BookOfGoodsProvider.BookOfGoodsReport>(context.getString(R.string.lbl_book_document))
                .view { createCellView() }
                .onViewUpdate { view, entity, _ ->
                    if (view is TextView) {
                        // A null document number is shown as an empty cell instead of text.
                        view.text = entity.documentNumber ?: ""
                    }
                },
            Column<BookOfGoodsProvider.BookOfGoodsReport>(context.getString(R.string.lbl_book_product))
                .view { createCellView() }
                .onViewUpdate { view, entity, _ ->
                    if (view is TextView) {
                        // A null product name is likewise shown as an empty cell.
                        view.text = entity.productName ?: ""
                    }
                },
            Column<BookOfGoodsProvider.BookOfGoodsReport>(context.getString(R.string.lbl_book_quantity))
                .view { createCellView() }
                .onViewUpdate { view, entity, _ ->
                    if (view is TextView) {
                        // getSpannableString returns styled text, and toString keeps only its
                        // characters, so any spans the formatter adds are dropped from the cell.
                        view.text = priceFormatter?.getSpannableString(entity.productQuantity).toString()
                    }
                },
            Column<BookOfGoodsProvider.BookOfGoodsReport>(context.getString(R.string.lbl_debit) + "/" + context.getString(R.string.discount_lbl))
                .view { createCellView() }
                .onViewUpdate { view, entity, _ ->
                    if (view is TextView) {
                        // The header joins the debit and discount labels with a slash, and the
                        // cell shows the entity's debit value formatted by priceFormatter.
                        view.text = priceFormatter?.getSpannableString(entity.debit).toString()
                    }
                },
            Column<BookOfGoodsProvider.BookOfGoodsReport>(context.getString(R.string.lbl_discharge))
                .view { createCellView() }
                .onViewUpdate { view, entity, _ ->
                    if (view is TextView) {
                        // The discharge value uses the same formatting path as debit and fee.
                        view.text = priceFormatter?.getSpannableString(entity.discharge).toString()
                    }
                },
            Column<BookOfGoodsProvider.BookOfGoodsReport>(context.getString(R.string.lbl_book_fee))
                .view { createCellView() }
                .onViewUpdate { view, entity, _ ->
                    if (view is TextView) {
                        // Last text column; the ActionsColumn added after it is the final column
                        // of the table.
                        view.text = priceFormatter?.getSpannableString(entity.fee).toString()
                    }
                },
            ActionsColumn<BookOfGoodsProvider.BookOfGoodsReport>()
        )
    }

    /**
     * Constructor used when the view is inflated from XML without a default style; the column
     * definitions match the programmatic constructor exactly.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addColumns(
            Column<BookOfGoodsProvider.BookOfGoodsReport>(context.getString(R.string.lbl_date))
                .view { createCellView() }
                .onViewUpdate { view, entity, _ ->
                    if (view is TextView) {
                        // Same null handling as in the first constructor: a missing date falls
                        // back to the current time.
                        val date = entity.date
                        view.text = dateFormatter?.formatShortDate(context, date ?: Date()) ?: "–"
                    }
                },
            Column<BookOfGoodsProvider.BookOfGoodsReport>(context.getString(R.string.closed_receipt_name))
                .view { createCellView() }
                .onViewUpdate { view, entity, _ ->
                    if (view is TextView) {
                        view.text = getDocumentNameByType(entity.type ?: "")
                    }
                },
            Column<BookOfGoodsProvider.BookOfGoodsReport>(context.getString(R.string.lbl_book_document))
                .view { createCellView() }
                .onViewUpdate { view, entity, _ ->
                    if (view is TextView) {
                        view.text = entity.documentNumber ?: ""
                    }
                },
            Column<BookOfGoodsProvider.BookOfGoodsReport>(context.getString(R.string.lbl_book_product))
                .view { createCellView() }
                .onViewUpdate { view, entity, _ ->
                    if (view is TextView) {
                        view.text = entity.productName ?: ""
                    }
                },
            Column<BookOfGoodsProvider.BookOfGoodsReport>(context.getString(R.string.lbl_book_quantity))
                .view { createCellView() }
                .onViewUpdate { view, entity, _ ->
                    if (view is TextView) {
                        view.text = priceFormatter?.getSpannableString(entity.productQuantity).toString()
                    }
                },
            Column<BookOfGoodsProvider.BookOfGoodsReport>(context.getString(R.string.lbl_debit) + "/" + context.getString(R.string.discount_lbl))
                .view { createCellView() }
                .onViewUpdate { view, entity, _ ->
                    if (view is TextView) {
                        view.text = priceFormatter?.getSpannableString(entity.debit).toString()
                    }
                },
            Column<BookOfGoodsProvider.BookOfGoodsReport>(context.getString(R.string.lbl_discharge))
                .view { createCellView() }
                .onViewUpdate { view, entity, _ ->
                    if (view is TextView) {
                        view.text = priceFormatter?.getSpannableString(entity.discharge).toString()
                    }
                },
            Column<BookOfGoodsProvider.BookOfGoodsReport>(context.getString(R.string.lbl_book_fee))
                .view { createCellView() }
                .onViewUpdate { view, entity, _ ->
                    if (view is TextView) {
                        view.text = priceFormatter?.getSpannableString(entity.fee).toString()
                    }
                },
            ActionsColumn<BookOfGoodsProvider.BookOfGoodsReport>()
        )
    }

    /**
     * Constructor used when inflating with a default style attribute; it registers the same nine
     * columns in the same order.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        addColumns(
            Column<BookOfGoodsProvider.BookOfGoodsReport>(context.getString(R.string.lbl_date))
                .view { createCellView() }
                .onViewUpdate { view, entity, _ ->
                    if (view is TextView) {
                        val date = entity.date
                        view.text = dateFormatter?.formatShortDate(context, date ?: Date()) ?: "–"
                    }
                },
            Column<BookOfGoodsProvider.BookOfGoodsReport>(context.getString(R.string.closed_receipt_name))
                .view { createCellView() }
                .onViewUpdate { view, entity, _ ->
                    if (view is TextView) {
                        view.text = getDocumentNameByType(entity.type ?: "")
                    }
                },
            Column<BookOfGoodsProvider.BookOfGoodsReport>(context.getString(R.string.lbl_book_document))
                .view { createCellView() }
                .onViewUpdate { view, entity, _ ->
                    if (view is TextView) {
                        view.text = entity.documentNumber ?: ""
                    }
                },
            Column<BookOfGoodsProvider.BookOfGoodsReport>(context.getString(R.string.lbl_book_product))
                .view { createCellView() }
                .onViewUpdate { view, entity, _ ->
                    if (view is TextView) {
                        view.text = entity.productName ?: ""
                    }
                },
            Column<BookOfGoodsProvider.BookOfGoodsReport>(context.getString(R.string.lbl_book_quantity))
                .view { createCellView() }
                .onViewUpdate { view, entity, _ ->
                    if (view is TextView) {
                        view.text = priceFormatter?.getSpannableString(entity.productQuantity).toString()
                    }
                },
            Column<BookOfGoodsProvider.BookOfGoodsReport>(context.getString(R.string.lbl_debit) + "/" + context.getString(R.string.discount_lbl))
                .view { createCellView() }
                .onViewUpdate { view, entity, _ ->
                    if (view is TextView) {
                        view.text = priceFormatter?.getSpannableString(entity.debit).toString()
                    }
                },
            Column<BookOfGoodsProvider.BookOfGoodsReport>(context.getString(R.string.lbl_discharge))
                .view { createCellView() }
                .onViewUpdate { view, entity, _ ->
                    if (view is TextView) {
                        view.text = priceFormatter?.getSpannableString(entity.discharge).toString()
                    }
                },
            Column<BookOfGoodsProvider.BookOfGoodsReport>(context.getString(R.string.lbl_book_fee))
                .view { createCellView() }
                .onViewUpdate { view, entity, _ ->
                    if (view is TextView) {
                        view.text = priceFormatter?.getSpannableString(entity.fee).toString()
                    }
                },
            ActionsColumn<BookOfGoodsProvider.BookOfGoodsReport>()
        )
    }

    /**
     * Maps a BookType constant name to a localized title. Matching is an exact, case-sensitive
     * comparison with the enum's name, so for example "INVENTORY" resolves to inventory_title
     * while "inventory" or any unknown string yields "". In every branch, a null model, context or
     * resources object also yields "".
     */
    private fun getDocumentNameByType(type: String): String {

        return when (type) {
            // The first four branches resolve resources through the model's applicationContext.
            BookType.INCOMING_RECEIPT.name -> {
                model?.let {
                    it.applicationContext?.let { app ->
                        app.resources?.let {
                            it.getString(ModelR.string.incoming_receipt_title)
                        }
                    }
                } ?: ""
            }
            // Write-off rows get the write_off_title string.
            BookType.WRITE_OFF_GOODS.name -> {
                model?.let {
                    it.applicationContext?.let { app ->
                        app.resources?.let {
                            it.getString(ModelR.string.write_off_title)
                        }
                    }
                } ?: ""
            }
            // Returned incoming receipts get their own title, distinct from incoming receipts.
            BookType.RETURN_INCOMING_RECEIPT.name -> {
                model?.let {
                    it.applicationContext?.let { app ->
                        app.resources?.let {
                            it.getString(ModelR.string.return_incoming_receipt_title)
                        }
                    }
                } ?: ""
            }
            // Inventory documents use inventory_title.
            BookType.INVENTORY.name -> {
                model?.let {
                    it.applicationContext?.let { app ->
                        app.resources?.let {
                            it.getString(ModelR.string.inventory_title)
                        }
                    }
                } ?: ""
            }
            // From here on the branches resolve resources through the model's baseContext instead
            // of its applicationContext; either path falls back to "" when it is null.
            BookType.DAILY_SUM.name -> {
                model?.let {
                    it.baseContext?.let { app ->
                        app.resources?.let {
                            it.getString(ModelR.string.lbl_daily_revenue)
                        }
                    }
                } ?: ""
            }
            // Discount entries use the lbl_discounts label.
            BookType.DISCOUNTS.name -> {
                model?.let {
                    it.baseContext?.let { app ->
                        app.resources?.let {
                            it.getString(ModelR.string.lbl_discounts)
                        }
                    }
                } ?: ""
            }
            // Price-change documents use price_change_title.
            BookType.PRICE_CHANGE.name -> {
                model?.let {
                    it.baseContext?.let { app ->
                        app.resources?.let {
                            it.getString(ModelR.string.price_change_title)
                        }
                    }
                } ?: ""
            }
            // Last named type; any string not matched above falls through to the else branch and
            // yields an empty title.
            BookType.TRANSFORMATION.name -> {
                model?.let {
                    it.baseContext?.let { app ->
                        app.resources?.let {
                            it.getString(ModelR.string.transform_title)
                        }
                    }
                } ?: ""
            }
            else -> {
                ""
            }
        }
    }

    /**
     * Returns a new TextView on every call, so cells never share a view. It wraps the view's own
     * context in the DataTableBodyCell style, which acts as the TextView's theme.
     */
    private fun createCellView(): View = TextView(ContextThemeWrapper(context, R.style.DataTableBodyCell))
}
