/*
 * Shows closed receipts as a table with columns for number, name, amount, close time, payment
 * methods and a fiscalized checkmark, plus an actions column. Each text cell is a themed TextView
 * filled through onViewUpdate, which also colours the text by the receipt's state. The row action
 * list is rebuilt per row from the receipt's flags and provider lookups. The callbacks, formatters
 * and ecrModel are read only when a cell or row is updated, so the host can assign them after
 * construction.
 */
package com.torratix.ecr.screenStatistics.closedReceipts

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

open class ClosedReceiptsDataTable : DataTable<ReceiptEntity> {

    /**
     * Invoked by the details row action; while null, that action is still listed but does nothing
     * when chosen.
     */
    var primaryAction: ((View, ReceiptEntity) -> Unit)? = null

    /**
     * Same as primaryAction, but for the print entry, which is always listed.
     */
    var printAction: ((View, ReceiptEntity) -> Unit)? = null

    /**
     * While null, the return-goods entry is left out of every row.
     */
    var returnGoodsAction: ((View, ReceiptEntity) -> Unit)? = null

    /**
     * While null, the cancel entry is left out of every row.
     */
    var cancelReceiptAction: ((View, ReceiptEntity) -> Unit)? = null

    /**
     * When null, the amount column falls back to the raw total's toString().
     */
    var priceFormatter: PriceFormatter? = null

    /**
     * When null, each close time shows as an empty string.
     */
    var dateFormatter: DateFormatter? = null

    var paymentMethodFilter: String? = null

    var showSendEmailDialogAction: ((View, ReceiptEntity) -> Unit)? = null

    /**
     * Supplies the application context, the receipt provider and the settings. While null, payment
     * cells show "-" and the email and cancel entries are never offered.
     */
    var ecrModel: Model? = null

    /**
     * Every constructor calls initializeClosedReceipts after super, so the columns and row hooks
     * exist whichever way the view is inflated.
     */
    constructor(context: Context) : super(context) {
        initializeClosedReceipts()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initializeClosedReceipts()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initializeClosedReceipts()
    }

    /**
     * The argument order in addColumns fixes the on-screen column order.
     */
    open fun initializeClosedReceipts() {
        val receiptNumberColumn = Column<ReceiptEntity>(context.getString(R.string.closed_receipt_number))
            .view { createCellView() }
            .onViewUpdate { view, item, _ -> onViewUpdate(view, item, item.closedReceiptNumber.toString()) }

        val nameColumn = Column<ReceiptEntity>(context.getString(R.string.closed_receipt_name))
            .view { createCellView() }
            .onViewUpdate { view, item, _ -> onViewUpdate(view, item, item.name.toString()) }

        val amountColumn = Column<ReceiptEntity>(context.getString(R.string.closed_receipt_amount))
            .view { createCellView() }
            .onViewUpdate { view, item, _ ->
                val total = priceFormatter?.getSpannableString(item.total)
                    ?: item.total.toString()
                onViewUpdate(view, item, total)
            }

        val closedAtColumn = Column<ReceiptEntity>(context.getString(R.string.closed_receipt_date))
            .view { createCellView() }
            .onViewUpdate { view, item, _ ->
                item.closedAt?.let { instant ->
                    val date = dateFormatter?.formatShortDateTime(context, instant).orEmpty()
                    onViewUpdate(view, item, date)
                }
            }

        val paymentMethodFilterColumn = Column<ReceiptEntity>(context.getString(R.string.payment_method))
            .view { createCellView() }
            .onViewUpdate { view, item, _ -> onViewUpdate(view, item, getPaymentMethods(item)) }

        val fiscalizedColumn = Column<ReceiptEntity>(context.getString(R.string.closed_receipt_fiscalized))
            .view { CheckmarkField.createActionIconView(context) }
            .onViewUpdate { view, item, _ -> CheckmarkField.updateCheckMarkView(context, view, item.fiscalized, true) }

        addColumns(
            receiptNumberColumn,
            nameColumn,
            amountColumn,
            closedAtColumn,
            paymentMethodFilterColumn,
            fiscalizedColumn,
            ActionsColumn()
        )

        // Training receipts get the dimmed background, and all other receipt types get the normal
        // one.
        adapter.setOnRowUpdate { view, data -> changeBackgroundColor(view, data) }

        // Runs for each row and builds a fresh list, so the entries follow the receipt's current
        // flags and the current callbacks.
        adapter.setOnSetRowActions {_, data ->
            val actions = mutableListOf<RowAction<ReceiptEntity>>()

            actions += RowAction(context.getString(R.string.closed_receipt_details), action = { view, rowData -> primaryAction?.invoke(view, rowData) })

            actions += RowAction(context.getString(R.string.btn_print), action = { view, rowData -> printAction?.invoke(view, rowData) })

            ((ecrModel?.applicationContext) as? Application)?.let {
                if (it.receiptPublisherEnabled) {
                    val sendEmailAction = RowAction<ReceiptEntity>(context.getString(R.string.send_email),
                    action = {view, rowData -> showSendEmailDialogAction?.invoke(view, rowData)})
                    actions += sendEmailAction
                }
            }

            // Return is offered only for an original receipt: not a cancellation, not cancelled,
            // not itself a return and not an e-invoice.
            if (data.cancelsReceiptId == null &&
                data.cancelled != true &&
                data.returnsGoodsFromId == null &&
                returnGoodsAction != null &&
                data.eInvoice != true) {

                val returnGoodsAction = RowAction<ReceiptEntity>(context.getString(R.string.closed_receipt_return_goods), action = { view, rowData -> returnGoodsAction?.invoke(view, rowData) })
                actions += returnGoodsAction
            }

            // This is false when the receipt has no id or no provider is reachable; otherwise the
            // provider reports whether a return already references it.
            val hasReturnedReceiptsExists = data._id?.let { id->
                ecrModel?.receiptProvider?.let { return@let it.receiptWithReturnedGoodsExists(id) }
            } ?: false

            // Cancelling adds two conditions to the return rules: no goods were returned yet, and
            // the receipt's training flag matches the current mode.
            if (data.cancelsReceiptId == null &&
                data.cancelled != true &&
                data.returnsGoodsFromId == null &&
                cancelReceiptAction != null &&
                !hasReturnedReceiptsExists &&
                checkForCorrectMode(data) &&
                data.eInvoice != true) {

                val cancelReceiptAction = RowAction<ReceiptEntity>(context.getString(R.string.receipt_cancel_title), action = { view, rowData -> cancelReceiptAction?.invoke(view, rowData) })
                actions += cancelReceiptAction

            }

            actions
        }

    }

    // True when the receipt's training flag matches the current training mode.
    private fun checkForCorrectMode(data: ReceiptEntity): Boolean {
        // A null mode, from a missing model or settings, fails both checks below, so the result is
        // false.
        val trainingMode = ecrModel?.settingsProvider?.trainingMode

        if (trainingMode == true && data.isTrainingReceipt() == true) {
            return true
        }

        if (trainingMode == false && data.isTrainingReceipt() == false) {
            return true
        }

        return false
    }

    private fun changeBackgroundColor(view: View, data: ReceiptEntity) {
        val renderedColor = context.resources.getColor(R.color.colorBackground, null)
        val trainingColor = context.resources.getColor(R.color.colorBackgroundDimmed, null)

        when (data.receiptType) {
            ReceiptEntity.Companion.ReceiptType.TRAINING -> view.setBackgroundColor(trainingColor)
            else -> view.setBackgroundColor(renderedColor)
        }
    }

    /**
     * Example: unreturned payments Cash and Card give "Cash\nCard", while no id, no provider or an
     * empty list gives "-".
     */
    private fun getPaymentMethods(receipt: ReceiptEntity): String {
        val receiptWithPayments = receipt._id?.let {receiptId ->
            return@let ecrModel?.receiptProvider?.getUnreturnedPayments(receiptId)
        }

        var str = ""
        if (receiptWithPayments != null && receiptWithPayments.isNotEmpty()) {
            receiptWithPayments.forEach {
                str += "${it.paymentMethod}\n"
            }
            // trim drops the trailing newline added after the last method.
            return str.trim()
        }
        return "-"

    }

    /**
     * The ContextThemeWrapper applies the DataTableBodyCell style to the new TextView.
     */
    private fun createCellView(): View = TextView(ContextThemeWrapper(context, R.style.DataTableBodyCell))

    private fun onViewUpdate(view: View, data: ReceiptEntity, text: CharSequence)  {
        if (view is TextView) {
            view.text = text
            // The colour is reset first because each check below only overrides it. A cancelled
            // receipt therefore ends in the warning colour even if it is also a return.
            view.setTextColor(Color.BLACK)
            if (data.cancelsReceiptId != null || data.returnsGoodsFromId != null) {
                view.setTextColor(Color.GRAY)
            }

            if (data.cancelled == true) {
                view.setTextColor(context.getColor(R.color.colorWarning))
            }

            // When the provider reports that any receipt returned goods from this one, the text
            // switches to the warning colour.
            data._id?.let {id ->
                ecrModel?.receiptProvider?.getReceiptsWithReturnedGoods(id) {
                    if (it.isNotEmpty()) view.setTextColor(context.getColor(R.color.colorWarning))
                }
            }

        }
    }
}
