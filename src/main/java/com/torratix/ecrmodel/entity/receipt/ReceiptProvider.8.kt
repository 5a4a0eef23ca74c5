package com.torratix.ecrmodel.entity.receipt

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.torratix.ecrmodel.user.AppPermission
import com.torratix.ecrmodel.user.SoftPosError
import java.math.BigDecimal
import java.util.Date
import org.bson.Document

/**
 * Receives the new order's id on success, or an error with a null id.
 */
typealias ReturnGoodsOrderCompletion = (EntityId?, Error?) -> Unit

/**
 * A repository class (DAO) for accessing Receipt Entities.
 */

class ReceiptProvider : Provider() {

    private lateinit var receiptNumberBuilder: ReceiptNumberBuilder
    /**
     * Consulted when choosing the filter for the last open receipt number.
     */
    internal var shouldUseTrainingSequenceNumbers = false

    companion object {
        fun resetReceiptCounter(context: Context) {
            // Only raises a flag in private preferences; the counter itself is reset where the
            // flag is read.
            context.getSharedPreferences("reset_receipt_counter", Context.MODE_PRIVATE).edit()
                .putBoolean("reset_receipt_counter", true).apply()
        }
    }

    fun findReceiptsWithTip(): List<ReceiptEntity> {
        return ReceiptAdapter().find(
            Document("tip", true).append("closed", true).append("\$or", arrayListOf(Document("fiscalizable", true), Document("fiscalizable", Document("\$exists", false))))
        ).toList()
    }

    private fun getLastClosedReceiptByFitler(filter : String) =
        ReceiptAdapter().findOneLastClosed(
            model.configService.config.establishment.posMark,
            model.configService.config.establishment.establishmentMark,
            receiptNumberBuilder.getLastResetDate(),
            receiptNumberBuilder.getNextResetDate(),
            filter)

    @Synchronized
    @VisibleForTesting
    /**
     * Get the last closed receipt sequence number in reset period. 0 if it
     * doesn't exist.
     */
    internal fun getLastClosedReceiptSequenceNumberInResetPeriod(resetReceiptCounter: Boolean): Int {
        Log.d("ReceiptProvider", "getLastClosedReceiptSequenceNumberInResetPeriod ")
        // Prefers ordering by index; only when the newest closed receipt in the reset period has
        // no index does it fall back to ordering by closedAt.
        var lastReceipt = getLastClosedReceiptByFitler("index")
        if ( lastReceipt?.index == null) {
            lastReceipt = getLastClosedReceiptByFitler("closedAt")
        }

        val manualReceiptNumberInitial = model.configService.config.receipts.manualReceiptNumberStart
        val manualReceiptNumberStartDate = model.configService.config.receipts.manualReceiptNumberStartDate
        val manualReceiptStartIndex = model.configService.config.receipts.manualReceiptStartIndex

        // The result is the last used number, so the caller's next number is this plus one; a
        // reset forces 0, making the next receipt number 1 regardless of stored receipts.
        return if ( resetReceiptCounter ) {
            0
        } else if (lastReceipt == null) {
            val anyReceipt = ReceiptAdapter().findLastReceiptBySequenceNumber()
            // With no receipt stored at all and a configured manual start, returning start minus
            // one makes the next number equal the start, e.g. a start of 500 returns 499.
            if (anyReceipt == null && manualReceiptNumberInitial != null) {
                manualReceiptNumberInitial - 1
            } else {
                0
            }
        } else if (lastReceipt.index != null) {
            // first try sequence numbers
            val lastReceiptIndex = lastReceipt.index!!.toInt()

            if (manualReceiptStartIndex != null) {
                // When the newest receipt carries the configured manual start index, numbering
                // restarts from the manual start; otherwise the stored closed sequence number is
                // continued.
                val index = if (manualReceiptStartIndex.toInt() == lastReceiptIndex) {
                    if (manualReceiptNumberInitial != null) manualReceiptNumberInitial - 1 else null
                } else {
                    lastReceipt.closedSequenceNumber?.toInt() ?: 0
                }
                // A matching start index without a manual start value falls through to the closed
                // sequence number below.
                if (index != null) return index
            }
            lastReceipt.closedSequenceNumber ?: 0
        } else {
            // backup location with dates
            lastReceipt.closedAt?.let {
                if (manualReceiptNumberStartDate != null) {
                    // A manual start date later than the last receipt's closing time means that
                    // receipt predates the manual numbering, so numbering begins at the manual
                    // start instead of continuing.
                    val index = if (manualReceiptNumberStartDate > it.time) {
                        if (manualReceiptNumberInitial != null) manualReceiptNumberInitial - 1 else null
                    } else {
                        lastReceipt.closedSequenceNumber?.toInt() ?: 0
                    }
                    if (index != null) return index
                }

                lastReceipt.closedSequenceNumber ?: 0
            } ?: lastReceipt.closedSequenceNumber ?: 0
        }
    }

    @VisibleForTesting
    internal fun getLastClosedReceiptSequenceNumberInTrainingMode(resetReceiptCounter: Boolean): Int {
        val mostRecent = ReceiptAdapter().findOneLastClosedFromTrainingMode(
            model.configService.config.establishment.posMark,
            model.configService.config.establishment.establishmentMark,
            receiptNumberBuilder.getLastResetDate(),
            receiptNumberBuilder.getNextResetDate()
        )

        return if ( resetReceiptCounter ) 0 else mostRecent?.closedSequenceNumber ?: 0
    }

    private fun getLastOpenReceiptSequenceNumber(): Int {

        // In training-sequence mode training receipts are excluded too, so training sales never
        // advance the regular open-receipt counter; proforma receipts are always excluded.
        val documentFilter = if (shouldUseTrainingSequenceNumbers) {
            Document(
                "\$and", arrayListOf(
                    Document("receiptType",
                        Document("\$ne", "PROFORMA")
                    ),
                    Document("receiptType",
                        Document("\$ne", "TRAINING")
                    )
                )
            );
        } else  {
            Document(
                "\$and", arrayListOf(
                    Document("receiptType",
                        Document("\$ne", "PROFORMA")
                )
            ));
        }

        val mostRecent = ReceiptAdapter().findOne(
            documentFilter, Document("createdAt", -1)
        )
        Log.d("ReceiptProvider", "Last receipt number ${mostRecent?.openReceiptNumber}")
        // Resolution order: stored sequence number, then the open receipt number parsed as an
        // integer, then the stored preference; a non-numeric number is only logged and falls
        // through to the preference.
        if (mostRecent == null) {
            return 0
        } else if (mostRecent.openReceiptSequenceNumber != null) {
            return mostRecent.openReceiptSequenceNumber!!
        } else if (mostRecent.openReceiptNumber != null) {
            try {
                return Integer.parseInt(mostRecent.openReceiptNumber!!)
            } catch (e: NumberFormatException) {
                Log.e("ReceiptProvider", "Open receipt number format exception ${e.message}")
            }
        }

        val prefs = model.getSharedPreferences(model.applicationContext.packageName, Context.MODE_PRIVATE)
        // The preference holds the next number, defaulting to 1, so subtracting one yields the
        // last used number (0 when unset).
        val next = prefs.getInt("PREFS_OPEN_RECEIPT_SEQUENCE", 1)

        return next - 1
    }

    private fun nextProformaNumber(): Int {
        val lastReset = receiptNumberBuilder.getLastResetDate()
        val documentFilter = Document("receiptType", "PROFORMA")

        // Without a known last reset date every proforma receipt is considered, so numbering never
        // restarts.
        if (lastReset != null) {
            documentFilter.append("createdAt", Document("\$gte", lastReset))
        }

        val mostRecent = ReceiptAdapter().findOne(
            documentFilter, Document("createdAt", -1)
        )
        // Counting restarts at 1 after each reset, or when the newest match has no sequence
        // number.
        if (mostRecent != null && mostRecent.openReceiptSequenceNumber != null) {
            return mostRecent.openReceiptSequenceNumber!! + 1
        }
        return 1
    }

    private fun nextTrainingModeSaleNumber(): Int {
        val lastReset = receiptNumberBuilder.getLastResetDate()
        val documentFilter = Document("receiptType", "TRAINING")

        if (lastReset != null) {
            documentFilter.append("createdAt", Document("\$gte", lastReset))
        }

        val mostRecent = ReceiptAdapter().findOne(
            documentFilter, Document("createdAt", -1)
        )
        if (mostRecent != null && mostRecent.openReceiptSequenceNumber != null) {
            return mostRecent.openReceiptSequenceNumber!! + 1
        }
        return 1
    }

    /**
     * Sets fiscalization metadata to receipt.
     *
     * @param _id A [ReceiptEntity] Entity identity.
     * @param newFiscMeta Fiscalization metadata.
     * @param completion Completion may be called if operation succeeds or fails.
     */
    fun setFiscMeta(_id: EntityId, newFiscMeta: Map<String, Any>?, completion: ((ECRError) -> Unit)? = null) {
        // A null map is ignored and the completion is not called.
        if (newFiscMeta == null) {
            return
        }
        model.ledgerSyncService.withTransaction(SetFiscMetaTransaction(_id, this, newFiscMeta, completion))
    }

    /**
     * Sets Softpos metadata to receipt.
     * @param _id A [ReceiptEntity] Entity identity.
     * @param softpos_meta Softpos metadata sent back from Softpos services
     * @param completion Completion may be called if operation succeeds or fails.
     */
    fun setSoftPosMeta(_id: EntityId, softpos_meta: Map<String, Any>?, completion: ((SoftPosError) -> Unit)? = null) {
        // A null map is ignored and the completion is not called.
        if (softpos_meta == null) {
            return
        }
        model.ledgerSyncService.withTransaction(SetSoftPosMetaTransaction(_id, softpos_meta, completion))
    }

    /**
     * Sets Receipt Type on the receipt.
     * @param id A [ReceiptEntity] Entity identity.
     * @param receiptType ReceiptType on the receipt
     * @param completion Completion may be called if operation succeeds or fails.
     */
    fun setReceiptType(id: EntityId, receiptType: ReceiptEntity.Companion.ReceiptType?, completion: ((ECRError) -> Unit)? = null
    ) {
        model.ledgerSyncService.withTransaction(SetReceiptTypeTransaction(id, receiptType, completion))
    }


    /**
     * Sets the Date of Payment for the receipt.
     * @param id A [ReceiptEntity] Entity identity.
     * @param dateOfPayment Date of payment
     * @param completion Completion may be called if operation succeeds or fails.
     */
    fun setDateOfPayment(
        id: EntityId, dateOfPayment: Date?, completion: ((ECRError) -> Unit)? = null
    ) {
        model.ledgerSyncService.withTransaction(
            SetDateOfPaymentTransaction(
                id, dateOfPayment, completion
            )
        )
    }

    /**
     * Creates a return of goods order for the given list of Receipt Lines and returned amounts.
     */
    fun createReturnGoodsOrder(currentList: Map<ReceiptLineEntity, Pair<BigDecimal, BigDecimal>>, completion: ReturnGoodsOrderCompletion = { _, error ->
        if (error != null) {
            Log.e("ReceiptProvider", error.localizedMessage.orEmpty())
        }
    }) {
        // Captures the caller's looper, or the main looper on threads without one, so the
        // completion runs back on the calling thread after work on the model handler.
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        model.handler.post {
            // Checks run in order, permission, open shift, then a non-empty list, and the first
            // failure is reported alone without starting a transaction.
            when {
                !model.userService.currentUserHasPermission(AppPermission.RETURN_GOODS) -> Handler(looper).post {
                    completion.invoke(null, Error(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))
                }
                !model.cashRegisterService.isCurrentShiftOpen() -> Handler(looper).post {
                    completion.invoke(null, Error(model.baseContext.resources.getString(R.string.error_cannot_do_because_shift_is_closed)))
                }
                currentList.isEmpty() -> Handler(looper).post {
                    completion.invoke(null, Error(model.baseContext.resources.getString(R.string.error_return_of_goods_has_failed)))
                }
                else -> model.ledgerSyncService.withTransaction(CreateReturnGoodsOrderTransaction(this, currentList, looper, completion))
            }
        }
    }

    /**
     * Asynchronously gets the list of receipts with returned goods for the given receiptId.
     */
    fun getReceiptsWithReturnedGoods(id: EntityId, completion: (List<ReceiptEntity>) -> Unit) {
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        model.handler.post {
            val receipts = ReceiptAdapter()
                    .find(Document("returnsGoodsFromId", id.toByteArray())
                            .append("cancelled", null)
                            .append("discarded", false)).toList()
            Handler(looper).post { completion(receipts) }
        }
    }

    /**
     * Synchronously returns true if the given receiptId has already a receipt with returned goods.
     */
    fun receiptWithReturnedGoodsExists(id: EntityId): Boolean {
        // Runs on the calling thread, unlike the asynchronous lookup above; uses the same filter.
        val r = ReceiptAdapter().findOne(Document("returnsGoodsFromId", id.toByteArray()).append("cancelled", null).append("discarded", false))
        return r != null
    }

    /**
     * Asynchronously publishes the given receipt to the given e-mail address.
     */
    fun publishReceiptViaEmail(
        receiptId: EntityId,
        email: String,
        isCopy: Boolean,
        headerText: String,
        footerText: String,
        logo: String? = null,
        mainReceipt: String? = null,
        footerReceipt: String? = null,
        qrCodeLink: String? = null,
        completion: (Error?) -> Unit
    ) {
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        // Sending happens on the model handler; the looper is passed so the completion can be
        // delivered to the caller's thread.
        model.handler.post {
            sendReceiptViaEmail(looper, email, receiptId, completion, isCopy, headerText, footerText, mainReceipt, footerReceipt, logo, qrCodeLink)
        }
    }

}
