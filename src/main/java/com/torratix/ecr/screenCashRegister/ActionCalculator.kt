/*
 * Works out what a receipt's total becomes under the best action for a payment method.
 * calculateAction uses the selected method or the configured default and asks actionProvider for
 * that method's actions. getBestAction then picks the action giving the lowest total and returns
 * it paired with that total. calculateAction recomputes the total according to the chosen action's
 * type, keeping receipt.total when no action applies or the partner check fails. Both methods load
 * the receipt's lines from receiptLineProvider by receipt id, and get none when the id is null.
 */
package com.torratix.ecr.screenCashRegister

import com.torratix.ecrmodel.ActionChecker
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.entity.actions.ActionEntity
import com.torratix.ecrmodel.entity.actions.ActionType
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import java.math.BigDecimal
import kotlin.Pair

class ActionCalculator(private val ecrModel: Model) {

    private val actionChecker = ActionChecker(ecrModel, null)

    fun calculateAction(
            receipt: ReceiptEntity,
            paymentMethodSelected: PaymentMethod?
    ): BigDecimal? {

        // The default may be null too; actions are then looked up for a null id, and the check
        // below matches only actions whose own paymentMethodId is null.
        val paymentMethod = paymentMethodSelected
                ?: ecrModel.configService.getConfig().paymentMethods.getDefaultPaymentMethod()

        val action = getBestAction(ecrModel.actionProvider.findActionsByPaymentMethodId(
                paymentMethod?.id
        ), receipt)


        var calculatedTotal: BigDecimal? = receipt.total
        // The pair's value is below receipt.total, because getBestAction keeps an action only when
        // it strictly lowers a running minimum that starts at receipt.total.
        if (action != null && action.first.paymentMethodId == paymentMethod?.id) {
            when (action.first.actionType) {
                ActionType.FIXED_AMOUNT_ACTION -> {
                    if (action.first.productId == null) {
                        // Whole-receipt fixed amount. For total 50 and amount 10 the pair holds
                        // 40. An amount of 60 would give -10, which is raised to zero.
                        calculatedTotal = action.second
                        if (calculatedTotal.compareTo(receipt.total) < 0) {
                            if (calculatedTotal.compareTo(BigDecimal.ZERO) < 0){
                                calculatedTotal = BigDecimal.ZERO
                            }
                            // An action whose partnerId differs from the receipt's, including a
                            // set id against a receipt with none, leaves the receipt total
                            // unchanged.
                            if (action.first.partnerId != receipt.partnerId) {
                                calculatedTotal = receipt.total
                                if (calculatedTotal == null) {
                                    calculatedTotal = BigDecimal.ZERO
                                }
                            }
                        } else {
                            calculatedTotal = receipt.total
                        }
                    }
                    else {
                        // Product-specific fixed amount: the total is rebuilt line by line instead
                        // of being taken from the pair.
                        val receiptLines: MutableList<ReceiptLineEntity> = receipt._id?.let { id ->
                            ecrModel.receiptLineProvider.find(id).toMutableList()
                        } ?: arrayListOf()


                        // Each line's price is added to calculatedTotal. For example, price 10,
                        // action amount 2 and quantity 3 on the matching product give 4.
                        if (receiptLines.isNotEmpty()) {
                            // Reset only when there are lines, so a receipt without lines keeps
                            // receipt.total.
                            calculatedTotal = BigDecimal.ZERO
                        }
                        receiptLines.forEach {
                            var price = BigDecimal.ZERO
                            if (it.journalEntryItem?.productId != null && it.journalEntryItem?.productId == action.first.productId) {
                                // Both branches assert a non-null line price with !!, so a line
                                // without a price throws.
                                price = it.price?.subtract(action.first.amount?.multiply(it.quantity))!!
                                calculatedTotal = calculatedTotal?.add(price)
                            } else{
                                price = it.price!!
                                calculatedTotal = calculatedTotal?.add(price)
                            }
                        }

                        // Unlike the whole-receipt case, this checks only whether the receipt has
                        // a partner, not whether it equals the action's partnerId.
                        if (action.first.partnerId != null && receipt.hasPartner != true) {
                            calculatedTotal = receipt.total
                        }
                    }
                }
                ActionType.PERCENTAGE_ACTION -> {

                        // Reuses the total computed by getBestAction. For a whole-receipt
                        // percentage action, that is receipt.total less receipt.total times
                        // amount.
                        if(action.second.compareTo(receipt.total) < 0){
                            if (action.first.partnerId != receipt.partnerId){
                                calculatedTotal = receipt.total
                            }else {
                                calculatedTotal = action.second
                            }
                        }

                }
                // The lower total found for a free-product action is not applied; the receipt
                // total is returned.
                ActionType.FREE_PRODUCT_ACTION -> {
                    calculatedTotal = receipt.total
                }
                null -> {}
            }
        }

        return calculatedTotal
    }

    // Picks the action that yields the lowest total for the receipt.
    private fun getBestAction(
            actions: List<ActionEntity>,
            receiptEntity: ReceiptEntity
    ): Pair<ActionEntity, BigDecimal>? {
        // Starts at receipt.total, so only actions that strictly lower the total are kept; on a
        // tie, the earlier action in the list wins.
        var resultWithMinTotal: Pair<ActionEntity, BigDecimal>? = null
        var resultTotal = receiptEntity.total
        var total: BigDecimal
        // Null when the receipt has no id; each ?: continue below then skips the actions that need
        // lines.
        val receiptLines: MutableList<ReceiptLineEntity>? = receiptEntity._id?.let { id ->
            ecrModel.receiptLineProvider.find(id).toMutableList()
        }
        for (action in actions) {
            when (action.actionType) {
                ActionType.FREE_PRODUCT_ACTION -> {
                    // A receipt with no id has no lines, so the action is skipped.
                    total = actionChecker.calculateTotalWithProductActions(receiptLines ?: continue)
                    if (total.compareTo(resultTotal) < 0) {
                        resultTotal = total
                        resultWithMinTotal = Pair(action, total)
                    }

                    val receiptLine = receiptLines.find {
                        action.productId == it.journalEntryItem?.productId
                    }
                    if (receiptLine == null) {
                        continue
                    }
                }
                ActionType.FIXED_AMOUNT_ACTION -> {
                    if (action.productId != null && action.paymentMethodId != null) {

                        // The checker is given only the lines, not this action.
                        total = actionChecker.calculateTotalWithProductActions(receiptLines ?: continue)
                        if (total.compareTo(resultTotal) < 0) {
                            resultTotal = total
                            resultWithMinTotal = Pair(action, total)
                        }
                    } else {
                        // Flat deduction: for example, total 50 minus amount 10 gives 40.
                        total = receiptEntity.total.subtract(action.amount)
                        if (total.compareTo(resultTotal) < 0) {
                            resultTotal = total
                            resultWithMinTotal = Pair(action, total)
                        }
                    }
                }
                ActionType.PERCENTAGE_ACTION -> {
                    if (action.productId != null && action.paymentMethodId != null) {

                        total = actionChecker.calculateTotalWithProductActions(receiptLines ?: continue)
                        if (total.compareTo(resultTotal) < 0) {
                            resultTotal = total
                            resultWithMinTotal = Pair(action, total)
                        }

                        val receiptLine = receiptLines.find {
                            action.productId == it.journalEntryItem?.productId

                        }
                        if (receiptLine == null) {
                            continue
                        }
                    } else {
                        // The amount is used as a fraction: total 200 with amount 0.1 gives 200 -
                        // 20 = 180.
                        total = receiptEntity.total.subtract((receiptEntity.total).multiply(action.amount))
                        if (total.compareTo(resultTotal) < 0) {
                            resultTotal = total
                            resultWithMinTotal = Pair(action, total)
                        }
                    }
                }
                null -> {}
            }
        }

        // Null when the list is empty or no action lowers the total.
        return resultWithMinTotal
    }
}
