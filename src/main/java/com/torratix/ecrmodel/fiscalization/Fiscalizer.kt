/*
 * Declares what each fiscalization backend implements: fiscalizing a receipt, a tip or an invoice,
 * refreshing a receipt's status, and checking certificates and keys. Results come back through
 * completion callbacks carrying a Document and an Error, not through return values.
 */
package com.torratix.ecrmodel.fiscalization

import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import java.math.BigDecimal
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.util.Date
import org.bson.Document

// Fiscalize a receipt, and possibly update the receipt document with some specific information,
// depending on fiscalizator.
// Concrete fiscalizators also must have id.
abstract class Fiscalizer {
    companion object {
        const val FNEstablishmentMark = "establishmentMark"
        const val FNPosMark = "posMark"
    }

    abstract val id: String

    /**
     * Completion defaults to null, so a caller may omit it and then receives neither the Document
     * nor the Error.
     */
    abstract fun fiscalize(
        receipt: ReceiptEntity,
        receiptNumber: String?,
        closeDate: Date?,
        certBytes: ByteArray?,
        completion: ((Document?, Error?) -> Unit)? = null
    )

    /**
     * Takes the same inputs as fiscalize plus the tip amount and payment method; its completion
     * also receives a String.
     */
    abstract fun fiscalizeTip(
        receipt: ReceiptEntity,
        receiptNumber: String?,
        closeDate: Date?,
        certBytes: ByteArray?,
        tipAmount: BigDecimal,
        paymentMethod: PaymentMethod,
        completion: ((Document?, Error?, String?) -> Unit)? = null
    )

    /**
     * Unlike the others, this completion is required.
     */
    abstract fun refreshExistingMerReceiptStatus(
        receipt: ReceiptEntity,
        completion: (Boolean, Error?) -> Unit
    )

    /**
     * Takes no certificate bytes, unlike fiscalize and fiscalizeTip.
     */
    abstract fun fiscalizeMerInvoice(
        receipt: ReceiptEntity,
        receiptNumber: String?,
        closeDate: Date?,
        completion: ((Document?, Error?) -> Unit)? = null
    )

    /**
     * Reports certificate problems through the returned FiscalizationError rather than by throwing
     * or through a callback.
     */
    abstract fun isValidCert(certBytes: ByteArray, password: String): FiscalizationError?

    @Throws(KeyStoreException::class)
    abstract fun getKs(): KeyStore?

    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class)
    abstract fun getPrivateKeyAlias(certBytes: ByteArray, pass: CharArray): String?

    abstract fun getPrivateKey(certBytes: ByteArray, pass: CharArray): PrivateKey?

    open fun isFiscalizingTakeawayReceipt() = false
}
