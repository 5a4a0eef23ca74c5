/*
 * Builds one button per payment method on the cash register screen and labels it with the amount
 * due under that method, after the best matching action for the current receipt. The adapter hands
 * its model, currency, receipt and action checker to each ViewHolder when the holder is created.
 * bind then computes the label through setActions, which sums the receipt lines, picks an action
 * with getBestAction and rounds the result with getRoundedPriceDue. A click runs
 * setOnPaymentAction, which calls the second callback, checks the primary printer and reports the
 * chosen method to onItemClick, or null when the user cancels.
 */
package com.torratix.ecr.screenCashRegister.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.R
import com.torratix.ecr.print.PrinterConnectionChecker
import com.torratix.ecr.views.ConfirmDialog
import com.torratix.ecrmodel.ActionChecker
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.currency.Currency
import com.torratix.ecrmodel.entity.actions.ActionEntity
import com.torratix.ecrmodel.entity.actions.ActionType
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.google.android.material.button.MaterialButton
import java.math.BigDecimal

/**
 * Rows are keyed by PaymentMethod id through diffCallback, so submitList works out inserts, moves
 * and removals from ids alone.
 */
open class PaymentMethodsAdapter :
    ListAdapter<PaymentMethod, PaymentMethodsAdapter.ViewHolder>(diffCallback) {

    /**
     * Receives the clicked method once the printer check allows payment, or null when the user
     * cancels the printer-not-connected dialog.
     */
    var onItemClick: ((item: PaymentMethod?) -> Unit) = {}
    /**
     * Runs on every click, before the printer connection attempt starts and whatever its outcome.
     */
    var onIndicateSearchPrinter: () -> Unit = {}
    /**
     * These four values are copied into each ViewHolder in onCreateViewHolder, so they must be set
     * before holders are created; later assignments reach only holders created after them.
     */
    var ecrModel: Model? = null
    var currency: Currency? = null
    var receipt: ReceiptEntity? = null
    var actionChecker: ActionChecker? = null

    /**
     * Keeps its own references to the model, currency, receipt and checker, so every label it
     * shows is computed from the values it was created with.
     */
    open class ViewHolder(
        itemView: View,
        private val ecrModel: Model?,
        private val currency: Currency?,
        private val receiptEntity: ReceiptEntity?,
        private val actionChecker: ActionChecker?
    ) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * Sets the label first and then the click listener; the returned Unit? is null when the
         * layout has no paymentButton, because the listener is attached through a safe call.
         */
        open fun bind(
            item: PaymentMethod,
            listener: (item: PaymentMethod?) -> Unit,
            function: () -> Unit
        ): Unit? = with(itemView) {
            val paymentButton = findViewById<MaterialButton>(R.id.paymentButton)
            setActions(item, paymentButton, context)

            findViewById<MaterialButton>(R.id.paymentButton)?.setOnClickListener {
                setOnPaymentAction(context, item, listener, function)
            }
        }

        /**
         * Labels the button with the name alone when no action applies; otherwise it shows the
         * name, the rounded amount due and the currency symbol. The amount in currentAction.second
         * already includes line fees, because getBestAction adds them to the total it stores.
         */
        open fun setActions(item: PaymentMethod, paymentButton: MaterialButton, context: Context) {
            val actionsForCurrentPaymentMethod =
                ecrModel?.actionProvider?.findActionsByPaymentMethodId(item.id)

            val receiptTotalWithoutDiscount = getReceiptCurrentTotalWithoutDiscount()

            val currentAction = actionsForCurrentPaymentMethod?.let {
                getBestAction(it, receiptTotalWithoutDiscount)
            }

            // Actions come from a lookup by item.id, so this id check only filters out an action
            // whose payment method differs from this button's.
            if (currentAction == null || currentAction.first.paymentMethodId != item.id) {
                paymentButton.text = item.name
                return
            }

            // Each branch picks the amount to show and formats it the same way; only the free
            // product branch appends the free label after the symbol.
            when (currentAction.first.actionType) {
                ActionType.PERCENTAGE_ACTION -> {
                    // apply the discount only if it lowers the receipt total
                    val priceToSet =
                        when {
                            currentAction.second < receiptEntity?.total -> {
                                // a partner action applies only when paying to that partner
                                if (currentAction.first.partnerId == null || currentAction.first.partnerId == receiptEntity?.partnerId)
                                    currentAction.second
                                else receiptEntity?.total
                            }
                            else -> receiptEntity?.total
                        }

                    paymentButton.text =
                        "${item.name} ${getRoundedPriceDue(
                            priceToSet,
                            item
                        )} ${currency?.symbol}"

                }
                ActionType.FIXED_AMOUNT_ACTION -> {
                    // Product-bound fixed actions ignore the total chosen by getBestAction and
                    // recompute the receipt total from the stored line prices.
                    if (currentAction.first.productId != null) {
                        val total = BigDecimal.ZERO

                        // calculate the receipt total with the action amount taken off the
                        // lines of the action product
                        val receiptLines = receiptEntity?._id?.let {
                            ecrModel?.receiptLineProvider?.find(it)
                        } ?: ArrayList()

                        // Example: a line for the action product with price 10.00 and quantity 2,
                        // under an action amount of 1.50, adds 10.00 − 1.50 × 2 = 7.00; a line for
                        // any other product adds its price unchanged.
                        val recalculatedReceiptTotal = receiptLines.fold(total) { t, item ->
                            val lineTotal =
                                if (item.journalEntryItem?.productId != null && item.journalEntryItem?.productId == currentAction.first.productId) {
                                    item.price?.subtract(
                                        currentAction.first.amount?.multiply(item.quantity)
                                    )
                                } else {
                                    item.price
                                }
                            t.add(lineTotal)
                        }

                        // apply the receipt total if partner action and no partner is on the receipt
                        val realPriceToSet =
                            if (currentAction.first.partnerId == null || receiptEntity?.hasPartner == true) {
                                recalculatedReceiptTotal
                            } else {
                                receiptEntity?.total
                            }

                        paymentButton.text =
                            "${item.name} ${getRoundedPriceDue(
                                realPriceToSet,
                                item
                            )} ${currency?.symbol}"

                    } else {
                        // apply the discount only if it lowers the receipt total
                        val priceToSet =
                            when {
                                currentAction.second < receiptEntity?.total -> {
                                    // a negative total is shown as zero
                                    val discountedTotal =
                                        if (currentAction.second < BigDecimal.ZERO) BigDecimal.ZERO
                                        else currentAction.second

                                    // use the full total when the receipt partner differs from the action partner
                                    if (currentAction.first.partnerId != null && currentAction.first.partnerId != receiptEntity?.partnerId)
                                        receiptEntity?.total ?: BigDecimal.ZERO
                                    else discountedTotal
                                }
                                else -> receiptEntity?.total
                            }
                        paymentButton.text =
                            "${item.name} ${getRoundedPriceDue(
                                priceToSet,
                                item
                            )} ${currency?.symbol}"

                    }
                }
                // Shows the receipt total unchanged and marks the action only through the appended
                // free label.
                ActionType.FREE_PRODUCT_ACTION -> {
                    val priceToSet = receiptEntity?.total
                    paymentButton.text =
                        "${item.name} ${getRoundedPriceDue(priceToSet, item)} ${currency?.symbol} + ${context.getString(
                            R.string.lbl_free
                        )}"
                }
                null -> TODO()
                else -> {}
            }
        }

        /**
         * listener is called only from the connectPrimaryPrinter callback or from the dialog. When
         * ecrModel is null no checker is built, so only function runs and listener is never
         * called.
         */
        fun setOnPaymentAction(
            context: Context,
            item: PaymentMethod,
            listener: (item: PaymentMethod?) -> Unit,
            function: () -> Unit
        ) {
            // check printer connection for other then cash payments
            val checker = ecrModel?.let {
                PrinterConnectionChecker(
                    it,
                    context
                )
            }

            function.invoke()
            checker?.connectPrimaryPrinter { connected ->
                when {
                    // The connection attempt runs for cash methods too; only its result is ignored
                    // for them, and listener gets the item at once.
                    connected || item.type == "Cash" ->
                        listener(item)
                    else -> if (context != null) {
                        // Confirming pays with this method even without a printer; cancelling
                        // reports null and closes the dialog.
                        val confirmDialog = ConfirmDialog(context)
                        val msg = context.getString(R.string.msg_printer_not_connected)
                        confirmDialog.setMessage(msg)
                        confirmDialog.onConfirm = {
                            listener(item)
                        }
                        confirmDialog.onCancel = {
                            // no payment method selected
                            listener(null)
                            confirmDialog.dismiss()
                        }
                        confirmDialog.show()
                    }
                }
            }
        }

        /**
         * Returns zero for a null price. Otherwise the price is rounded to two places with
         * HALF_UP, for example 12.345 becomes 12.35, and passed to the payment type registered
         * under the method's type. When no type is registered, or getPaymentPrice returns null,
         * the rounded price itself is returned.
         */
        private fun getRoundedPriceDue(
            receiptPrice: BigDecimal?,
            paymentMethod: PaymentMethod
        ): BigDecimal {
            return if (receiptPrice != null) {
                ecrModel?.paymentTypeManager?.paymentTypes?.get(paymentMethod.type ?: "")
                    ?.let { paymentTyp ->
                        val priceWithScale = receiptPrice.setScale(2, BigDecimal.ROUND_HALF_UP)
                        paymentTyp.getPaymentPrice(priceWithScale)
                            ?: receiptPrice.setScale(
                                2,
                                BigDecimal.ROUND_HALF_UP
                            )
                    }
                    ?: receiptPrice.setScale(2, BigDecimal.ROUND_HALF_UP)
            } else BigDecimal.ZERO
        }

        /**
         * Sums gross unit price times quantity over the receipt's lines, ignoring actions. No
         * receipt, no id or no lines give zero; for example lines of 2.50 × 2 and 1.00 × 3 give
         * 8.00.
         */
        private fun getReceiptCurrentTotalWithoutDiscount(): BigDecimal {
            var receiptTotal: BigDecimal = BigDecimal.ZERO

            // calculate the total
            val receiptLines = receiptEntity?._id?.let {
                ecrModel?.receiptLineProvider?.find(it)
            } ?: ArrayList()

            for (item in receiptLines) {
                val lineTotal = item.grossUnitPrice?.multiply(item.quantity)
                // A line with a null gross unit price makes lineTotal null, and the !! then
                // throws.
                receiptTotal = receiptTotal.add(lineTotal!!)
            }

            return receiptTotal
        }

        /**
         * Scans the actions in list order and returns the one giving the lowest total below
         * totalWithoutDiscount, paired with that total plus all line fees. It returns null when no
         * action lowers the total. Because the comparison is strict, a tie keeps the earlier
         * action.
         */
        private fun getBestAction(
            actions: List<ActionEntity>,
            totalWithoutDiscount: BigDecimal
        ): Pair<ActionEntity, BigDecimal>? {
            val receiptLines = receiptEntity?._id?.let {
                ecrModel?.receiptLineProvider?.find(it)
            }

            // Example: a fee of 0.20 on a line of quantity 3 adds 0.60 to feesTotal.
            var feesTotal = BigDecimal.ZERO
            receiptLines?.forEach { receiptLine ->
                // add taxes
                val lineFees = receiptLine.journalEntryItem?.fee ?: BigDecimal.ZERO
                feesTotal = feesTotal.add(lineFees.multiply(receiptLine.quantity))
            }

            // start from total without discount
            var bestTotal = totalWithoutDiscount
            // bestTotal starts at the undiscounted total, so an action is kept only if it lowers
            // that total strictly.
            var bestAction: Pair<ActionEntity, BigDecimal>? = null

            // receipt total with the product actions applied by the action checker
            fun getTotalWithProductActions(): BigDecimal? =
                receiptLines?.let { actionChecker?.calculateTotalWithProductActions(it) }

            // keeps the action if its total is lower than the best total so far
            fun updateBestAction(actionEntity: ActionEntity, currentTotal: BigDecimal?) {
                // Throws when the action checker or receipt lines are missing, because a null
                // total reaches this !!. Fees are added only to the stored action total, so every
                // candidate is compared without them.
                if (currentTotal!! < bestTotal) {
                    bestTotal = currentTotal
                    bestAction = Pair(actionEntity, currentTotal.add(feesTotal))
                }
            }

            // An action of any other type clears bestAction but keeps bestTotal, so a later action
            // must still beat the lowered total to be chosen.
            for (actionEntity in actions) {
                when (actionEntity.actionType) {
                    ActionType.PERCENTAGE_ACTION -> {
                        // check if on specific product
                        if (actionEntity.productId != null && actionEntity.paymentMethodId != null) {
                            val previousBestAction = bestAction
                            val previousBestTotal = bestTotal
                            // The action checker is called with the receipt lines only, not with
                            // this action, so every product-bound action in the loop gets the same
                            // value and at most the first of them can lower bestTotal.
                            updateBestAction(actionEntity, getTotalWithProductActions())

                            // this action is dropped when the action product is not on the receipt
                            val actionProductInList =
                                receiptLines?.find { it.journalEntryItem?.productId == actionEntity.productId }
                            // Restores the earlier winner, so an unmatched product action does not
                            // wipe out a better one found before it.
                            if (actionProductInList == null) { bestAction = previousBestAction; bestTotal = previousBestTotal }
                        } else {
                            // The amount is applied as a fraction of the total: 100.00 with amount
                            // 0.10 gives 100.00 − 10.00 = 90.00.
                            updateBestAction(
                                actionEntity,
                                totalWithoutDiscount.subtract(totalWithoutDiscount.multiply(actionEntity.amount))
                            )
                        }
                    }

                    ActionType.FIXED_AMOUNT_ACTION -> {
                        // check if on specific product
                        if (actionEntity.productId != null && actionEntity.paymentMethodId != null) {
                            // Unlike the percentage and free product branches, this branch keeps
                            // the winner even when the action product is not on the receipt.
                            updateBestAction(actionEntity, getTotalWithProductActions())
                        } else {
                            // Example: 100.00 with amount 15.00 gives 85.00. An amount above the
                            // total gives a negative value, which setActions shows as zero for
                            // this kind of action.
                            updateBestAction(actionEntity, totalWithoutDiscount.subtract(actionEntity.amount))
                        }
                    }

                    ActionType.FREE_PRODUCT_ACTION -> {
                        val previousBestAction = bestAction
                        val previousBestTotal = bestTotal
                        updateBestAction(actionEntity, getTotalWithProductActions())

                        // this action is dropped when the action product is not on the receipt
                        val actionProductInList =
                            receiptLines?.find { it.journalEntryItem?.productId == actionEntity.productId }
                        if (actionProductInList == null) { bestAction = previousBestAction; bestTotal = previousBestTotal }
                    }

                    else -> bestAction = null
                }
            }

            return bestAction
        }
    }

    /**
     * Inflates the row without attaching it, because RecyclerView attaches it itself, and passes
     * the adapter's current model values into the holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.holder_payment_method, parent, false),
            ecrModel,
            currency,
            receipt,
            actionChecker
        )
    }

    /**
     * Each bind recomputes the label from the receipt, so the amounts shown follow the receipt's
     * lines at the time the row is bound.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        getItem(position)?.let {
            holder.bind(it, onItemClick, onIndicateSearchPrinter)
        }
    }

    companion object {
        var diffCallback: DiffUtil.ItemCallback<PaymentMethod> =
            object : DiffUtil.ItemCallback<PaymentMethod>() {
                override fun areItemsTheSame(
                    oldItem: PaymentMethod,
                    newItem: PaymentMethod
                ): Boolean {
                    return oldItem.id == newItem.id
                }

                // Compares ids just as areItemsTheSame does, so an item whose id is unchanged is
                // never reported as having new contents, and a list update does not rebind its
                // row.
                override fun areContentsTheSame(
                    oldItem: PaymentMethod,
                    newItem: PaymentMethod
                ): Boolean {
                    return oldItem.id == newItem.id
                }
            }
    }
}
