/*
 * Drives one generated test receipt after a new receipt arrives. It adds a few random products
 * with random quantities and stores the receipt id on the fragment. It then reads the receipt back
 * to get its total and pays that total with the fragment's default payment method and currency.
 * ReceiptAddPaymentHandler receives the payment result and continues the chain. Each stage logs
 * the milliseconds since startTime under this receipt's index.
 */
package com.torratix.ecr.screenSettings.test

import android.util.Log

import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

import java.math.BigDecimal

class ReceiptGenerateStepHandler constructor(
    private val index: Int,
    private val startTime: Long,
    private val fragment: TestFragment
) : (ReceiptEntity?) -> Unit {
    override fun invoke(newReceipt: ReceiptEntity?) {
        Log.d(
            "Generate",
            "$index getNewReceipt finished ${System.currentTimeMillis() - startTime}"
        )
        // (1..5).random() picks n from 1 to 5, and 0..n runs n+1 times, so 2 to 6 products are
        // added; for example, n = 3 gives i = 0..3, which is four calls.
        for (i in 0..(1..5).random()) {
            newReceipt?.let {
                it._id?.let { receiptId ->
                    with(fragment) {
                        // addProduct is given no callback, so the log after it records only when
                        // the call returned; each quantity is drawn from 1 to 15.
                        ecrModel.receiptProvider.addProduct(
                            receiptId,
                            getRandomProductForGenerateReceipts(),
                            (1..15).random().toBigDecimal()
                        )
                    }
                    Log.d(
                        "Generate",
                        "$index - $i addProduct finished ${System.currentTimeMillis() - startTime}"
                    )
                }
            }
        }
        Log.d(
            "Generate",
            "$index addProduct finished ${System.currentTimeMillis() - startTime}"
        )
        // A null receipt or id skips the payment, so the chain ends without a payment or a close.
        newReceipt?.let {
            it._id?.let { receiptId ->
                fragment.receiptId = receiptId
                // The receipt is read again after the products are added so the payment can use
                // its total; if get returns null, the payment amount is zero.
                val receipt = fragment.ecrModel.receiptProvider.get(receiptId)
                Log.d(
                    "Generate",
                    "$index get receipt finished ${System.currentTimeMillis() - startTime}"
                )
                // defaultPaymentMethod and defaultCurrencyCode must be set at this point, or !!
                // throws.
                fragment.ecrModel.receiptProvider.addPayment(
                    receiptId,
                    receipt?.total ?: BigDecimal.ZERO,
                    fragment.defaultPaymentMethod!!,
                    fragment.defaultCurrencyCode!!
                ) { entity, error ->
                    ReceiptAddPaymentHandler(
                        index,
                        startTime,
                        fragment,
                        receiptId
                    )(entity, error)
                }
            }
        }
    }
}
