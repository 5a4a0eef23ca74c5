package com.torratix.ecrmodel.entity.receipt

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity.Companion.ReceiptType
import com.torratix.ecrmodel.storage.MongoDBTransaction
import com.torratix.ecrmodel.utils.Const
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ReceiptProvider : Provider()  {

    var shouldUseTrainingSequenceNumbers: Boolean = true

    private fun createReceipt(tran: MongoDBTransaction, description: String?, paymentMethodCro: PaymentMethod?, percentDiscount: BigDecimal?, type: ReceiptType): ReceiptEntity {
        // The open-receipt sequence number is drawn on every call, before the type is known, so
        // proforma and training receipts also advance it even though they do not use it.
        val nextOpenReceiptSequenceNumber = nextOpenReceiptSequenceNumber()
        val receipt = ReceiptEntity()

        val id = EntityId()
        receipt._id = id

        // PROFORMA takes precedence over training mode: a proforma requested while training mode
        // is on still gets a proforma number, not a training number.
        if (type == ReceiptType.PROFORMA) {
            receipt.receiptType = ReceiptType.PROFORMA
            val nextProformaNumber = nextProformaNumber()
            // The proforma number is prefixed with the establishment mark, e.g. mark "PP1" and
            // number 7 give "PP1/7"; the sequence number field keeps the bare 7.
            receipt.openReceiptNumber = model.configService.config.establishment.establishmentMark + "/" + nextProformaNumber
            receipt.openReceiptSequenceNumber = nextProformaNumber
        } else if (model.settingsProvider.trainingMode && shouldUseTrainingSequenceNumbers) {
            receipt.receiptType = ReceiptType.TRAINING
            val nextTrainingModeSaleNumber = nextTrainingModeSaleNumber()
            receipt.openReceiptNumber = nextTrainingModeSaleNumber.toString()
            receipt.openReceiptSequenceNumber = nextTrainingModeSaleNumber
        } else {
            receipt.receiptType = ReceiptType.ORDER
            receipt.openReceiptNumber = nextOpenReceiptSequenceNumber.toString()
            receipt.openReceiptSequenceNumber = nextOpenReceiptSequenceNumber
        }
        receipt.description = description
        receipt.closed = false
        receipt.discarded = false
        receipt.paid = BigDecimal.ZERO
        receipt.price = BigDecimal.ZERO
        receipt.createdAt = Date()
        receipt.receiptPercentageDiscount = percentDiscount
        receipt.baseCurrency = model.configService.config.currency.baseCurrencyCode
        val adapter = ReceiptAdapter()
        // The receipt object is returned as built here; the store write goes through the given
        // transaction, so it is only persisted if that transaction commits.
        adapter.withUpsertor(tran, id, CreateReceiptUpsertor(receipt, type, this))
        return receipt
    }

    fun cancelClosedReceipt(origReceiptId: EntityId, completion: (error: Error?, canceledReceiptId: EntityId?) -> Unit = { _, _ -> }) {

        // Completions are posted back to the caller's looper, falling back to the main looper when
        // called from a thread without one, because the work itself runs on model.handler.
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        model.handler.post {

            // Cancelling creates a new receipt, so it is refused while the current shift is
            // closed.
            if (!model.cashRegisterService.isCurrentShiftOpen) {
                Handler(looper).post {
                    completion(Error(model.baseContext.getResources().getString(R.string.error_cannot_do_because_shift_is_closed)), null)
                }
                return@post
            }

            val origReceipt = get(origReceiptId)
            // A receipt that is missing, discarded, already cancelled, or itself a cancellation
            // cannot be cancelled; all of these report the same "already cancelled" error.
            if (origReceipt == null || origReceipt.discarded == true || origReceipt.cancelsReceiptId != null || origReceipt.cancelled == true) {
                Handler(looper).post {
                    completion(Error(model.baseContext.getResources().getString(R.string.error_receipt_already_cancelled)), null)
                }
                return@post
            }
            
            // The cancelling receipt is created with the current date string as its description;
            // CancelClosedReceiptStep receives it and finishes the cancellation, then calls
            // completion.
            getNewReceipt("${Date()}", completion = CancelClosedReceiptStep(looper, this@ReceiptProvider, origReceiptId, origReceipt, completion))
        }
    }


    /**
     * Same checks and flow as cancelClosedReceipt, but the cancelling receipt is finished by
     * CancelClosedReceiptCroStep.
     */
    fun cancelClosedReceiptCro(origReceiptId: EntityId, completion: (error: Error?, canceledReceiptId: EntityId?) -> Unit = { _, _ -> }) {

        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        model.handler.post {

            if (!model.cashRegisterService.isCurrentShiftOpen) {
                Handler(looper).post {
                    completion(Error(model.baseContext.getResources().getString(R.string.error_cannot_do_because_shift_is_closed)), null)
                }
                return@post
            }

            val origReceipt = get(origReceiptId)
            if (origReceipt == null || origReceipt.discarded == true || origReceipt.cancelsReceiptId != null || origReceipt.cancelled == true) {
                Handler(looper).post {
                    completion(Error(model.baseContext.getResources().getString(R.string.error_receipt_already_cancelled)), null)
                }
                return@post
            }
            
            getNewReceipt("${Date()}", completion = CancelClosedReceiptCroStep(looper, this@ReceiptProvider, origReceiptId, origReceipt, completion))
        }
    }

    /**
     * True only when the receipt has a closedAt whose year is before 2023 and its currency code is
     * HRK; a receipt with no closedAt is false.
     */
    private fun checkClosedBefore2023InHrk(originalReceipt: ReceiptEntity): Boolean {
        // The year is formatted in the device's default locale and time zone, so a receipt closed
        // near midnight on New Year may fall in a different year than in UTC.
        val formatter = SimpleDateFormat("yyyy", Locale.getDefault())
        originalReceipt.closedAt?.let { date ->
            val strYear =  formatter.format(date)
            val year = Integer.parseInt(strYear)
            if (year < 2023 && originalReceipt.currencyUsedCode == Const.Currencies.HRK.code)
                return true
        }
        return false
    }

    fun addProduct(receiptId: EntityId, product: ProductCatalogItemEntity, quantity: BigDecimal, amountDiscount: BigDecimal? = null, percentDiscount: BigDecimal? = null, hasAction: Boolean? = null, freeProductRelatedToId: EntityId? = null, completion: (completed:Boolean) -> Unit = { }) {
        addProductSynchronously(receiptId, product, quantity, amountDiscount, percentDiscount, hasAction, freeProductRelatedToId, taxExemptReason = product.croatiaProduct?.exemptFromTaxReason) { res -> completion(res) }
    }

    fun addItem(
            receiptId: EntityId,
            description: String,
            quantity: BigDecimal,
            rateIncVat: BigDecimal,
            vats: List<VAT>?,
            amountDiscount: BigDecimal? = null,
            percentDiscount: BigDecimal? = null,
            taxExemptReason: String? = null,
            feeName: String? = null,
            fee: BigDecimal? = null,
            feeId: EntityId? = null,
            productClassifiation: String? = null,
            productCode: String? = null,
            completion: (completed:Boolean) -> Unit = { }
    ) {
        addItemSynchronously(receiptId, description, quantity, rateIncVat, vats, amountDiscount, percentDiscount, taxExemptReason = taxExemptReason, feeName = feeName, fee = fee, feeId = feeId, productClassifiation = productClassifiation, productCode = productCode) { res -> completion(res) }
    }

    private fun addProductSynchronously(receiptId: EntityId, product: ProductCatalogItemEntity, quantity: BigDecimal, amountDiscount: BigDecimal? = null, percentDiscount: BigDecimal? = null, hasAction: Boolean? = null, freeProductRelatedToId: EntityId? = null, minQuantity: BigDecimal? = null, taxExemptReason: String? = null, completion: (completed: Boolean) -> Unit = { }) {
        // The line count is read before the lookup, so a newly created line is given the count as
        // it was before it was added.
        val size = model.receiptLineProvider.find(receiptId).size
        getReceiptLineWithProduct(receiptId, product, quantity, hasAction, amountDiscount, percentDiscount, freeProductRelatedToId) { line ->
            line?.let {
                // An existing matching line has its quantity increased by the new amount, e.g. 2 +
                // 3 gives 5; if that line has no quantity, the new quantity replaces it.
                model.receiptLineProvider.updateLine(line, product, (it.journalEntryItem?.quantity?.add(quantity)) ?: quantity, amountDiscount, percentDiscount, hasAction, freeProductRelatedToId, minQuantity, taxExemptReason, size, completion)
            } ?: run {
                model.receiptLineProvider.create(
                        receiptId,
                    AddProductLineCallback(
                        product = product,
                        quantity = quantity,
                        amountDiscount = amountDiscount,
                        percentDiscount = percentDiscount,
                        hasAction = hasAction,
                        freeProductRelatedToId = freeProductRelatedToId,
                        minQuantity = minQuantity,
                        taxExemptReason = taxExemptReason,
                        size = size,
                        completion
                    )
                )
            }
        }
    }
}
