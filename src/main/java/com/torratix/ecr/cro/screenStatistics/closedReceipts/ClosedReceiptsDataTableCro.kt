/*
 * Builds the closed-receipts table: fixed columns for number, name, amount, close time, payment
 * methods and fiscal state, an optional tip column, and an actions column last. Every text cell
 * goes through onViewUpdate, which sets the text and picks a color from the receipt's cancel,
 * return and fiscal state. A row-update hook dims training receipts. The action menu is rebuilt
 * for each row from the receipt's links, training mode, a stored certificate name and the tip
 * feature. Each action forwards to a nullable callback property that is read only when the action
 * runs.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import com.torratix.ecr.Application
import com.torratix.ecr.MainActivity
import com.torratix.ecr.cro.CroApplication
import com.torratix.ecr.cro.R
import com.torratix.ecr.screenStatistics.closedReceipts.ClosedReceiptsDataTable
import com.torratix.ecr.views.CheckmarkField
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.entity.journalentry.TipJournalEntryEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity.Companion.ReceiptType
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Open subclass whose only override is initializeClosedReceipts; the three constructors just pass
 * through to the base table.
 */
open class ClosedReceiptsDataTableCro : ClosedReceiptsDataTable {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Reads from private shared preferences with "" as the default, so a missing key gives an
     * empty string, not null. The fiscalize action checks that this is non-empty.
     */
    private fun getCertificateName(): String? {
        return context?.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE)
            ?.getString("CERTIFICATE_NAME", "")
    }

    /**
     * True only when the training-mode setting and the receipt's training flag agree, both true or
     * both false. If either one is null, the result is false, which hides the cancel action.
     */
    private fun checkForCorrectMode(entity: ReceiptEntity): Boolean = ecrModel?.settingsProvider?.trainingMode == true && entity.isTrainingReceipt() == true ||
            ecrModel?.settingsProvider?.trainingMode == false && entity.isTrainingReceipt() == false

    /**
     * Amount shown in the amount column. It returns the receipt total unless the table has a
     * payment-method filter and the receipt's filter string contains ':'. Example: with filter
     * "CARD" and receipt filter "CASH=10:CARD=5.555", the match is "CARD=5.555" and the result is
     * 5.56.
     */
    private fun getTotal(entity: ReceiptEntity): BigDecimal {
        if (entity.paymentMethodFilter == null || entity.paymentMethodFilter?.contains(":") == false || paymentMethodFilter == null) {
            return entity.total
        }

        // Stays zero when the text after '=' does not parse.
        var total = BigDecimal.ZERO
        paymentMethodFilter?.let {
            val searchedExtensionCode = it
            entity.paymentMethodFilter?.let { paymentMethod ->
                val list = mutableListOf<String>()
                if (paymentMethod.isNotEmpty()) {
                    // Entries are separated by ':' and carry their amount after '='
                    list.addAll(paymentMethod.split(":"))

                    // Substring match, and the first entry in order wins, so an earlier entry
                    // whose code merely contains the searched code is the one taken.
                    val match = list.firstOrNull { it.contains(searchedExtensionCode) }
                    if (match != null && match.contains("=")) {
                        val codeAndAmount = match.split("=")
                        // Only the part right after the first '=' is read; any further '=' parts
                        // are ignored.
                        if (codeAndAmount.size > 1) {
                            // Text after '=' that is not numeric leaves the total at zero.
                            codeAndAmount[1].toBigDecimalOrNull()?.let { amount ->
                                total = amount.setScale(2, RoundingMode.HALF_UP)
                            }
                        }
                    } else {
                        // If no entry matches, or the match has no '=', the whole receipt total is
                        // used.
                        total = entity.total
                    }
                }

            }
        }

        return total
    }

    /**
     * Both branches set a color, so a row view never keeps the color from an earlier update. Only
     * the TRAINING receipt type is dimmed.
     */
    private fun changeBackgroundColor(view: View, entity: ReceiptEntity) {
        val normalColor = context.resources.getColor(R.color.colorBackground, null)
        val dimmedColor = context.resources.getColor(R.color.colorBackgroundDimmed, null)
        if (entity.receiptType == ReceiptType.TRAINING) {
            view.setBackgroundColor(dimmedColor)
        } else {
            view.setBackgroundColor(normalColor)
        }
    }

    /**
     * One line per unreturned payment. It gives "-" when the receipt has no id, no provider is
     * available, or nothing is unreturned.
     */
    private fun getPaymentMethods(entity: ReceiptEntity): String {
        val unreturnedPayments = entity._id?.let {
            ecrModel?.receiptProvider?.getUnreturnedPayments(it)
        }

        return if (!unreturnedPayments.isNullOrEmpty()) {
            unreturnedPayments.joinToString("\n") { it.paymentMethod.toString() }.trim()
        } else {
            "-"
        }
    }

    /**
     * Each TipJournalEntryEntity becomes "method amount  mark", one per line. Other entry types
     * add nothing, so a list with no tip entries yields "" after trim, not "-".
     */
    private fun getTips(entity: ReceiptEntity): String {
        val tipPayments = entity._id?.let {
            ecrModel?.receiptProvider?.getTipsByReceiptId(it)
        }

        return if (!tipPayments.isNullOrEmpty()) {
            tipPayments.joinToString("") { tip ->
                if (tip is TipJournalEntryEntity) {
                    // The check mark shows only for true; false and null both show x.
                    val fiscalMark = if (tip.tipFiscalized == true) "\u2713" else "x"
                    "${tip.tipPaymentMethod} ${priceFormatter?.getSpannableString(tip.tipAmount)}  $fiscalMark\n"
                } else {
                    ""
                }
            }.trim()
        } else {
            "-"
        }
    }

    override fun initializeClosedReceipts() {
        with(DataTable) {
            val columns = arrayOf(
                    Column<ReceiptEntity>(context.getString(R.string.closed_receipt_number))
                            .view { createCellView() }
                            .onViewUpdate { view, entity, _ -> onViewUpdate(view, entity, entity.closedReceiptNumber.toString()) },

                    Column<ReceiptEntity>(context.getString(R.string.closed_receipt_name))
                            .view { createCellView() }
                            .onViewUpdate { view, entity, _ -> onViewUpdate(view, entity, entity.name.toString()) },

                    Column<ReceiptEntity>(context.getString(R.string.closed_receipt_amount))
                            .view { createCellView() }
                            .onViewUpdate { view, entity, _ -> onViewUpdate(view, entity, priceFormatter?.getSpannableString(getTotal(entity)) ?: entity.total.toString()) },

                    Column<ReceiptEntity>(context.getString(R.string.closed_receipt_date))
                            .view { createCellView() }
                            .onViewUpdate { view, entity, _ ->
                                entity.closedAt?.let {
                                    // When closedAt is null the cell is not updated at all, so it
                                    // keeps its previous text and color.
                                    onViewUpdate(view, entity, dateFormatter?.formatShortDateTime(context, it).orEmpty())
                                }
                            },

                    Column<ReceiptEntity>(context.getString(R.string.payment_method))
                            .view { createCellView() }
                            .onViewUpdate { view, entity, _ -> onViewUpdate(view, entity, getPaymentMethods(entity)) },

                    Column<ReceiptEntity>(context.getString(R.string.closed_receipt_fiscalized))
                            .view { CheckmarkField.createActionIconView(context) }
                            .onViewUpdate { view, entity, _ ->
                                CheckmarkField.updateCheckMarkView(
                                        context, view, entity.fiscalized, true)
                            }
            )

            // The tip column appears only when the application is a CroApplication that reports
            // the tip feature. It is placed just before the actions column.
            if ((context.applicationContext as? CroApplication)?.shouldShowTipFeature() == true) {
                val tipColumn = Column<ReceiptEntity>(context.getString(R.string.lbl_tip))
                        .view { createCellView() }
                        .onViewUpdate { view, entity, _ -> onViewUpdate(view, entity, getTips(entity)) }

                // ActionsColumn is always added last, in both branches.
                addColumns(*columns, tipColumn, ActionsColumn())
            } else {
                addColumns(*columns, ActionsColumn())
            }

            // Runs on every row update and sets the row background through changeBackgroundColor.
            adapter.setOnRowUpdate { view, entity ->
                changeBackgroundColor(view, entity)
            }

            // Builds the menu for one row on request. Details and Print are always present;
            // everything below them is gated further.
            adapter.setOnSetRowActions { _: View, entity: ReceiptEntity ->
                mutableListOf<RowAction<ReceiptEntity>>().apply {
                    add(RowAction(context.getString(R.string.closed_receipt_details), null) { v, e ->
                        primaryAction?.invoke(v, e)
                    })
                    add(RowAction(context.getString(R.string.btn_print), null) { v, e ->
                        printAction?.invoke(v, e)
                    })
                    // "!= false" lets the extra actions through when the context is not a
                    // MainActivity, because the safe call then yields null.
                    if ((context as? MainActivity)?.canUseEcr() != false) {


                        // Email is offered only when the application's receipt publisher is
                        // enabled.
                        if ((ecrModel?.applicationContext as? Application)?.receiptPublisherEnabled == true) {
                            add(RowAction(context.getString(R.string.send_email), null) { v, e ->
                                showSendEmailDialogAction?.invoke(v, e)
                            })
                        }

                        // Treated as false when the id is null or no provider is available.
                        val hasReceiptWithReturnedGoods = entity._id?.let {
                            ecrModel?.receiptProvider?.receiptWithReturnedGoodsExists(it)
                        } == true
                        // Return goods needs a receipt that is not itself a cancellation or a
                        // return, not cancelled, not an e-invoice, and a set callback.
                        if (entity.cancelsReceiptId == null && entity.cancelled != true && entity.returnsGoodsFromId == null && returnGoodsAction != null && entity.eInvoice != true) {
                            add(RowAction(context.getString(R.string.closed_receipt_return_goods), null) { v, e ->
                                returnGoodsAction?.invoke(v, e)
                            })
                        }
                        // Cancel adds two conditions to the return-goods ones: no receipt may have
                        // returned goods from this one, and the training flags must match.
                        if (entity.cancelsReceiptId == null && entity.cancelled != true
                                && entity.returnsGoodsFromId == null && cancelReceiptAction != null
                                && !hasReceiptWithReturnedGoods && checkForCorrectMode(entity)
                                && entity.eInvoice != true) {
                            add(RowAction(context.getString(R.string.receipt_cancel_title), null) { v, e ->
                                cancelReceiptAction?.invoke(v, e)
                            })
                        }
                        // Only regular receipts whose fiscalized flag is exactly false qualify;
                        // null does not.
                        if (entity.fiscalized == false && entity.receiptType == ReceiptType.RECEIPT) {
                            // The action is also hidden when no certificate name is stored.
                            getCertificateName()?.let {
                                if (it.isNotEmpty()) {
                                    add(RowAction(context.getString(R.string.btn_fiscalize), null) { v, e ->
                                        fiscalizeAction?.invoke(v, e)
                                    })
                                }
                            }
                        }

                        // Tips can be added to any receipt that is neither a cancellation nor
                        // cancelled, even when it is already fiscalized.
                        if ((context.applicationContext as? CroApplication)?.shouldShowTipFeature() == true
                                && entity.cancelsReceiptId == null && entity.cancelled != true) {
                            // This label comes from the base module's resources, not this module's
                            // R.
                            add(RowAction(context.getString(com.torratix.ecr.R.string.add_tip), null) { v, e ->
                                fiscalizeTipAction?.invoke(v, e)
                            })
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by the fiscalize row action; while this is null, tapping the action does nothing.
     */
    var fiscalizeAction: ((View, ReceiptEntity) -> Unit)? = null

    /**
     * Called by the add-tip row action with the tapped view and the receipt.
     */
    var fiscalizeTipAction: ((View, ReceiptEntity) -> Unit)? = null

    /**
     * Cell text style comes from the DataTableBodyCell theme overlay.
     */
    private fun createCellView(): View = TextView(ContextThemeWrapper(context, R.style.DataTableBodyCell))

    /**
     * Views that are not TextViews are left unchanged.
     */
    private fun onViewUpdate(view: View, entity: ReceiptEntity, value: CharSequence) {
        when (view) {
            is TextView -> {
                view.text = value
                // Starts from black on each update, so a color from earlier content does not carry
                // over.
                view.setTextColor(Color.BLACK)
                // Each later rule overrides the one before. A cancelled, unfiscalized receipt ends
                // up red, unless the returned-goods lookup reports matches.
                if (entity.cancelsReceiptId != null ||entity.returnsGoodsFromId != null) {
                    view.setTextColor(Color.GRAY)
                }
                if (entity.cancelled == true) {
                    view.setTextColor(context.getColor(R.color.colorWarning))
                }
                // A null fiscalized flag also counts as unfiscalized.
                if (entity.fiscalized != true) {
                    view.setTextColor(Color.RED) // Highlight unfiscalized
                }
                entity._id?.let { id ->
                    ecrModel?.receiptProvider?.let {
                        // The color is set inside the lookup's callback, and only when that
                        // callback reports receipts; an empty result keeps the color chosen above.
                        it.getReceiptsWithReturnedGoods(id) {
                            if(it.isNotEmpty())
                                view.setTextColor(context.getColor(R.color.colorWarning))
                        }
                    }
                }
            }
        }
    }
}
