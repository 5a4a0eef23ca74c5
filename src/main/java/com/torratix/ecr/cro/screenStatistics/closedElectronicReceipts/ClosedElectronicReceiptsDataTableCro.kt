/*
 * Builds the closed-receipts table: it defines the columns, a background colour for each row and
 * the actions on each row's menu. Every text column makes a styled TextView through createCellView
 * and fills it through onViewUpdate, which also colours the text by the receipt's state. The tip
 * column and the add-tip action appear only when the application reports the tip feature. Row
 * actions depend on the receipt's flags, on ecrModel settings and on a certificate name kept in
 * shared preferences. Fiscalizing and adding tips are handed to the nullable fiscalizeAction and
 * fiscalizeTipAction callbacks, which the owner of the table sets.
 */
package com.torratix.ecr.cro.screenStatistics.closedElectronicReceipts

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import com.torratix.ecr.Application
import com.torratix.ecr.MainActivity
import com.torratix.ecr.cro.CroApplication
import com.torratix.ecr.cro.R
import com.torratix.ecr.screenStatistics.closedElectronicReceipts.ClosedElectronicReceiptsDataTable
import com.torratix.ecr.views.CheckmarkField
import com.torratix.ecrmodel.entity.journalentry.TipJournalEntryEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import java.math.BigDecimal

open class ClosedElectronicReceiptsDataTableCro : ClosedElectronicReceiptsDataTable {

    /**
     * Called by the Fiscalize row action. While it is null that action is still listed but does
     * nothing.
     */
    var fiscalizeAction: ((View, ReceiptEntity) -> Unit)? = null
    /**
     * Called by the add-tip row action, which is offered only when the tip feature is on and the
     * receipt is neither a cancellation nor cancelled.
     */
    var fiscalizeTipAction: ((View, ReceiptEntity) -> Unit)? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    /**
     * Builds each column as a header string plus a view factory and an update callback, then
     * registers the columns with the adapter's row hooks. Every column except the fiscalized one
     * draws through createCellView and onViewUpdate.
     */
    override fun initializeClosedElectronicReceipts() {

        // index:
        val columnIndex =
            Column<ReceiptEntity>(this, context.getString(R.string.closed_receipt_number))
                .view { createCellView() }
                .onViewUpdate { view, receipt, _ ->
                    onViewUpdate(view, receipt, "${receipt.closedReceiptNumber}")
                }

        // name:
        val columnName =
            Column<ReceiptEntity>(
                this,
                context.getString(R.string.closed_receipt_name)
            )
                .view { createCellView() }
                .onViewUpdate { view, receipt, _ ->
                    onViewUpdate(view, receipt, "${receipt.name}")
                }

        // mer status:
        val columnMerState =
            Column<ReceiptEntity>(
                this,
                context.getString(R.string.lbl_electronic_receipt_status)
            )
                .view { createCellView() }
                .onViewUpdate { view, receipt, _ ->
                    val msg = receipt.fisc_meta?.get("merState")?.toString() ?: "-"
                    // A missing fisc_meta map or a missing "merState" key shows "-".
                    onViewUpdate(view, receipt, msg)

                }

        // receipt total:
        val columnTotal =
            Column<ReceiptEntity>(
                this,
                context.getString(R.string.closed_receipt_amount)
            )
                .view { createCellView() }
                .onViewUpdate { view, receipt, _ ->
                    onViewUpdate(
                        view, receipt,
                        priceFormatter?.getSpannableString(getTotal(receipt)) ?: receipt.total.toString()
                    )
                }

        // date closed:
        val columnDateClosed =
            Column<ReceiptEntity>(
                this,
                context.getString(R.string.closed_receipt_date)
            )
                .view { createCellView() }
                .onViewUpdate { view, receipt, _ ->
                    receipt.closedAt?.let {
                        // When closedAt is null, onViewUpdate is skipped, so this cell's text and
                        // colour are not set for that receipt.
                        onViewUpdate(
                            view, receipt,
                            dateFormatter?.formatShortDateTime(context, it) ?: ""
                        )
                    }

                }

        // payment method:
        val columnPaymentMethod =
            Column<ReceiptEntity>(
                this,
                context.getString(R.string.payment_method)
            )
                .view { createCellView() }
                .onViewUpdate { view, receipt, _ ->
                    onViewUpdate(view, receipt, getPaymentMethods(receipt))
                }

        // fiscalized:
        val columnFiscalized = Column<ReceiptEntity>(
            this, context.getString(R.string.closed_receipt_fiscalized)
        )
            .view { CheckmarkField.createActionIconView(context) }
            .onViewUpdate { view, receipt, _ ->
                CheckmarkField.updateCheckMarkView(context, view, receipt.fiscalized, true)
            }

        // tip(s):
        val columnTip =
            Column<ReceiptEntity>(
                this,
                context.getString(R.string.lbl_tip)
            )
                .view { createCellView() }
                .onViewUpdate { view, receipt, _ ->
                    onViewUpdate(view, receipt, getTips(receipt))
                }
        // The two column lists differ only by columnTip. A context that isn't a CroApplication
        // counts as having the tip feature off.
        if ((context.applicationContext as? CroApplication)?.shouldShowTipFeature() == true) {
            addColumns(
                columnIndex, columnName, columnMerState, columnTotal, columnDateClosed,
                columnPaymentMethod, columnFiscalized, columnTip, ActionsColumn(this)
            )
        } else {
            addColumns(
                columnIndex, columnName, columnMerState, columnTotal, columnDateClosed,
                columnPaymentMethod, columnFiscalized, ActionsColumn(this)
            )
        }

        // The background is set again on every row update, so it follows the receipt currently
        // shown.
        adapter.setOnRowUpdate { rowView: View, item: ReceiptEntity -> changeBackgroundColor(rowView, item) }
        // The action list is rebuilt for each row. Details and Print are always offered, and the
        // rest depend on the checks below.
        adapter.setOnSetRowActions { _, item: ReceiptEntity ->
            val actions = ArrayList<RowAction<ReceiptEntity>>()
            actions.add(RowAction(context.getString(R.string.closed_receipt_details)) { view, obj ->
                primaryAction?.invoke(view, obj)
            })
            actions.add(
                RowAction(
                    context.getString(R.string.btn_print)
                ) { view, obj ->
                    printAction?.invoke(view, obj)
                }
            )
            // `!= false` hides the remaining actions only when canUseEcr explicitly returns false.
            // A context that isn't a MainActivity still gets them.
            if ((context as? MainActivity)?.canUseEcr() != false) {
                if ((ecrModel?.applicationContext as? Application)?.receiptPublisherEnabled == true) {
                    actions.add(RowAction(context.getString(R.string.send_email)) { view, obj ->
                        showSendEmailDialogAction?.invoke(view, obj)
                    })
                }
                // Return goods is offered only for a plain receipt: not a cancellation, not
                // cancelled, not itself a return, not an e-invoice, and only when a handler is
                // set. A null `cancelled` or `eInvoice` counts as false.
                if (item.cancelsReceiptId == null && item.cancelled != true
                    && item.returnsGoodsFromId == null && returnGoodsAction != null && item.eInvoice != true
                ) {
                    actions.add(
                        RowAction(context.getString(R.string.closed_receipt_return_goods)) { view, itm ->
                            returnGoodsAction?.invoke(view, itm)
                        })
                }

                // False when the receipt has no id or there is no model or provider to ask.
                val hasReceiptWithReturnedGoods =
                    item._id?.let { ecrModel?.receiptProvider?.receiptWithReturnedGoodsExists(it) == true }
                        ?: false

                // Cancel needs the same conditions as return goods, plus two more: no receipt has
                // returned goods from this one, and the receipt's training flag matches the
                // current training mode.
                if (item.cancelsReceiptId == null && item.cancelled != true
                    && item.returnsGoodsFromId == null && cancelReceiptAction != null
                    && hasReceiptWithReturnedGoods == false && checkForCorrectMode(item) && item.eInvoice != true
                ) {
                    actions.add(
                        RowAction(context.getString(R.string.receipt_cancel_title)) { view, obj ->
                            cancelReceiptAction?.invoke(view, obj)
                        })
                }
                // Only an explicit false offers Fiscalize. A null `fiscalized` shows no action
                // here, yet onViewUpdate still colours that row red.
                if (item.fiscalized == false) {
                    if (item.receiptType == ReceiptEntity.Companion.ReceiptType.RECEIPT) {
                        val certificate = getCertificateName()
                        if (certificate != null && certificate.isNotEmpty()) {
                            actions.add(
                                RowAction(context.getString(R.string.btn_fiscalize)) { view, obj ->
                                    fiscalizeAction?.invoke(
                                        view,
                                        obj
                                    )
                                })
                        }
                    }
                }

                if ((context.applicationContext as? CroApplication)?.shouldShowTipFeature() == true &&
                    item.cancelsReceiptId == null && item.cancelled != true
                ) {
                    actions.add(RowAction(context.getString(com.torratix.ecr.R.string.add_tip)) { view, obj ->
                        fiscalizeTipAction?.invoke(view, obj)
                    })
                }
            }
            actions
        }
    }

    /**
     * Reads the certificate name from private preferences. A missing key yields "", so callers
     * must test for empty as well as null.
     */
    private fun getCertificateName(): String? {
        val sharedPref: SharedPreferences? =
            context?.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE)
        return sharedPref?.getString("CERTIFICATE_NAME", "")
    }

    /**
     * True only when the training-mode setting and the receipt's training flag are both known and
     * agree. For example, training mode on with an ordinary receipt gives false, and a null on
     * either side gives false.
     */
    private fun checkForCorrectMode(item: ReceiptEntity): Boolean {
        if (ecrModel?.settingsProvider?.getTrainingMode() == true && item.isTrainingReceipt() == true) return true
        if (ecrModel?.settingsProvider?.getTrainingMode() == false && item.isTrainingReceipt() == false) return true
        return false
    }

    /**
     * Returns the part of the total paid with the table's selected payment method. The receipt's
     * paymentMethodFilter is split on ":" and the first segment containing the selected filter is
     * used. For example, "CASH=10:CARD=5.5" with filter "CARD" gives 5.50. Matching uses contains,
     * so a selected value that is a substring of another method's segment can match that segment
     * first.
     */
    private fun getTotal(receipt: ReceiptEntity): BigDecimal

    {
        // Stays zero only when the matching segment has nothing after "=". With no table filter,
        // or a receipt filter without ":", the full receipt total is used instead.
        var result: BigDecimal = BigDecimal.ZERO
        if (receipt.paymentMethodFilter != null && receipt.paymentMethodFilter!!.contains(":") &&
            paymentMethodFilter != null
        ) {
            paymentMethodFilter?.let { selectedFilter ->
                val filter = receipt.paymentMethodFilter
                val filterList = ArrayList<String>()
                filter?.let {
                    if (it.isNotEmpty()) {
                        filterList += it.split(":")
                        val correctFilter = filterList.firstOrNull { filterItem ->
                            filterItem.contains(selectedFilter)
                        }
                        if (correctFilter != null && correctFilter.contains("=")) {
                            val list = correctFilter.split("=")
                            if (list.size > 1 && list[1].isNotEmpty()) {
                                // Rounds half up to two decimals, so "12.345" becomes 12.35.
                                result = BigDecimal(list[1]).setScale(2, BigDecimal.ROUND_HALF_UP)
                            }
                        } else {
                            // Reached when no segment matches or the matching segment has no "=".
                            // In both cases the full receipt total is shown.
                            result = receipt.total
                        }
                    }
                }
            }
        } else {
            result = receipt.total
        }
        return result
    }

    /**
     * Training receipts get the dimmed background, and every other type, including null, gets the
     * normal one. Both branches set a colour, so nothing set earlier on the view is kept.
     */
    private fun changeBackgroundColor(view: View, item: ReceiptEntity) {
        val backgroundColor = context.resources.getColor(R.color.colorBackground, null)
        val backgroundDimmed = context.resources.getColor(R.color.colorBackgroundDimmed, null)
        when (item.receiptType) {
            ReceiptEntity.Companion.ReceiptType.TRAINING -> {
                view.setBackgroundColor(backgroundDimmed)
            }
            else -> {
                view.setBackgroundColor(backgroundColor)
            }
        }
    }

    /**
     * Lists each unreturned payment's method on its own line, and trim removes the final newline.
     * A receipt with no id or no payments shows "-".
     */
    private fun getPaymentMethods(receipt: ReceiptEntity): String {
        val payments = receipt._id
            ?.let { ecrModel?.receiptProvider?.getUnreturnedPayments(it) }
        return if (payments.isNullOrEmpty()) "-"
        else {
            val allPayments = StringBuilder()
            for (payment in payments) {
                allPayments.append(payment.paymentMethod)
                allPayments.append("\n")
            }
            allPayments.toString().trim()
        }
    }

    /**
     * Lists one line per tip entry as method, formatted amount and a mark, ✓ for fiscalized and x
     * otherwise. Entries that aren't TipJournalEntryEntity are skipped. If every entry is skipped,
     * the result is an empty string rather than "-".
     */
    private fun getTips(receipt: ReceiptEntity): String {
        val tips = receipt._id
            ?.let { ecrModel?.receiptProvider?.getTipsByReceiptId(it) }
        return if (tips.isNullOrEmpty()) "-"
        else {
            val allTips = StringBuilder()
            for (tip in tips) {
                if (tip is TipJournalEntryEntity) {
                    // A null tipFiscalized counts as not fiscalized and shows "x".
                    val checkmark = if (tip.tipFiscalized == true) "\u2713" else "x"
                    allTips.append(tip.tipPaymentMethod)
                    allTips.append(" ")
                    allTips.append(priceFormatter?.getSpannableString(tip.tipAmount))
                    allTips.append("  ")
                    allTips.append(checkmark)
                    allTips.append("\n")
                }
            }
            allTips.toString().trim()
        }
    }

    private fun createCellView(): View {
        val cellView =
            TextView(ContextThemeWrapper(context, R.style.DataTableBodyCell))
        return cellView
    }

    /**
     * Later checks override earlier ones, so the colours have a fixed priority. Black is the
     * default, gray marks cancellation and return receipts, and the warning colour marks cancelled
     * ones. Red marks anything not fiscalized, including a null flag. Finally the warning colour
     * marks receipts that have goods returned from them. For example, a cancelled receipt that
     * isn't fiscalized shows red. Views that aren't TextView, such as the fiscalized checkmark,
     * are left alone.
     */
    private fun onViewUpdate(view: View, receipt: ReceiptEntity, text: CharSequence) {
        if (view !is TextView) return

        view.text = text
        view.setTextColor(Color.BLACK)

        if (receipt.cancelsReceiptId != null || receipt.returnsGoodsFromId != null) {
            view.setTextColor(Color.GRAY)
        }

        if (receipt.cancelled == true) {
            view.setTextColor(context.getColor(R.color.colorWarning))
        }

        if (receipt.fiscalized != true) {
            view.setTextColor(Color.RED)
        }

        val receiptId = receipt._id
        if (receiptId != null) {
            // The colour is changed inside the provider's callback, so it applies whenever the
            // provider calls back, and it replaces the red for unfiscalized receipts.
            ecrModel?.receiptProvider?.getReceiptsWithReturnedGoods(receiptId) { receipts ->
                if (receipts.isNotEmpty()) {
                    view.setTextColor(context.getColor(R.color.colorWarning))
                }
            }
        }
    }
}
