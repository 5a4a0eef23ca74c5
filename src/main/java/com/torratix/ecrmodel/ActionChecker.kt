/*
 * Evaluates discount actions against a receipt's lines and writes the chosen discounts back
 * through the model's providers. checkActions is the entry point. It reloads the lines into items
 * and totals them at gross price. It then lets calculateTotalWithProductActions pick the best
 * product or group action per line, which fills productActions and listOfProductIds. Finally it
 * weighs receipt-level, partner and payment actions against that total and applies a receipt
 * discount, the per-line product actions, or a reset. handleProductAction, handleFreeProduct and
 * resetLinesToOriginalValues read the state left by the last calculateTotalWithProductActions
 * call, so that call has to run first. The optional listener is told when the receipt discount,
 * the charge or a free line's stock may have changed.
 */
package com.torratix.ecrmodel

import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.actions.ActionEntity
import com.torratix.ecrmodel.entity.actions.ActionType
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity

import java.math.BigDecimal
import java.math.RoundingMode

import org.bson.BsonBinary

/**
 * Instances keep state between calls: items holds the lines last loaded, and productActions and
 * listOfProductIds hold the result of the last calculation. Using one checker for two receipts in
 * turn would therefore let the first receipt's lines or actions feed into the second if a reload
 * is skipped.
 */
class ActionChecker(private val ecrModel: Model, private val listener: OnUpdateGlobalDiscount?) {

    /**
     * Replaced only when checkActions or removePaymentActions receive a receipt with an id; with a
     * null id, the previously loaded lines are kept and used as if they belonged to the new
     * receipt.
     */
    var items: MutableList<ReceiptLineEntity> = mutableListOf()
    /**
     * Filled by calculateTotalWithProductActions with the best action found for each matching
     * line. It is cleared at the start of each such call, so only actions for the current lines stay.
     */
    var productActions: MutableSet<ActionEntity> = mutableSetOf()
    /**
     * Ids of first-level children of every product-group action, rebuilt on each call to
     * calculateTotalWithProductActions. It is shared by all group actions, so a
     * line matches if its product is in any such group.
     */
    private val listOfProductIds: ArrayList<BsonBinary> = arrayListOf()

    /**
     * A null or empty paymentMethodList means the receipt is not being paid yet. Actions for every
     * listed method are gathered, but matching against the chosen action only ever uses the first
     * method's id. A removeOldActions of null behaves like false, so stale line actions are then
     * left in place.
     */
    fun checkActions(receipt: ReceiptEntity, paymentMethodList: List<PaymentMethod>? = null, removeOldActions: Boolean? = true) {
        val receiptId = receipt._id
        if (receiptId != null) {
            val newItems = ecrModel.receiptLineProvider.find(receiptId)
            items = newItems.toMutableList()
        }

        // Sum of gross unit price times quantity over all lines, before any line or receipt
        // discount; it is the baseline that every receipt-level action is measured against.
        val receiptTotal = getReceiptCurrentTotalWithoutDiscount()

        // Must run before the branches below, since it refills productActions, which decides
        // whether product actions are applied and which lines the resets keep.
        val totalWithProductActions = calculateTotalWithProductActions(items)

        val allActionsInRange = arrayListOf<ActionEntity>()
        allActionsInRange.addAll(getAllNonProductRelatedActions())

        // Partner actions are offered only when the receipt has a partner, and only those bound to
        // that same partner.
        if (receipt.hasPartner == true) {
            val partnerActions = getPartnerActions()
            allActionsInRange.addAll(partnerActions.filter { it.partnerId == receipt.partnerId })
        }

        // For two listed methods A and B, actions bound to A and actions bound to B are both
        // added, so the best one may belong to either.
        if (paymentMethodList?.isNotEmpty() == true) {
            val paymentActions = getPaymentActions()
            paymentMethodList.forEach { payment ->
                allActionsInRange.addAll(paymentActions.filter { it.paymentMethodId == payment.id })
            }
        }

        // Only percentage or fixed actions can come back here, and null is returned when the
        // product actions give a lower total than the best receipt-level action.
        val bestAction = getNonProductRelatedBestAction(
            listOfActions = allActionsInRange,
            receiptTotal = receiptTotal,
            totalWithProductActions = totalWithProductActions
        )

        // When nothing is being paid and the best receipt-level action is bound to a payment
        // method, no branch runs and the receipt is left exactly as it was.
        if (paymentMethodList?.isNotEmpty() == true || bestAction?.paymentMethodId == null) {
            // Not paying and a receipt-level action won: it becomes the receipt's global discount,
            // and line-level product actions are not applied or cleared here.
            if(bestAction != null && paymentMethodList.isNullOrEmpty()){
                when (bestAction.actionType) {
                    ActionType.PERCENTAGE_ACTION -> addPercentageDiscountToReceipt(receipt, bestAction)
                    ActionType.FREE_PRODUCT_ACTION -> { }
                    ActionType.FIXED_AMOUNT_ACTION -> applyAmountDiscountToReceipt(receipt, bestAction)
                    null -> { }
                }
            } else if ( (productActions.isNotEmpty() && paymentMethodList.isNullOrEmpty()) ) {
                handleActionsFromProductActions(receipt)
            }
            else if (paymentMethodList?.isNotEmpty() == true) {
                if(bestAction != null) {
                    when (bestAction.actionType) {
                        ActionType.PERCENTAGE_ACTION -> {
                            // && binds tighter than ||, so this is true for an action with neither
                            // product nor group, or for any action without a payment method.
                            if (bestAction.productId == null && bestAction.productGroupId == null || bestAction.paymentMethodId == null) {
                                // The action amount is used as a fraction here: a receiptTotal of
                                // 100 with an amount of 0.10 gives a minTotal of 90.
                                val minTotal = receiptTotal.subtract(receiptTotal.multiply(bestAction.amount))
                                // If the receipt's stored total is already below what this action
                                // would reach (85 against 90 in the example above), the existing
                                // discounts are kept and nothing is applied.
                                if (receipt.total < minTotal) {
                                    return
                                }
                                // A partner match that includes both sides being null also lands
                                // here; the return keeps the next check from applying the same
                                // discount a second time.
                                if (bestAction.partnerId == receipt.partnerId && bestAction.paymentMethodId == paymentMethodList.firstOrNull()?.id) {
                                    addPercentageDiscountToReceipt(receipt, bestAction)
                                    return
                                }
                                // Applies an action without a partner even when the receipt has
                                // one, provided the first payment method matches.
                                if (bestAction.partnerId == null && bestAction.paymentMethodId == paymentMethodList.firstOrNull()?.id) {
                                    addPercentageDiscountToReceipt(receipt, bestAction)
                                }
                            } else {
                                // The action has a product or group and a payment method, so it is
                                // applied to the matching lines rather than to the receipt total.
                                handleProductAction(receipt, bestAction)
                            }
                        }
                        ActionType.FREE_PRODUCT_ACTION -> {
                            if ((bestAction.productId != null || bestAction.productGroupId != null) && bestAction.paymentMethodId != null && bestAction.paymentMethodId == paymentMethodList.firstOrNull()?.id) {
                                handleProductAction(receipt, bestAction)
                            }
                        }
                        ActionType.FIXED_AMOUNT_ACTION -> {
                            if (bestAction.productId == null && bestAction.productGroupId == null || bestAction.paymentMethodId == null) {
                                // Same check as the percentage case, but with an absolute amount:
                                // a receiptTotal of 100 and an amount of 15 give a minTotal of 85.
                                val minTotal = receiptTotal.subtract(bestAction.amount)
                                if (receipt.total < minTotal) {
                                    return
                                }
                                if (bestAction.partnerId == receipt.partnerId && bestAction.paymentMethodId ==  paymentMethodList.firstOrNull()?.id) {
                                    applyAmountDiscountToReceipt(receipt, bestAction)
                                    return
                                }
                                if (bestAction.partnerId == null && bestAction.paymentMethodId == paymentMethodList.firstOrNull()?.id) {
                                    applyAmountDiscountToReceipt(receipt, bestAction)
                                }
                            } else {
                                handleProductAction(receipt, bestAction)
                            }
                        }
                        null -> { }
                    }
                } else {
                    // No receipt-level action won during payment, so the product actions picked
                    // earlier are tried against the first payment method.
                    handleProductActionsDuringPayment(receipt, paymentMethodList.firstOrNull()?.id)
                }
            } else if (removeOldActions == true) {
                // Not paying, with no receipt-level or product action: every line marked as
                // carrying an action gets both discounts zeroed and its flag cleared.
                items.forEach {
                    if (it.hasAction == true) {
                        ecrModel.receiptLineProvider.updateLine(it, percentDiscount = BigDecimal.ZERO, grossAmountDiscount = BigDecimal.ZERO, hasAction = false)
                    }
                }
                // removeGlobalDiscount already notifies the listener, so updateChargeFromActions
                // is called twice on this path.
                removeGlobalDiscount(receipt)
                listener?.updateChargeFromActions()
            }
        }
    }

    private fun handleActionsFromProductActions(receipt: ReceiptEntity) {
        // Actions with no payment method are applied when they have no partner or the receipt's
        // partner. Any other action, that is one bound to a payment method or to a different
        // partner, instead triggers the clearing below and also drops the receipt's global
        // discount.
        productActions.forEach {
            when {
                (it.paymentMethodId == null && it.partnerId == null) -> handleProductAction(receipt, it)
                (it.paymentMethodId == null && it.partnerId == receipt.partnerId) -> handleProductAction(receipt, it)
                else -> {
                    // This clears the lines of the action's product that carry an action, as the
                    // reset in checkActions clears lines with an action. Lines without an action
                    // keep their own discounts, and a group action, with no product id, clears none.
                    items.forEach { item ->
                        if (item.hasAction == true && item.journalEntryItem?.productId == it.productId) {
                            ecrModel.receiptLineProvider.updateLine(item, percentDiscount = BigDecimal.ZERO, grossAmountDiscount = BigDecimal.ZERO, hasAction = false)
                        }
                    }
                    removeGlobalDiscount(receipt)
                    listener?.updateChargeFromActions()
                }

            }
        }
    }

    /**
     * An action is applied only if its payment method equals the given id, so actions without a
     * payment method never apply while paying. Partner-bound actions need a receipt with that same
     * partner. Partner-free actions apply only when the receipt's partnerId is null.
     */
    private fun handleProductActionsDuringPayment(receipt: ReceiptEntity, paymentMethodId: String?) {
        productActions.forEach {
            when {
                (it.partnerId != null && receipt.hasPartner == true && receipt.partnerId == it.partnerId && paymentMethodId == it.paymentMethodId) -> handleProductAction(receipt, it)
                (it.partnerId == null && receipt.partnerId == it.partnerId && paymentMethodId == it.paymentMethodId) -> handleProductAction(receipt, it)
            }
        }
    }

    /**
     * Writes one action onto every matching line, either by the action's productId or by the
     * action group's first-level children. Lines that carry an action but do not match may be
     * reset, and the receipt's global discount is always removed afterwards.
     */
    private fun handleProductAction(receipt: ReceiptEntity, action: ActionEntity) {
        items.forEach { item ->
            val productIdsFromGroup: ArrayList<BsonBinary> = arrayListOf()
            // The group and its children are fetched again for every line. Only the ids returned
            // for the group's first-level children are matched.
            val productGroup: GroupCatalogItemEntity? = action.productGroupId?.let {
                ecrModel.productGroupProvider.getProductGroupById(
                    productId = it
                )
            }
            val productChildren: List<CatalogItemEntity?>? = productGroup?.let {
                ecrModel.productGroupProvider.getAllGroupFirstLevelChildren(
                    productGroup = it
                )
            }

            productChildren?.forEach {
                productIdsFromGroup.add(BsonBinary(it?._id?.toByteArray()))
            }

            // The line's product id is wrapped in BsonBinary so that contains compares it against
            // group ids built the same way.
            val binaryDataProductId =
                if (item.journalEntryItem?.productId != null
                ) BsonBinary(item.journalEntryItem?.productId!!.toByteArray())
                else null
            // When the action has a productId, every line passes this gate, which lets
            // non-matching lines that carry an action reach the reset further down.
            if (action.productId != null || productIdsFromGroup.contains(binaryDataProductId)) {
                val productEntity = item.journalEntryItem?.productId?.let {
                    ecrModel.productProvider.getProductById(it)
                }
                val binaryData =
                    if (item.journalEntryItem?.productId != null
                    ) BsonBinary(item.journalEntryItem?.productId!!.toByteArray())
                    else null
                // A line that has no catalog product yields a null id here. Such a line therefore
                // matches an action whose productId is also null.
                if (productEntity?._id == action.productId || productIdsFromGroup.contains(binaryData)) {
                    // Lines priced at exactly zero, such as added free lines, are never
                    // discounted. A null price gives a null compareTo result, which is not 0, so
                    // it passes.
                    if (item.price?.compareTo(BigDecimal.ZERO) != 0) {
                        productEntity?.let { product ->
                            when (action.actionType) {
                                ActionType.FREE_PRODUCT_ACTION -> {
                                    val freeProduct = action.productFreeId?.let {
                                        ecrModel.productProvider.getProductById(it)
                                    }
                                    // Buying 3 when quantityBuy is 2 qualifies; buying 1 does not,
                                    // and then neither the line nor the free line is touched.
                                    if ((item.quantity ?: BigDecimal.ZERO) >= action.quantityBuy) {
                                        // Volatile-price lines keep their current values; other
                                        // lines are rewritten with zero discounts and marked as
                                        // carrying an action before the free line is added or
                                        // resized.
                                        if (!product.isVolatilePrice) {
                                            ecrModel.receiptLineProvider.updateLine(
                                                item,
                                                product,
                                                item.quantity ?: BigDecimal.ZERO,
                                                BigDecimal.ZERO,
                                                BigDecimal.ZERO,
                                                true
                                            )
                                        }
                                        // Without a receipt id no free line can be added, so only
                                        // the buying line is changed.
                                        receipt._id?.let {
                                            handleFreeProduct(freeProduct, item, action, it)
                                        }
                                    }
                                }
                                ActionType.FIXED_AMOUNT_ACTION -> {
                                    val vat: List<VAT>? = getVats(product)
                                    // The percentage on the entity is cleared first so the line
                                    // ends up with only the fixed discount.
                                    item.journalEntryPercentDiscount?.percentage = BigDecimal.ZERO
                                    // The fixed amount is per unit and is scaled by quantity: 0.50
                                    // off on 4 units gives a discount of 2.00, with the percentage
                                    // discount passed as zero.
                                    ecrModel.receiptLineProvider.updateLine(
                                        item,
                                        product.name,
                                        item.quantity ?: BigDecimal.ZERO,
                                        item.grossUnitPrice,
                                        vat,
                                        action.amount?.multiply(item.quantity),
                                        BigDecimal.ZERO,
                                        product._id,
                                        product.weightProductDecimalCount,
                                        ingredients = product.ingredients,
                                        hasAction = true,
                                        productClassification = product.productClassification,
                                        productCode = product.productCode
                                    )
                                }
                                ActionType.PERCENTAGE_ACTION -> {
                                    val vat: List<VAT>? = getVats(product)
                                    // Here the amount discount is zero and action.amount is
                                    // written as the line's percentage, so both action kinds never
                                    // stack on one line.
                                    ecrModel.receiptLineProvider.updateLine(
                                        item,
                                        product.name,
                                        item.quantity ?: BigDecimal.ZERO,
                                        item.grossUnitPrice,
                                        vat,
                                        BigDecimal.ZERO,
                                        action.amount,
                                        product._id,
                                        product.weightProductDecimalCount,
                                        ingredients = product.ingredients,
                                        hasAction = true,
                                        productClassification = product.productClassification,
                                        productCode = product.productCode
                                    )
                                }
                                else -> {}
                            }
                        }
                        // Moves on to the next line so that a just-discounted line is not reset
                        // below.
                        return@forEach
                    }
                }
                // Reached for lines that matched but are priced at zero, or that belong to another
                // product; only lines already flagged with an action are considered for reset.
                if (item.hasAction == true) {
                    resetLinesToOriginalValues(product = productEntity, item, binaryData)
                }
            }
        }
        // Line-level actions replace any receipt-level discount, so the global discount is zeroed
        // after the lines are updated.
        removeGlobalDiscount(receipt)
    }

    /**
     * Clears every payment action from the receipt's lines regardless of which payment method is
     * used. removeAction is called for each line without checking whether the action's product or
     * group matches that line. After each action the global discount is removed.
     */
    fun removePaymentActions(receipt: ReceiptEntity) {
        ecrModel.actionProvider.findAllPaymentActions().forEach { action ->
            val receiptId = receipt._id
            if (receiptId != null) {
                // Lines are reloaded for each action, so free lines deleted while handling one
                // action are not seen again by the next.
                val newItems = ecrModel.receiptLineProvider.find(receiptId)
                items = newItems.toMutableList()
            }
            items.forEach { item ->
                val productIdsFromGroup: ArrayList<BsonBinary> = arrayListOf()
                val productGroup: GroupCatalogItemEntity? = action.productGroupId?.let {
                    ecrModel.productGroupProvider.getProductGroupById(
                        productId = it
                    )
                }
                val productChildren: List<CatalogItemEntity?>? = productGroup?.let {
                    ecrModel.productGroupProvider.getAllGroupFirstLevelChildren(
                        productGroup = it
                    )
                }
                productChildren?.forEach {
                    productIdsFromGroup.add(BsonBinary(it?._id?.toByteArray()))
                }
                removeAction(action, item)
            }
            removeGlobalDiscount(receipt)
        }
    }

    /**
     * Undoes one action on one line according to the action's type. Lines linked to a catalog
     * product are rewritten from the product with zero discounts. Lines without a product keep
     * their own description and gross price, with zero discounts. In both cases the action flag is
     * cleared.
     */
    private fun removeAction(action: ActionEntity, item: ReceiptLineEntity) {
        val productEntity: ProductCatalogItemEntity? = item.journalEntryItem?.productId?.let {
            ecrModel.productProvider.getProductById(it)
        }
        if (productEntity != null) {
            when (action.actionType) {
                ActionType.FREE_PRODUCT_ACTION -> {
                    // The same threshold as when the action was applied, so a line that never
                    // qualified is left unchanged.
                    if ((item.quantity ?: BigDecimal.ZERO) >= action.quantityBuy) {
                        if (!productEntity.isVolatilePrice) {
                            ecrModel.receiptLineProvider.updateLine(
                                item,
                                productEntity,
                                item.quantity ?: BigDecimal.ZERO,
                                BigDecimal.ZERO,
                                BigDecimal.ZERO,
                                false
                            )
                        }
                        // Deletes the free line that was attached to this buying line through
                        // freeProductRelatedToId, if one exists in items.
                        items.find { it.freeProductRelatedToId == item.journalEntryItem?.receiptLineId }
                            ?.let {
                                ecrModel.receiptLineProvider.deleteLine(it)
                            }
                    }
                }
                ActionType.FIXED_AMOUNT_ACTION -> {
                    val vat: List<VAT>? = getVats(productEntity)
                    item.journalEntryPercentDiscount?.percentage = BigDecimal.ZERO
                    ecrModel.receiptLineProvider.updateLine(
                        item,
                        productEntity.name,
                        item.quantity ?: BigDecimal.ZERO,
                        item.grossUnitPrice,
                        vat,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        productEntity._id,
                        productEntity.weightProductDecimalCount,
                        ingredients = productEntity.ingredients,
                        hasAction = false
                    )
                }
                ActionType.PERCENTAGE_ACTION -> {
                    val vat: List<VAT>? = getVats(productEntity)
                    ecrModel.receiptLineProvider.updateLine(
                        item,
                        productEntity.name,
                        item.quantity ?: BigDecimal.ZERO,
                        item.grossUnitPrice,
                        vat,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        productEntity._id,
                        productEntity.weightProductDecimalCount,
                        ingredients = productEntity.ingredients,
                        hasAction = false
                    )
                }
                else -> {}
            }
        } else {
            // No catalog product could be loaded for the line, so it is reset from its own journal
            // entry values; free-product actions do nothing here.
            when (action.actionType) {
                ActionType.FIXED_AMOUNT_ACTION -> {
                    ecrModel.receiptLineProvider.updateLine(
                        item,
                        item.journalEntryItem?.description,
                        item.quantity ?: BigDecimal.ZERO,
                        item.grossUnitPrice,
                        percentDiscount = BigDecimal.ZERO,
                        grossAmountDiscount = BigDecimal.ZERO,
                        hasAction = false
                    )
                }
                ActionType.PERCENTAGE_ACTION -> {
                    ecrModel.receiptLineProvider.updateLine(
                        item,
                        item.journalEntryItem?.description,
                        item.quantity ?: BigDecimal.ZERO,
                        item.grossUnitPrice,
                        percentDiscount = BigDecimal.ZERO,
                        grossAmountDiscount = BigDecimal.ZERO,
                        hasAction = false
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * Returns null when the company is not a VAT payer, so no VATs are passed to updateLine.
     * Otherwise it returns the product's VATs as resolved from the config; ids that cannot be
     * resolved are skipped, and the list is empty when the product has no vatIds.
     */
    private fun getVats(product: ProductCatalogItemEntity): List<VAT>? {
        var vats: MutableList<VAT>? = null
        if (ecrModel.configService.config.company.isVatPayer == true) {
            vats = arrayListOf()
            product.vatIds?.forEach {
                ecrModel.configService.config.vats.getVat(id = it)?.let { vat ->
                    vats.add(vat)
                }
            }
        }
        return vats
    }

    /**
     * Adds or resizes the zero-cost line that the free-product action attaches to the buying line.
     * The free line is tied to the buying line by freeProductRelatedToId. It is given an amount
     * discount equal to its full price with fees, and the listener is asked to check stock when
     * the free quantity is new or changed.
     */
    private fun handleFreeProduct(
        productFree: ProductCatalogItemEntity?,
        item: ReceiptLineEntity,
        action: ActionEntity,
        receiptId: EntityId
    ) {
        val productIdsFromGroup: ArrayList<BsonBinary> = arrayListOf()
        val productGroup: GroupCatalogItemEntity? = action.productGroupId?.let {
            ecrModel.productGroupProvider.getProductGroupById(
                productId = it
            )
        }
        val productChildren: List<CatalogItemEntity?>? = productGroup?.let {
            ecrModel.productGroupProvider.getAllGroupFirstLevelChildren(
                productGroup = it
            )
        }

        productChildren?.forEach {
            productIdsFromGroup.add(BsonBinary(it?._id?.toByteArray()))
        }

        val binaryDataProductId =
            if (item.journalEntryItem?.productId != null) BsonBinary(item.journalEntryItem?.productId!!.toByteArray())
            else null

        // Without a resolvable free product nothing happens, even though the buying line has
        // already been marked as carrying an action.
        if (productFree != null) {
            val freeItems: List<ReceiptLineEntity> =
                items.filter { it.freeProductRelatedToId != null }
            val notFreeItems: List<ReceiptLineEntity> =
                items.filter { it.freeProductRelatedToId == null }

            // The free line for this free product that belongs to this buying line is looked for.
            val freeProduct = freeItems.find { productFree._id == it.journalEntryItem?.productId && it.freeProductRelatedToId == item.journalEntryItem?.receiptLineId }
            // The buying line must be the action's own product or a first-level child of its
            // group.
            if (item.journalEntryItem?.productId == action.productId || productIdsFromGroup.contains(
                    binaryDataProductId
                )
            ) {
                if (freeProduct == null) {
                    // The ratio is rounded to two decimals and then truncated to a whole
                    // multiplier. Buying 5 with quantityBuy 2 and quantityFree 1 gives 2.50, then
                    // 2, then 2 free units. Buying 3.99 gives 1.995, which rounds to 2.00 and so
                    // again gives 2 free units.
                    val quantityFree: BigDecimal? =
                        (item.quantity?.divide(action.quantityBuy, 2, RoundingMode.HALF_UP))?.toBigInteger()
                            .let { multiplier ->
                                action.quantityFree?.multiply(multiplier?.let { BigDecimal(it) })
                            }
                    // The discount equals the free product's price with fees times the free
                    // quantity, which cancels the line's whole price.
                    ecrModel.receiptProvider.addProduct(
                        receiptId,
                        productFree,
                        quantityFree ?: BigDecimal.ZERO,
                        amountDiscount = productFree.priceWithFees?.multiply(quantityFree),
                        BigDecimal.ZERO,
                        true,
                        item.journalEntryItem?.receiptLineId
                    ) {
                        // The stock check runs in the completion callback, after the line is
                        // added, on a freshly loaded receipt.
                        ecrModel.receiptProvider.get(receiptId)?.let { receipt ->
                            listener?.checkStockAmount(productFree, receipt)
                        }
                    }
                } else {
                    // The existing free line is resized from the given buying line.
                    val notFreeProduct =
                        notFreeItems.find { it.journalEntryItem?.receiptLineId == item.journalEntryItem?.receiptLineId }
                    // The buying line is looked up among the non-free lines by its receipt line
                    // id, and the free quantity is recomputed from it with the same formula as
                    // above.
                    notFreeProduct?.let { notFree ->
                        val quantityFree: BigDecimal? =
                            (notFree.quantity?.divide(action.quantityBuy, 2, RoundingMode.HALF_UP))?.toBigInteger()
                                .let { multiplier ->
                                    action.quantityFree?.multiply(multiplier?.let { BigDecimal(it) })
                                }
                        ecrModel.receiptLineProvider.updateLine(
                            freeProduct,
                            grossAmountDiscount = productFree.priceWithFees?.multiply(quantityFree),
                            hasAction = true,
                            quantity = quantityFree ?: BigDecimal.ZERO,
                            freeProductRelatedToId = item.journalEntryItem?.receiptLineId
                        ) {
                            val journalEntryItem = freeProduct.journalEntryItem
                            val oldQuantity = journalEntryItem?.quantity
                            // The new quantity is compared with the quantity read from the free
                            // line entity found before the update; BigDecimal != uses equals, so 2
                            // and 2.00 count as different and also trigger the stock check.
                            if(oldQuantity != quantityFree){
                                ecrModel.receiptProvider.get(receiptId)?.let { receipt ->
                                    listener?.checkStockAmount(productFree, receipt)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the action on a line only if no current product action still covers it. A line whose
     * discounts are cleared here keeps its quantity and price.
     */
    private fun resetLinesToOriginalValues(
        product: ProductCatalogItemEntity?,
        item: ReceiptLineEntity,
        binaryDataProductId: BsonBinary?
    ) {
        // listOfProductIds holds the children of every group action, and this check does not
        // depend on the action it, so a line in any such group is kept whenever productActions is
        // not empty.
        val actionEntity =
            productActions.firstOrNull { it.productId == product?._id || (listOfProductIds.contains(binaryDataProductId)) }
        if (actionEntity == null) {
            // Zero-priced lines, such as free lines, are never reset here.
            if (item.price?.compareTo(BigDecimal.ZERO) != 0) {
                if (product != null) {
                    ecrModel.receiptLineProvider.updateLine(
                        item,
                        product,
                        item.quantity ?: BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        false
                    )
                } else {
                    // A line without a catalog product keeps its own values with both discounts
                    // zeroed, and its action flag is not changed.
                    ecrModel.receiptLineProvider.updateLine(
                        item,
                        percentDiscount = BigDecimal.ZERO,
                        grossAmountDiscount = BigDecimal.ZERO
                    )
                }
            }
        }
    }


    /**
     * Picks the receipt-level percentage or fixed action that lowers receiptTotal the most. The
     * result is kept only if that lowered total is not above totalWithProductActions. Free-product
     * actions and actions without a type are ignored, and on equal prices the first action in the
     * list wins.
     */
    private fun getNonProductRelatedBestAction(
        listOfActions: MutableList<ActionEntity>,
        receiptTotal: BigDecimal,
        totalWithProductActions: BigDecimal
    ): ActionEntity? {

        // Starting at receiptTotal means an action must lower the total to be picked at all.
        var bestActionPrice: BigDecimal = receiptTotal
        var bestAction: ActionEntity? = null

        listOfActions.forEach {
            when (it.actionType) {
                ActionType.PERCENTAGE_ACTION -> {
                    // product or group actions bound to a partner are not receipt-level actions
                    if ((it.productId != null || it.productGroupId != null) && it.partnerId != null) return@forEach
                    // For receiptTotal 100 and an amount of 0.20, the price is 80.
                    val percentageAmount = receiptTotal.multiply(it.amount)
                    val price = receiptTotal.subtract(percentageAmount)

                    if (price < bestActionPrice) {
                        bestActionPrice = price
                        bestAction = it
                    }
                    // bestActionPrice is not reset, so with product actions totalling 85 and a
                    // best receipt price of 90 the result stays null even if later actions are
                    // weaker. With a product total of 95, the 90 action is returned.
                    if (totalWithProductActions < bestActionPrice) {
                        bestAction = null
                    }
                }
                ActionType.FIXED_AMOUNT_ACTION -> {
                    // Product or group actions bound to a partner are skipped here just as in the
                    // percentage case.
                    if ((it.productId != null || it.productGroupId != null) && it.partnerId != null) return@forEach
                    // A fixed amount of 15 on a receiptTotal of 100 gives a price of 85; an amount
                    // above the total gives a negative price, which wins easily.
                    val price = receiptTotal.subtract(it.amount)

                    if (price < bestActionPrice) {
                        bestActionPrice = price
                        bestAction = it
                    }
                    if (totalWithProductActions < bestActionPrice) {
                        bestAction = null
                    }
                }
                else -> return@forEach
            }
        }
        return bestAction
    }

    /**
     * Totals the lines as if each got its best product or group action, and records those actions
     * in productActions. Lines without a matching action count at gross price times quantity. Both
     * productActions and listOfProductIds are rebuilt from scratch on each call, and later steps
     * read them.
     */
    fun calculateTotalWithProductActions(items: List<ReceiptLineEntity>): BigDecimal  {
        productActions.clear()
        listOfProductIds.clear()
        var totalWithActions = BigDecimal.ZERO
        val allProductActionsAndProductGroup: ArrayList<ActionEntity> = arrayListOf()

        val productGroupActions = getAllProductGroupActions()

        allProductActionsAndProductGroup.addAll(productGroupActions)

        // Builds the shared id list from every group action, whether or not any line on the
        // receipt belongs to it.
        productGroupActions.forEach {
            val productGroup = it.productGroupId?.let { id ->
                ecrModel.productGroupProvider.getProductGroupById(
                    productId = id
                )
            }
            val productChildren: List<CatalogItemEntity?>? = productGroup?.let { pg ->
                ecrModel.productGroupProvider.getAllGroupFirstLevelChildren(
                    productGroup = pg
                )
            }

            productChildren?.forEach { child ->
                listOfProductIds.add(BsonBinary(child?._id?.toByteArray()))
            }
        }

        // Group actions come before product actions in the candidate list. On equal prices this
        // order decides the winner, because findBestActionForReceiptLine keeps the first
        // percentage or fixed winner and the last free-product winner.
        allProductActionsAndProductGroup.addAll(getAllProductActions())

        items.forEach { item ->

            val binaryDataProductId =
                if (item.journalEntryItem?.productId != null
                ) BsonBinary(item.journalEntryItem?.productId!!.toByteArray())
                else null

            // If the line's product is in any group, every action passes this filter;
            // findBestActionForReceiptLine then matches each action against the line's product and
            // group itself.
            val removedFreeFromActions =
                allProductActionsAndProductGroup.filter { action -> action.productId == item.journalEntryItem?.productId || (listOfProductIds.contains(binaryDataProductId)) }

            var bestAction = findBestActionForReceiptLine(
                list = removedFreeFromActions.toList(),
                receiptLineEntity = item
            )
            // Free lines never get an action of their own and are counted at their gross price.
            if (item.freeProductRelatedToId != null) {
                bestAction = null
            }
            if(bestAction != null){
                // An action is recorded only when the line is its product or belongs to some group
                // action's children.
                if(item.journalEntryItem?.productId?.let { it == bestAction.productId } == true || listOfProductIds.contains(binaryDataProductId)) {
                    productActions.add(bestAction)
                    val priceFromAction: BigDecimal? = when (bestAction.actionType) {
                        // For a line of 2 at 10.00 with an amount of 0.10, the price is 20.00
                        // minus 2.00, which gives 18.00.
                        ActionType.PERCENTAGE_ACTION -> {
                            val price: BigDecimal? = item.grossUnitPrice?.multiply(item.quantity)
                            val discountAmount: BigDecimal = price?.multiply(bestAction.amount) ?: BigDecimal.ZERO
                            price?.subtract(discountAmount)
                        }
                        ActionType.FIXED_AMOUNT_ACTION -> {
                            // The discount is per unit: 2 units at 10.00 with an amount of 1.50
                            // give (10.00 − 1.50) × 2 = 17.00.
                            item.grossUnitPrice?.subtract(bestAction.amount)?.multiply(item.quantity) ?: BigDecimal.ZERO
                        }
                        ActionType.FREE_PRODUCT_ACTION -> {
                            val freeProduct =  bestAction.productFreeId?.let { ecrModel.productProvider.getProductById(it) }
                            // The ratio is truncated to two decimals and not to a whole number, so
                            // buying 5 with quantityBuy 2 counts as 2.50 free rounds.
                            // handleFreeProduct gives only 2 for the same line.
                            val multiplier = item.quantity?.divide(bestAction.quantityBuy, 2, RoundingMode.DOWN)
                            val quantityFree: BigDecimal? = multiplier?.multiply(bestAction.quantityFree)?.setScale(2,RoundingMode.HALF_UP)
                            // quantityFree already includes the action's free quantity. This uses
                            // the price without fees.
                            val freeTotalPrice = freeProduct?.price?.multiply(quantityFree)
                            // For 5 units at 4.00 and 2.50 free units priced at 3.00, the result
                            // is 20.00 − 7.50 = 12.50.
                            item.grossUnitPrice?.multiply(item.quantity)?.subtract(freeTotalPrice)
                        }
                        else -> BigDecimal.ZERO
                    }
                    totalWithActions =
                        totalWithActions.add(priceFromAction)
                } else {
                    totalWithActions =
                        totalWithActions.add(item.grossUnitPrice?.multiply(item.quantity))
                }
            } else {
                // No action for this line, so it counts at gross unit price times quantity, as in
                // the undiscounted total.
                totalWithActions =
                    totalWithActions.add(item.grossUnitPrice?.multiply(item.quantity))
            }
        }
        return totalWithActions
    }

    /**
     * Returns the action from the list that gives this line the lowest price. An action only
     * counts if the line's product is its productId or a first-level child of its group.
     * Percentage and fixed actions must beat the current best strictly. A free-product action also
     * wins on a tie, so it can replace an equally priced earlier action.
     */
    fun findBestActionForReceiptLine(list: List<ActionEntity>, receiptLineEntity: ReceiptLineEntity): ActionEntity? {
        var result: ActionEntity? = null
        // The line's undiscounted price is the baseline, so an action that does not lower it is
        // never returned.
        val totalAmountToPay = receiptLineEntity.grossUnitPrice?.multiply(receiptLineEntity.quantity)
        var bestActionPrice = totalAmountToPay
        list.forEach {
            val productIdsFromGroup: ArrayList<BsonBinary> = arrayListOf()
            val productGroup: GroupCatalogItemEntity? = it.productGroupId?.let {
                ecrModel.productGroupProvider.getProductGroupById(
                    productId = it
                )
            }
            val productChildren: List<CatalogItemEntity?>? = productGroup?.let {
                ecrModel.productGroupProvider.getAllGroupFirstLevelChildren(
                    productGroup = it
                )
            }

            productChildren?.forEach {
                productIdsFromGroup.add(BsonBinary(it?._id?.toByteArray()))
            }

            val binaryDataProductId =
                if (receiptLineEntity.journalEntryItem?.productId != null
                ) BsonBinary(receiptLineEntity.journalEntryItem?.productId!!.toByteArray())
                else null

            val product =
                receiptLineEntity.journalEntryItem?.productId?.let { ecrModel.productProvider.getProductById(it) }

            //Apply better action
            when (it.actionType) {
                ActionType.PERCENTAGE_ACTION -> {

                    // A line without a catalog product has a null product id and so matches any
                    // action whose productId is null.
                    if (it.productId != product?._id && !productIdsFromGroup.contains(
                            binaryDataProductId
                        )
                    ) return@forEach

                    val percentageAmount =
                        totalAmountToPay?.multiply(it.amount)
                    val priceWithPercentageApplied = totalAmountToPay?.subtract(percentageAmount)

                    if (priceWithPercentageApplied!! < bestActionPrice!!) {
                        bestActionPrice = priceWithPercentageApplied
                        result = it
                    }
                }
                ActionType.FIXED_AMOUNT_ACTION -> {

                    if (it.productId != product?._id && !productIdsFromGroup.contains(
                            binaryDataProductId
                        )
                    ) return@forEach

                    // The fixed amount is per unit: 3 units at 5.00 with an amount of 1.00 give
                    // 15.00 − 3.00 = 12.00.
                    val priceWithFixedAmountApplied = totalAmountToPay?.subtract(it.amount?.multiply(receiptLineEntity.quantity))

                    if (priceWithFixedAmountApplied!! < bestActionPrice!!) {
                        bestActionPrice = priceWithFixedAmountApplied
                        result = it
                    }
                }
                ActionType.FREE_PRODUCT_ACTION -> {


                    if (it.productId != product?._id && !productIdsFromGroup.contains(
                            binaryDataProductId
                        )
                    ) return@forEach

                    // Lines below quantityBuy cannot earn the free product, so the action is not
                    // considered for them.
                    if ((receiptLineEntity.quantity ?: BigDecimal.ZERO) < it.quantityBuy) return@forEach

                    val freeProduct = it.productFreeId?.let { productFree -> ecrModel.productProvider.getProductById(productFree) }
                    // Rounded HALF_UP to two decimals, so 5 bought with quantityBuy 3 gives 1.67
                    // rounds. calculateTotalWithProductActions rounds the same ratio DOWN to 1.66.
                    val multiplier = receiptLineEntity.quantity?.divide(it.quantityBuy, 2, RoundingMode.HALF_UP)
                    val quantityFree: BigDecimal? = multiplier?.multiply(it.quantityFree)?.setScale(2,RoundingMode.HALF_UP)
                    // The free value here uses the price with fees, while
                    // calculateTotalWithProductActions uses the plain price for the same action.
                    val freeTotalPrice = freeProduct?.priceWithFees?.multiply(quantityFree)
                    val priceWithFreeProductApplied = receiptLineEntity.grossUnitPrice?.multiply(receiptLineEntity.quantity)?.subtract(freeTotalPrice)

                    if (priceWithFreeProductApplied!! <= bestActionPrice!!) {
                        bestActionPrice = priceWithFreeProductApplied
                        result = it
                    }
                }
                null -> return@forEach
            }
        }
        return result
    }

    /**
     * Sums gross unit price times quantity over items; an empty list gives zero. Line and receipt
     * discounts are ignored.
     */
    private fun getReceiptCurrentTotalWithoutDiscount(): BigDecimal {
        var total = BigDecimal.ZERO
        val receiptAction = BigDecimal.ZERO
        items.forEach {
            val price = it.grossUnitPrice?.multiply(it.quantity)
            total = total.add(price)
        }
        return total
    }

    private fun getAllActionsInRange(): List<ActionEntity> {
        return ecrModel.actionProvider.findActiveActionsInRange()
    }

    private fun getAllProductActions(): List<ActionEntity> {
        return ecrModel.actionProvider.findAllProductActions()
    }

    private fun getAllProductGroupActions(): List<ActionEntity> {
        return ecrModel.actionProvider.findAllProductGroupActions()
    }

    private fun getAllNonProductRelatedActions(): List<ActionEntity> {
        return ecrModel.actionProvider.findAllNonProductRelatedActions()
    }

    private fun getPartnerActions(): List<ActionEntity> {
        return ecrModel.actionProvider.findAllPartnersActions()
    }

    private fun getPaymentActions(): List<ActionEntity> {
        return ecrModel.actionProvider.findAllPaymentActions()
    }

    /**
     * Stores action.amount as the receipt's percentage discount with a zero amount discount, only
     * when the receipt has an id, and then tells the listener the global discount changed.
     */
    private fun addPercentageDiscountToReceipt(receipt: ReceiptEntity, action: ActionEntity) {
        receipt._id?.let {
            ecrModel.receiptProvider.addDiscountToReceipt(
                it, action.amount, BigDecimal.ZERO, hasManualGlobalDiscount = false
            )
            listener?.updateGlobalDiscount(false)
        }
    }

    /**
     * Stores the action amount as a negative receipt amount discount. The discount is capped so
     * that the receipt total cannot go below zero.
     */
    private fun applyAmountDiscountToReceipt(receipt: ReceiptEntity, action: ActionEntity) {
        receipt._id?.let {
            val total = getReceiptCurrentTotalWithoutDiscount()
            // The discount stays below the total: a total of 30 with an amount of 10 stores −10.
            // An amount of 30 or 50 stores −30, because 30 − 30 is not above zero.
            if (total.subtract(action.amount) > BigDecimal.ZERO) {
                // Skips writing when the stored discount already equals the amount. BigDecimal !=
                // uses equals, so 10.0 and 10.00 differ and the discount is written again.
                if (receipt.receiptAmountDiscount?.negate() != action.amount) {
                    ecrModel.receiptProvider.addDiscountToReceipt(
                        it,
                        BigDecimal.ZERO,
                        action.amount?.negate(),
                        hasManualGlobalDiscount = false
                    )
                }
            } else {
                ecrModel.receiptProvider.addDiscountToReceipt(
                    it,
                    BigDecimal.ZERO,
                    total.negate(),
                    hasManualGlobalDiscount = false
                )
            }
            listener?.updateGlobalDiscount(false)
        }
    }

    /**
     * Zeroes both receipt-level discounts and recomputes the receipt before notifying the
     * listener. The listener is notified even when the receipt has no id and nothing was written.
     */
    private fun removeGlobalDiscount(receipt: ReceiptEntity) {
        receipt._id?.let {
            ecrModel.receiptProvider.addDiscountToReceipt(
                receiptId = it,
                discountPercentage = BigDecimal.ZERO,
                discountAmount = BigDecimal.ZERO,
                hasManualGlobalDiscount = false
            )
            // Recomputing after zeroing lets the receipt totals reflect the line discounts just
            // written.
            ecrModel.receiptProvider.recompute(it)
        }
        listener?.updateChargeFromActions()
    }

    /**
     * Callbacks through which the checker tells the caller that discounts or free lines changed.
     */
    interface OnUpdateGlobalDiscount {
        /**
         * Called after a receipt-level discount is set; this class always passes false.
         */
        fun updateGlobalDiscount(increaseThread: Boolean)
        /**
         * Called whenever line or receipt discounts from actions were cleared or recomputed.
         */
        fun updateChargeFromActions()
        /**
         * Called after a free-product line is added, or after its quantity changes, with the
         * receipt as freshly loaded.
         */
        fun checkStockAmount(product: ProductCatalogItemEntity, receipt: ReceiptEntity)
    }


}
