/*
 * Provides shared order handling for cash-register screens: holding the current receipt id,
 * cancelling or discarding a receipt, spreading a receipt amount discount over its lines, and
 * adding items or products. Adding goes through saveItemToOrder, which uses receiptIdentifier or
 * first creates a receipt with newCurrentReceipt, then calls the receipt provider's addProduct or
 * addItem and refreshes the subclass view through updateView. Both discard paths fetch the receipt
 * first, refuse closed ones with an error snack, then discard it through ecrModel.receiptProvider
 * and refresh. The receipt field and receiptIdentifier are separate state: newCurrentReceipt sets
 * only the former, useExistingOrder only the latter.
 */
package com.torratix.ecr.screenCashRegister

import android.view.View
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseFragment
import com.torratix.ecr.payment.ReceiptViewModel
import com.torratix.ecr.views.ConfirmDeleteDialog
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date

abstract class BaseOrderFragment : BaseFragment() {

    /**
     * Id used when adding items and when applying the global discount; subclasses set it, and the
     * discard paths clear it.
     */
    open var receiptIdentifier : EntityId? = null
        protected set

    /**
     * Set from the receipt returned by newCurrentReceipt; cancelOrder reads its _id, not
     * receiptIdentifier.
     */
    protected open var receipt : ReceiptEntity? = null

    /**
     * There is an existing order already created, use it
     */
    protected open fun useExistingOrder(receiptId: EntityId?) {
        this.receiptIdentifier = receiptId
    }

    /**
     * Does nothing when there is no receipt id or no attached context; with confirmDialog true the
     * discard runs only after the user confirms.
     */
    protected open fun cancelOrder(confirmDialog: Boolean = true) {
        val orderId = receipt?._id
        if (orderId != null) {
            context?.let { ctx ->
                if (confirmDialog) {
                    // Cancel, discard existing doc
                    val dialog = ConfirmDeleteDialog(ctx)
                    dialog.onConfirm = {
                        discardOrder(orderId)
                    }

                    dialog.show()
                } else {
                    discardOrder(orderId)
                }
            }
        }
    }

    /**
     * The context check only gates the call, since the context itself is not used here.
     */
    protected open fun cancelOrderOnMerge(orderId: EntityId) {
        context?.let { ctx ->
            discardOrderOnMerge(orderId)
        }
    }

    private fun discardOrderOnMerge(orderId: EntityId) {
        // While ReceiptViewModel.isRunning is true the call returns silently, with no message and
        // no change.
        if (ReceiptViewModel.isRunning) return

        context?.let { ctx ->
            // Check if receipt is already closed, so a document exists
            val receiptDoc = ecrModel.receiptProvider.get(orderId)
            // A closed receipt is left untouched and only an error snack is shown.
            if (receiptDoc?.closed == true) {
                val errorMsg = getString(R.string.msg_receipt_already_closed)

                Snack.build(ctx).setText(errorMsg).setBackgroundColor(Snack.COLOR_ERROR).show()
                return
            }

            // Unlike discardOrder, the identifier is cleared only when it matches the discarded
            // id, and no success message is shown.
            if (receiptIdentifier == orderId) {
                receiptIdentifier = null
            }

            ecrModel.receiptProvider.discard(orderId)
            updateView(false)
        }
    }

    private fun discardOrder(orderId: EntityId) {
        if (ReceiptViewModel.isRunning) return

        context?.let { ctx ->
            // Check if receipt is already closed, so a document exists
            val receiptDoc = ecrModel.receiptProvider.get(orderId)
            if (receiptDoc?.closed == true) {
                val errorMsg = getString(R.string.msg_receipt_already_closed)

                Snack.build(ctx).setText(errorMsg).setBackgroundColor(Snack.COLOR_ERROR).show()
                return
            }

            // Cleared whatever id was discarded, so the screen no longer points at any receipt.
            receiptIdentifier = null
            ecrModel.receiptProvider.discard(orderId)

            val successMsg : String = ctx.getString(R.string.order_canceled).orEmpty()

            Snack.build(ctx).setText(successMsg).setBackgroundColor(Snack.COLOR_SUCCESS).show()
            // No scroll to the end, and the charge is refreshed by default.
            updateView(false)
        }
    }

    /**
     * Called with scrollToEnd true and updateCharge false after an item or product is added, and
     * with false after a discard.
     */
    protected abstract fun updateView(scrollToEnd: Boolean = false, updateCharge: Boolean = true)

    /**
     * This method calculates the amount of the discount that has been distributed to an item basing on the total amount of the bill and the total value of the receiptLine in the bill.
     */
    fun calculateAmountItemDiscount(receiptLine: ReceiptLineEntity, receipt: ReceiptEntity, receiptTotal: BigDecimal): BigDecimal? {
        // Example: gross 5.00 × quantity 2 gives 10.00; amount discount 3.00 × 10.00 gives 30.00,
        // negated to -30.00, and divided by a total of 40.00 gives -0.75. Any null input yields
        // null; a receiptTotal of zero makes divide throw ArithmeticException.
        val totalLine: BigDecimal? = receiptLine.grossUnitPrice?.multiply(receiptLine.quantity)
        val receiptPercentageDiscount: BigDecimal? = receipt.receiptAmountDiscount?.multiply(totalLine)
        val negatedReceiptPercentageDiscount = receiptPercentageDiscount?.negate()

        return negatedReceiptPercentageDiscount?.divide(receiptTotal, 2, RoundingMode.HALF_UP)
    }

    /**
     * This method applies the discount that has been extracted from the total amount of the bill to the items that are included in the order.
     */
    fun updateLinesWithGlobalDiscount(increaseThread: Boolean? = true) {
        // The receipt is loaded by receiptIdentifier and then loaded again by its own _id; nothing
        // happens unless it has a global discount.
        val currentReceipt = receiptIdentifier?.let { id -> ecrModel.receiptProvider.get(id) }
        val receiptDoc = currentReceipt?._id?.let { ecrModel.receiptProvider.get(it) }

        if (receiptDoc?.hasGlobalDiscount() == true) {

            val receiptLines = mutableListOf<ReceiptLineEntity>()

            receiptDoc._id?. let { id ->
                receiptLines.addAll(ecrModel.receiptLineProvider.find(id))
            }

            // The total is the sum of gross unit price × quantity over lines whose journal entry
            // is absent or not marked removed.
            var receiptTotal: BigDecimal = BigDecimal.ZERO
            var itemTotal: BigDecimal? = BigDecimal.ZERO

            receiptLines.forEach { item ->
                // Lines whose journal entry has been removed are not counted in the total
                val journalEntryId = item.journalEntryItem
                val hasNoBeenDeleted = journalEntryId == null || journalEntryId.removed != true

                if (hasNoBeenDeleted) {
                    itemTotal = item.grossUnitPrice?.multiply(item.quantity)
                    receiptTotal = receiptTotal.add(itemTotal)
                }
            }

            // Every fetched line, removed or not, is either deleted or updated below.
            receiptLines.forEach { item ->
                // Share of the receipt amount discount for this line
                var itemAmountDiscount: BigDecimal? = BigDecimal.ZERO

                // A share is computed only when the amount discount is not zero and the percentage
                // discount compares equal to zero; in every other case, nulls included, it stays
                // zero.
                when {
                    receiptDoc.receiptAmountDiscount?.compareTo(BigDecimal.ZERO) == 0 -> { /* do nothing */ }

                    // If the percentage discount is zero, spread the amount discount over the line
                    receiptDoc.receiptPercentageDiscount?.compareTo(BigDecimal.ZERO) == 0 -> {
                        itemAmountDiscount = calculateAmountItemDiscount(item, receiptDoc, receiptTotal)
                    }
                }

                // With the default true the running-thread counter is raised once per line before
                // its delete or update; null or false skips this.
                if (increaseThread == true) {
                    ecrModel.receiptLineProvider.increaseNumberOfRunningThreads()
                }

                // Check if it's a free line
                if (item.hasAction == true && item.freeProductRelatedToId != null) {
                    // Free lines, marked by hasAction together with freeProductRelatedToId, are
                    // deleted rather than updated.
                    ecrModel.receiptLineProvider.deleteLine(item)
                } else {
                    val productId = item.journalEntryItem?.productId

                    // Each line keeps its own VATs and gets the computed share, the receipt
                    // percentage discount and the product id from its journal entry.
                    ecrModel.receiptLineProvider.updateLine(item, null, null, null, ecrModel.receiptLineProvider.getReceiptLineVats(item),
                            itemAmountDiscount, receiptDoc.receiptPercentageDiscount, productId, null, null, false)
                }
            }
        }
    }

    /**
     * A null view is ignored; GONE also removes the view from layout.
     */
    fun setViewVisibility(visible: Boolean, view: View?) {
        view?.let {
            it.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Save item or product and update view after completion
     */
    protected fun saveItemToOrder(
        description: String,
        quantity: BigDecimal,
        rate: BigDecimal,
        vats: List<VAT>?,
        product: ProductCatalogItemEntity? = null,
        amountDiscount: BigDecimal? = null,
        percentageDiscount: BigDecimal? = null,
        documentType: ReceiptEntity.Companion.ReceiptType? = null,
        taxExemptReason: String? = null,
        feeName: String? = null,
        fee: BigDecimal? = null,
        feeId: EntityId? = null,
        productClassification: String? = null,
        productCode: String? = null,
        completion: (() -> Unit) = {  }
    ) {
        // If there is an order for the current table, add the item to the order
        if (receiptIdentifier != null) {
            // An existing identifier is reused directly.
            receiptIdentifier?.let {
                performSavingOfItemOrProductToOrder(product, it, quantity, description, rate, vats, amountDiscount, percentageDiscount, taxExemptReason, feeName, fee, feeId, productClassification, productCode, completion)
            }
        } else {
            // Otherwise, create a new current order and then add the item to the order
            newCurrentReceipt(documentType) {
                // The new receipt id is passed on, but receiptIdentifier is not set here.
                performSavingOfItemOrProductToOrder(product, it, quantity, description, rate, vats, amountDiscount, percentageDiscount, taxExemptReason, feeName, fee, feeId, productClassification, productCode, completion)
            }
        }
    }

    private fun performSavingOfItemOrProductToOrder(product: ProductCatalogItemEntity?, receiptId: EntityId, quantity: BigDecimal,
                                                    description: String, rate: BigDecimal, vats: List<VAT>?, amountDiscount: BigDecimal?,
                                                    percentageDiscount: BigDecimal?, taxExemptReason: String?, feeName: String? = null, fee: BigDecimal? = null,
                                                    feeId: EntityId? = null, productClassification: String? = null,
                                                    productCode: String? = null, completion: (() -> Unit) = {  }) {
        // For products only the product and quantity are sent; description, rate, VATs, discounts
        // and fee fields are not used.
        if (product != null) {
            ecrModel.receiptProvider.addProduct(receiptId, product, quantity = quantity) {
                completion()
                // The caller's completion runs first, then the view is refreshed through
                // accessView, scrolling to the end without updating the charge.
                accessView {
                    updateView(true, false)
                }
            }
        } else {
            ecrModel.receiptProvider.addItem(receiptId, description, quantity, rate, vats, amountDiscount = amountDiscount, percentDiscount = percentageDiscount,
                    taxExemptReason = taxExemptReason, feeName = feeName, fee = fee, feeId = feeId, productClassifiation = productClassification, productCode = productCode) {
                completion()
                accessView {
                    updateView(true, false)
                }
            }
        }
    }

    /**
     * Generates a new receipt and uses it
     */
    protected fun newCurrentReceipt(documentType: ReceiptEntity.Companion.ReceiptType? = null, completion: ((EntityId) -> Unit) = { }) {
        // The current date's default string form is passed as the first argument.
        ecrModel.receiptProvider.getNewReceipt(Date().toString(), documentType) {
            receipt = it
            // Completion runs only when a receipt with a non-null id comes back.
            it?._id?.let {
                completion(it)
            }
        }
    }

    companion object {
        /**
         * Fixed tag string for this class.
         */
        const val TAG = "BaseOrderFragment"
    }
}
