package com.torratix.ecrmodel.entity.receipt

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.config.entities.SplitAmountProcessData
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.user.CurrencyError
import java.math.BigDecimal
import java.util.HashMap

class ReceiptProvider: Provider() {

    private fun addItemSynchronously(
        receiptId: EntityId,
        description: String,
        quantity: BigDecimal,
        rateIncVat: BigDecimal,
        vats: List<VAT>,
        amountDiscount: BigDecimal?,
        percentDiscount: BigDecimal?,
        productId: EntityId?,
        ingredients: HashMap<EntityId, BigDecimal>?,
        taxExemptReason: String?,
        feeName: String?,
        fee: BigDecimal?,
        feeId: EntityId?,
        productClassifiation: String?,
        productCode: String?,
        completion: (Boolean) -> Unit
    ) {
        // A non-null line means the receipt already holds a matching item, so no new line is
        // created.
        getReceiptLineWithItem(receiptId, description, rateIncVat, vats, amountDiscount, percentDiscount, taxExemptReason, feeName, fee, productClassifiation, productCode) { receiptLine ->
            if (receiptLine != null) {
                // An existing line for the same item gets its quantity increased
                model.receiptLineProvider.updateLine(receiptLine, description, receiptLine.journalEntryItem?.quantity?.add(quantity) ?: quantity, rateIncVat, vats, amountDiscount, percentDiscount, productId, null, receiptLine.journalEntryItem?.ingredients, receiptLine.hasAction, receiptLine.freeProductRelatedToId, receiptLine.journalEntryItem?.minQuantity, taxExemptReason, feeName, fee, feeId, classificationCode = productClassifiation, productCode = productCode, completion = completion)
            } else {
                // The new line is created empty and then filled; classification and product code
                // are not passed here, unlike the merge path.
                model.receiptLineProvider.create(receiptId = receiptId, completion = { newLine ->
                    model.receiptLineProvider.updateLine(newLine, description, quantity, rateIncVat, vats, amountDiscount, percentDiscount, productId, null, ingredients, newLine.hasAction, newLine.freeProductRelatedToId, newLine.journalEntryItem?.minQuantity, taxExemptReason, feeName, fee, feeId, completion = completion)
                })
            }
        }
    }

    private fun addCancellationItemSynchronously(receiptId: EntityId, description: String, quantity: BigDecimal, rateIncVat: BigDecimal, vats: List<VAT>, amountDiscount: BigDecimal? = null, percentDiscount: BigDecimal? = null, productId: EntityId? = null, ingredients: HashMap<EntityId, BigDecimal>? = null,
                                                 feeName: String? = null, fee: BigDecimal? = null, feeId: EntityId? = null, feeVatCategory: String? = null, classificationCode: String? = null, productCode: String? = null,
                                                 completion: (Boolean) -> Unit = {}) {
        // Always creates a separate line instead of merging, so a cancellation never changes the
        // quantity of an existing line.
        model.receiptLineProvider.create(receiptId = receiptId, completion = { model.receiptLineProvider.updateLine(it, description, quantity, rateIncVat, vats, amountDiscount, percentDiscount, productId, null, ingredients, it.hasAction, it.freeProductRelatedToId, it.journalEntryItem?.minQuantity, it.taxExemptReason, feeName, fee, feeId, classificationCode = classificationCode, productCode = productCode, feeVatCategory = feeVatCategory, completion = completion) })
    }

    fun addPayment(
        receiptId: EntityId,
        amount: BigDecimal,
        paymentMethod: PaymentMethod,
        currencyOfPayment: String,
        totalMoneyReceived: BigDecimal? = null,
        totalMoneyReceivedChange: BigDecimal? = null,
        externalCardPayment: Boolean? = null,
        ipsPayment: Boolean? = null,
        completion: (ReceiptEntity?, Error?) -> Unit
    ) {
        // A currency with no exchange rate yields null, which aborts before anything is written to
        // the receipt.
        val amountInCurrency = model.currenciesManager.calculateAmountInForeignCurrency.invoke(amount, currencyOfPayment) as BigDecimal?
        if (amountInCurrency == null) {
            completion(null, CurrencyError(model.applicationContext.getString(R.string.error_currency_without_exchange_rate)))
            return
        }
        // The receipt is fetched again after the payment so the caller sees the updated totals; it
        // is returned even when error is set.
        addPaymentSynchronously(receiptId, amount, paymentMethod, currencyOfPayment, amountInCurrency, null, false, totalMoneyReceived, totalMoneyReceivedChange, externalCardPayment = externalCardPayment, ipsPayment = ipsPayment, completion = { _, error ->
            get(receiptId) { receipt -> completion(receipt, error) }
        })
    }

    fun addSplitAmountPayments(receiptId: EntityId, paymentData: List<SplitAmountProcessData>, currencyOfPayment: String, completion: (ReceiptEntity?, BigDecimal?, Error?) -> Unit) {
        // Captured before posting so the final result returns to the calling thread's looper;
        // callers without a looper get the main looper.
        val mainThreadLooper = Looper.myLooper() ?: Looper.getMainLooper()
        // Payments are added one by one on the model's handler; the final result is reported on the caller's looper
        model.handler.post {
            var multiPaymentError: Error? = null
            var unpaidAmount: BigDecimal? = null
            paymentData.forEach { data ->
                val dataAmountInCurrency = data.price?.let { amount -> model.currenciesManager.calculateAmountInForeignCurrency.invoke(amount, currencyOfPayment) as BigDecimal? }
                // Entries without a price or a payment method are skipped silently and produce no
                // error.
                data.price?.let { amount ->
                    data.paymentMethod?.let { paymentMethod ->
                        addPaymentSynchronously(receiptId, amount, paymentMethod, currencyOfPayment, dataAmountInCurrency ?: amount, data.rounded, true, data.moneyReceived, data.change, data.finalizingAdvance, data.externalCardPayment, data.ipsPayment) { _, error ->
                            if (error != null) {
                                multiPaymentError = error
                                unpaidAmount = amount
                            }
                        }
                    }
                }
                // Stops at the first failure; payments already added stay on the receipt, and the
                // failing entry's amount is reported as unpaid. This early return invokes
                // completion on the model's handler thread, not on the caller's looper.
                if (multiPaymentError != null) {
                    completion(null, unpaidAmount, multiPaymentError)
                    return@post
                }
            }
            // Reached only when every entry succeeded or was skipped, so multiPaymentError is
            // always null here and the else branch never runs.
            Handler(mainThreadLooper).post {
                if (multiPaymentError == null) {
                    completion(get(receiptId), null, null)
                } else {
                    completion(null, unpaidAmount, multiPaymentError)
                }
            }
        }
    }


    private fun addPaymentSynchronouslyWithResponse(
        receiptId: EntityId,
        amount: BigDecimal,
        paymentMethod: PaymentMethod,
        currencyOfPayment: String,
        amountInCurrency: BigDecimal,
        splittedPaymentRounding: BigDecimal? = null,
        isSplitAmount: Boolean = false,
        totalMoneyReceived: BigDecimal? = null,
        totalMoneyReceivedChange: BigDecimal? = null
    ): Response<EntityId> {
        // These locals are filled by the completion, so the returned Response holds data only if
        // addPaymentSynchronously calls completion before returning.
        var localReceiptId: EntityId? = null
        var recoverableError: Error? = null
        addPaymentSynchronously(
            receiptId,
            amount,
            paymentMethod,
            currencyOfPayment,
            amountInCurrency,
            splittedPaymentRounding,
            isSplitAmount,
            totalMoneyReceived,
            totalMoneyReceivedChange,
            completion = { id, error ->
                localReceiptId = id
                recoverableError = error
            }
        )
        // Logged on every call, including success; toByteArray is interpolated as an array
        // reference, not its contents.
        Log.e("ReceiptProvider", "${localReceiptId?.toByteArray()} ${recoverableError?.message}")
        return Response(localReceiptId, recoverableError)
    }
}
