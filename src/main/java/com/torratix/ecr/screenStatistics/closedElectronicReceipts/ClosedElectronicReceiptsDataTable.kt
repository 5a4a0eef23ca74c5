/*
 * Shows closed receipts as a table with one column per receipt attribute plus an actions column,
 * and builds each row's action menu. Every constructor calls initializeClosedElectronicReceipts,
 * which registers all columns and the adapter callbacks; the adapter then calls the cell,
 * row-update and row-action lambdas for each receipt. Text cells share onViewUpdate, which colors
 * text from the receipt's cancel and return state and from a provider lookup. The model, the
 * formatters and the callbacks are all optional: when null, cells fall back to plain text or "-",
 * and the matching actions are left out or do nothing.
 */
package com.torratix.ecr.screenStatistics.closedElectronicReceipts

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import com.torratix.ecr.Application
import com.torratix.ecr.R
import com.torratix.ecr.formatters.DateFormatter
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.CheckmarkField
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

open class ClosedElectronicReceiptsDataTable : DataTable<ReceiptEntity> {

    /**
     * Supplies the receipt provider, the settings and the application; while null there are no
     * payment methods, no email action and no cancel action.
     */
    var ecrModel: Model? = null

    var dateFormatter: DateFormatter? = null
    var priceFormatter: PriceFormatter? = null
    var paymentMethodFilter: String? = null

    /**
     * Details and print rows are always offered even when their callback is null, in which case
     * choosing them does nothing; return and cancel rows appear only if their callback is set when
     * the actions are built.
     */
    var primaryAction: ((View?, ReceiptEntity) -> Unit)? = null
    var printAction: ((View?, ReceiptEntity) -> Unit)? = null
    var returnGoodsAction: ((View?, ReceiptEntity) -> Unit)? = null
    var cancelReceiptAction: ((View?, ReceiptEntity) -> Unit)? = null
    var showSendEmailDialogAction: ((View?, ReceiptEntity) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initializeClosedElectronicReceipts()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initializeClosedElectronicReceipts()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initializeClosedElectronicReceipts()
    }

    /**
     * Joins the paymentMethod of every unreturned payment, one per line, and trim drops the final
     * newline; for example, "Cash" and "Card" give "Cash\nCard". A missing id, missing provider or
     * empty list gives "-".
     */
    private fun getPaymentMethods(receipt: ReceiptEntity): String {
        val list = receipt._id?.let {
            ecrModel?.receiptProvider?.getUnreturnedPayments(it)
        }
        return if (!list.isNullOrEmpty()) {
            val sb = StringBuilder()
            for (entry in list) {
                sb.append(entry.paymentMethod)
                sb.append("\n")
            }
            sb.toString().trim()
        } else {
            "-"
        }
    }

    /**
     * Runs once from each constructor, after the superclass is set up, so the adapter already
     * exists.
     */
    open fun initializeClosedElectronicReceipts() {

        val closedReceiptNumberColumn = Column<ReceiptEntity>(this, context.getString(R.string.closed_receipt_number))
                .view {
                    createCellView()
                }.onViewUpdate { view, data, _ ->
                    onViewUpdate(view, data, "${data.closedReceiptNumber}")
                }

        val closedReceiptNameColumn = Column<ReceiptEntity>(this, context.getString(R.string.closed_receipt_name))
                .view {
                    createCellView()
                }.onViewUpdate { view, data, _ ->
                    onViewUpdate(view, data, "${data.name}")
                }

        // Reads the "merState" entry of fisc_meta; a missing map or key shows "-".
        val statusColumn = Column<ReceiptEntity>(this, context.getString(R.string.lbl_electronic_receipt_status))
            .view {
                createCellView()
            }.onViewUpdate { view, data, _ ->
                onViewUpdate(view, data, data.fisc_meta?.get("merState")?.toString() ?: "-")
            }

        // Without a priceFormatter the raw total is shown as plain text.
        val closedReceiptAmountColumn = Column<ReceiptEntity>(this, context.getString(R.string.closed_receipt_amount))
                .view {
                    createCellView()
                }.onViewUpdate { view, data, _ ->
                    onViewUpdate(view, data, priceFormatter?.getSpannableString(data.total)
                            ?: "${data.total}")
                }

        val closedReceiptDateColumn = Column<ReceiptEntity>(this, context.getString(R.string.closed_receipt_date))
                .view {
                    createCellView()
                }.onViewUpdate { view, data, _ ->
                    val closedReceiptDate = data.closedAt
                    // When closedAt is null the cell is not updated at all; with no dateFormatter
                    // it is set to empty text.
                    closedReceiptDate?.let {
                        onViewUpdate(view, data, dateFormatter?.formatShortDateTime(context, closedReceiptDate) ?: "")
                    }

                }

        val paymentMethodsColumn = Column<ReceiptEntity>(this, context.getString(R.string.payment_method))
                .view {
                    createCellView()
                }.onViewUpdate { view, data, _ ->
                    onViewUpdate(view, data, getPaymentMethods(data))
                }

        // This cell uses a checkmark view and skips onViewUpdate, so the receipt state colors do
        // not apply to it.
        val fiscalizedColumn = Column<ReceiptEntity>(this, context.getString(R.string.closed_receipt_fiscalized))
                .view {
                    CheckmarkField.createActionIconView(context)
                }.onViewUpdate { view, data, _ ->
                    CheckmarkField.updateCheckMarkView(context, view, data.fiscalized, true)
                }

        // Adding all columns to the table
        addColumns(
                closedReceiptNumberColumn,
                closedReceiptNameColumn,
                statusColumn,
                closedReceiptAmountColumn,
                closedReceiptDateColumn,
                paymentMethodsColumn,
                fiscalizedColumn,
                ActionsColumn(this)
        )

        // Each row's background is set again whenever the adapter updates that row.
        adapter.onRowUpdate = { view, data ->
            changeBackgroundColor(view, data)
        }

        // The action list is rebuilt from the receipt's current state every time it is requested,
        // with details and print always first.
        adapter.setOnSetRowActions { _, data ->

            val rowActions = ArrayList<RowAction<ReceiptEntity>>()

            rowActions.add(RowAction(
                    text = context.getString(R.string.closed_receipt_details),
                    action = { view, data ->
                        primaryAction?.invoke(view, data)
                    }
            ))

            rowActions.add(RowAction(
                    text = context.getString(R.string.btn_print),
                    action = { view, data ->
                        printAction?.invoke(view, data)
                    }
            ))

            // Email is offered only when the model's application context is the app's Application
            // and receiptPublisherEnabled is true; null counts as disabled.
            val app: Application? = ecrModel?.applicationContext as? Application
            app?.receiptPublisherEnabled?.let { receiptPublisherEnabled ->
                if(receiptPublisherEnabled) {
                    rowActions.add(RowAction(
                        text = context.getString(R.string.send_email),
                        action = { view, data ->
                            showSendEmailDialogAction?.invoke(view, data)
                        }
                    ))
                }
            }

            // Goods can be returned only from a receipt that is not itself a cancellation, not
            // cancelled, not a return, and not an e-invoice.
            if (data.cancelsReceiptId == null && data.cancelled != true && data.returnsGoodsFromId == null && returnGoodsAction != null) {
                if (data.eInvoice != true) {
                    rowActions.add(RowAction(
                        text = context.getString(R.string.closed_receipt_return_goods),
                        action = { view, data ->
                            returnGoodsAction?.invoke(view, data)
                        }
                    ))
                }
            }

            // A missing id or provider counts as no returned goods.
            val hasReceiptWithReturnedGoods = data._id?.let { id ->
                ecrModel?.receiptProvider?.receiptWithReturnedGoodsExists(id)
            } ?: false

            // Cancelling needs the same conditions as returning, and also that no goods were
            // returned from this receipt and that the training mode matches.
            if (data.cancelsReceiptId == null && data.cancelled != true &&
                data.returnsGoodsFromId == null && cancelReceiptAction != null && !hasReceiptWithReturnedGoods &&
                checkForCorrectMode(data)) {

                if (data.eInvoice != true) {
                    rowActions.add(
                        RowAction(
                            text = context.getString(R.string.receipt_cancel_title),
                            action = { view, data ->
                                cancelReceiptAction?.invoke(view, data)
                            }
                        )
                    )
                }
            }

            rowActions
        }
    }

    /**
     * True only when the settings' training mode and the receipt's training flag are both true or
     * both false; a null on either side, for example when ecrModel is unset, gives false.
     */
    private fun checkForCorrectMode(data: ReceiptEntity): Boolean {
        return ((ecrModel?.settingsProvider?.trainingMode == true && data.isTrainingReceipt() == true)
                || (ecrModel?.settingsProvider?.trainingMode == false && data.isTrainingReceipt() == false))
    }

    /**
     * Training receipts get the dimmed background; all other types get the regular one.
     */
    private fun changeBackgroundColor(view: View, data: ReceiptEntity) {
        val regularColor = context.resources.getColor(R.color.colorBackground, null)
        val hintColor = context.resources.getColor(R.color.colorBackgroundDimmed, null)

        if (data.receiptType == ReceiptEntity.Companion.ReceiptType.TRAINING) {
            view.setBackgroundColor(hintColor)
        } else {
            view.setBackgroundColor(regularColor)
        }
    }

    /**
     * The theme wrapper applies the body cell style to each new text cell.
     */
    private fun createCellView(): View {
        return TextView(ContextThemeWrapper(context, R.style.DataTableBodyCell))
    }

    /**
     * Later checks override earlier ones: black by default, gray for cancellation or return
     * receipts, then warning when the receipt is cancelled. A cancelled receipt that is also a
     * return therefore ends up warning-colored. Views that are not TextViews are left unchanged.
     */
    private fun onViewUpdate(view: View, data: ReceiptEntity, text: CharSequence) {

        if (view is TextView) {
            view.text = text
            view.setTextColor(Color.BLACK)
            if (data.cancelsReceiptId != null || data.returnsGoodsFromId != null) {
                view.setTextColor(Color.GRAY)
            }
            if (data.cancelled == true) {
                view.setTextColor(context.getColor(R.color.colorWarning))
            }
            // The warning color is also set inside the provider's callback when any receipt
            // returned goods from this one; it is never cleared there.
            data._id?.let { id ->
                ecrModel?.receiptProvider?.getReceiptsWithReturnedGoods(id) { list ->
                    if (list.isNotEmpty()) {
                        view.setTextColor(context.getColor(R.color.colorWarning))
                    }
                }
            }
        }
    }
}
