package com.torratix.ecrmodel.entity.receipt

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.entity.eventLog.EventLogAdapter
import com.torratix.ecrmodel.entity.journalentry.AdditionalJournalEntity
import com.torratix.ecrmodel.entity.journalentry.TipJournalEntryEntity
import com.torratix.ecrmodel.entity.partners.ClientType
import com.torratix.ecrmodel.entity.partners.CompanyType
import java.math.BigDecimal

class ReceiptProvider : Provider() {

    interface RecomputeListener {
        fun onReceiptRecompute()
    }

    private val recomputeListeners = mutableListOf<RecomputeListener>()
    lateinit var receiptNumberBuilder: ReceiptNumberBuilder

    // region = ReceiptProvider: Other

    fun setTakeawayToReceipt(receiptId: EntityId, isTakeaway: Boolean) {
        // These setters run the transaction directly on the caller's thread, with no existence
        // check and no callback.
        model.ledgerSyncService.withTransaction(
            SetTakeawayToReceiptTransaction(
                receiptId = receiptId,
                isTakeaway = isTakeaway
            )
        )
    }

    fun setManualAdvanceReceiptNumber(receiptId: EntityId, advanceNumber: String) {
        model.ledgerSyncService.withTransaction(
            ManualAdvanceReceiptNumberTransaction(
                receiptId = receiptId,
                advanceNumber = advanceNumber
            )
        )
    }

    fun setEInvoiceClosedReceiptNumber(receiptId: EntityId, eInvoiceNumber: String) {
        model.ledgerSyncService.withTransaction(
            EInvoiceClosedReceiptNumberTransaction(
                receiptId = receiptId,
                eInvoiceNumber = eInvoiceNumber
            )
        )
    }

    /**
     * Listeners are called in the order they were registered, on whatever thread calls this.
     */
    private fun runOnRecompute(){
        for(recomputeListener in recomputeListeners){
            recomputeListener.onReceiptRecompute()
        }
    }

    fun registerOnRecompute(recomputeListener: RecomputeListener) {
        // Duplicates are not filtered, so registering twice means two callbacks per recompute.
        recomputeListeners.add(recomputeListener)
    }

    fun unregisterOnRecompute(recomputeListener: RecomputeListener) {
        // This removes only the first matching registration.
        recomputeListeners.remove(recomputeListener)
    }

    fun addNoteToReceipt(
        receiptId: EntityId,
        note: String? = null,
        completion: (ECRError?) -> Unit
    ) {
        // The looper is captured on the calling thread before any work is posted, so the
        // completion returns to the caller's thread. Threads without a looper fall back to the
        // main looper.
        val callbackLooper = Looper.myLooper() ?: Looper.getMainLooper()
        // When no receipt has this id, nothing is posted and the completion is never invoked.
        if (model.receiptProvider.get(receiptId) != null) {
            // The ledger transaction runs on the model's handler. It is not run on the caller's
            // thread.
            model.handler.post {
                model.ledgerSyncService.withTransaction(
                    AddNoteToReceiptTransaction(
                        note = note,
                        receiptId = receiptId
                    )
                )
                // This is posted only after withTransaction returns, so the callback sees the note
                // already written.
                Handler(callbackLooper).post {
                    completion(null)
                }
            }
        }
    }

    fun addCroatianReceiptEntityToReceipt(
        receiptId: EntityId,
        croatiaReceiptEntity: CroatiaReceiptEntity,
        completion: ((ECRError?) -> Unit)? = null
    ) {
        // The completion is optional here. A null completion still posts an empty callback.
        val callbackLooper = Looper.myLooper() ?: Looper.getMainLooper()
        if (model.receiptProvider.get(receiptId) != null) {
            model.handler.post {
                model.ledgerSyncService.withTransaction(
                    AddCroatianReceiptEntityTransaction(
                        croatiaReceiptEntity = croatiaReceiptEntity,
                        receiptId = receiptId
                    )
                )
                Handler(callbackLooper).post {
                    completion?.invoke(null)
                }
            }
        }
    }

    fun addEntryToFiscMeta(
        receiptId: EntityId,
        key: String,
        value: Any,
        completion: (ECRError?) -> Unit
    ) {
        val callbackLooper = Looper.myLooper() ?: Looper.getMainLooper()
        // The receipt is read here on the calling thread and passed into the transaction as it was
        // at this moment.
        val receipt = model.receiptProvider.get(receiptId)
        if (receipt != null) {
            // The handler may run this later, so the entry is added to the receipt captured above,
            // not to a fresh lookup.
            model.handler.post {
                model.ledgerSyncService.withTransaction(
                    AddEntryToFiscMetaTransaction(
                        receiptId = receiptId,
                        receipt = receipt,
                        key = key,
                        value = value
                    )
                )
                Handler(callbackLooper).post {
                    completion(null)
                }
            }
        }
    }

    fun removeEntryFromFiscMeta(receiptId: EntityId, key: String, completion: (ECRError?) -> Unit) {
        val callbackLooper = Looper.myLooper() ?: Looper.getMainLooper()
        // Like addEntryToFiscMeta, the receipt snapshot is taken before posting and handed to the
        // transaction.
        val receipt = model.receiptProvider.get(receiptId)
        if (receipt != null) {
            model.handler.post {
                model.ledgerSyncService.withTransaction(
                    RemoveEntryFromFiscMetaTransaction(
                        receiptId = receiptId,
                        receipt = receipt,
                        key = key
                    )
                )
                Handler(callbackLooper).post {
                    completion(null)
                }
            }
        }
    }

    fun saveTipJournalToReceipt(
        receiptEntity: ReceiptEntity,
        tipAmount: BigDecimal,
        paymentMethod: PaymentMethod,
        fiscalized: Boolean,
        completion: (EntityId) -> Unit
    ) {
        // The tip is always recorded in the configured base currency, whatever the receipt's
        // payment currency.
        val currencyCode = model.configService.config.currency.baseCurrencyCode

        val eventLogAdapter = EventLogAdapter(model)
        // If there is no current shift, shiftId is stored as null.
        val currentShift = eventLogAdapter.findCurrentShift()

        val journalEntryEntity = TipJournalEntryEntity().apply {
            _id = EntityId()
            tipFiscalized = fiscalized
            this.tipAmount = tipAmount
            receiptId = receiptEntity._id
            tipPaymentMethod = paymentMethod.name
            tipPaymentMethodId = paymentMethod.id
            tipPaymentMethodType = paymentMethod.type
            tipCurrencyCode = currencyCode
            // A tip is booked as a single unit whose amount is tipAmount.
            quantity = BigDecimal.ONE
            shiftId = currentShift?._id
            description = "TIP"
            // This starts at zero, meaning no fiscalization has been tried yet for this entry.
            fiscalizationAttempt = 0
            userName = model.userService.currentUser?.name
        }

        // Training receipts mark the tip journal as training too, so the tip follows the same
        // treatment as its receipt.
        if (receiptEntity.receiptType == ReceiptEntity.Companion.ReceiptType.TRAINING) {
            val additionalJournalEntity = journalEntryEntity.additionalJournalEntity
            // A freshly built entry has whatever default additionalJournalEntity the class gives
            // it, so both branches are kept.
            if (additionalJournalEntity == null) {
                AdditionalJournalEntity().let { entity ->
                    entity.training = true
                    journalEntryEntity.additionalJournalEntity = entity
                }
            } else {
                additionalJournalEntity.training = true
            }
        }

        // Unlike most methods here, this is not posted to the handler. The completion receives the
        // id from the transaction.
        model.ledgerSyncService.withTransaction(
            SaveTipJournalTransaction(
                tipJournalEntryEntity = journalEntryEntity,
                receiptEntity = receiptEntity,
                then = completion
            )
        )
    }

    /**
     * This is the synchronous counterpart of addNoteToReceipt. It must be called on a thread
     * allowed to run ledger transactions.
     */
    private fun addNoteToReceiptSync(receiptId: EntityId, note: String? = null) {
        if (model.receiptProvider.get(receiptId) != null) {
            model.ledgerSyncService.withTransaction(
                AddNoteToReceiptSyncTransaction(
                    note = note,
                    receiptId = receiptId
                )
            )
        }
    }

    fun updatePartnerToReceipt(
        receiptId: EntityId,
        partnerId: EntityId,
        partnerName: String?,
        partnerAddress: String?,
        partnerZipCode: String?,
        partnerCity: String?,
        partnerCompanyId: String?,
        partnerVatId: String?,
        hasPartner: Boolean? = null,
        clientType: ClientType? = null,
        companyType: CompanyType? = null,
        completion: (ECRError?) -> Unit
    ) {
        val callbackLooper = Looper.myLooper() ?: Looper.getMainLooper()
        if (model.receiptProvider.get(receiptId) != null) {
            model.handler.post {
                updatePartnerToReceiptSync(
                    receiptId,
                    partnerId,
                    partnerName,
                    partnerAddress,
                    partnerZipCode,
                    partnerCity,
                    partnerCompanyId,
                    partnerVatId,
                    hasPartner,
                    clientType,
                    companyType
                )
            }

            // This post is not inside the handler block, so its ordering relative to the partner
            // update depends on the two loopers.
            Handler(callbackLooper).post {
                completion(null)
            }
        }
    }

    fun updateOriginalData(
        receiptId: EntityId,
        note: String?,
        partnerId: EntityId?,
        partnerName: String?,
        partnerAddress: String?,
        partnerZipCode: String?,
        partnerCity: String?,
        partnerCompanyId: String?,
        partnerVatId: String?,
        hasPartner: Boolean? = null,
        completion: (ECRError?) -> Unit
    ) {

        // This runs synchronously on the caller's thread, unlike the posted variants, and
        // completes inline.
        if (model.receiptProvider.get(receiptId) != null) {
            // A null or empty note leaves the existing note untouched rather than clearing it.
            if (note != null && note.isNotEmpty()) {
                addNoteToReceiptSync(
                    receiptId = receiptId,
                    note = note
                )
            }

            // Without a partner id the partner fields are ignored entirely, even if some of them
            // are non-null.
            if (partnerId != null) {
                // clientType and companyType take their defaults here, so both reach the
                // transaction as null.
                updatePartnerToReceiptSync(
                    receiptId,
                    partnerId,
                    partnerName,
                    partnerAddress,
                    partnerZipCode,
                    partnerCity,
                    partnerCompanyId,
                    partnerVatId,
                    hasPartner
                )
            }

            completion(null)
        }
    }

    /**
     * provider = this gives the transaction access back to this provider.
     */
    private fun updatePartnerToReceiptSync(
        receiptId: EntityId,
        partnerId: EntityId,
        partnerName: String?,
        partnerAddress: String?,
        partnerZipCode: String?,
        partnerCity: String?,
        partnerCompanyId: String?,
        partnerVatId: String?,
        hasPartner: Boolean? = null,
        clientType: ClientType? = null,
        companyType: CompanyType? = null
    ) {
        model.ledgerSyncService.withTransaction(
            UpdatePartnerToReceiptSyncTransaction(
                receiptId = receiptId,
                partnerId = partnerId,
                partnerName = partnerName,
                partnerAddress = partnerAddress,
                partnerZipCode = partnerZipCode,
                partnerCity = partnerCity,
                partnerCompanyId = partnerCompanyId,
                partnerVatId = partnerVatId,
                hasPartner = hasPartner,
                clientType = clientType,
                companyType = companyType,
                provider = this
            )
        )
    }

    fun removePartnerFromReceipt(receiptId: EntityId, completion: (ECRError?) -> Unit) {
        val callbackLooper = Looper.myLooper() ?: Looper.getMainLooper()
        // No existence check is made here, so the transaction is posted even for an unknown
        // receipt id.
        model.handler.post {
            model.ledgerSyncService.withTransaction(
                RemovePartnerFromReceiptTransaction(receiptId = receiptId)
            )
            Handler(callbackLooper).post {
                completion(null)
            }
        }
    }

    fun addTableToReceipt(receiptId: EntityId, tableId: String?, completion: (ECRError?) -> Unit) {
        val callbackLooper = Looper.myLooper() ?: Looper.getMainLooper()
        if (model.receiptProvider.get(receiptId) != null) {
            model.handler.post {
                model.ledgerSyncService.withTransaction(
                    AddTableToReceiptTransaction(
                        tableId = tableId,
                        receiptId = receiptId
                    )
                )
                Handler(callbackLooper).post {
                    completion(null)
                }
            }
        }
    }

    private fun nextOpenReceiptSequenceNumber(): Int {
        val lastProductSequenceNumber = getLastOpenReceiptSequenceNumber()
        // For example, if the last open receipt sequence number is 41, this returns 42.
        val newSequenceNumber = lastProductSequenceNumber + 1

        return newSequenceNumber
    }
    // endregion
}
