/*
 * Gives the model read access to fiscalization errors and a way to store one. Reads create a fresh
 * FiscalizationErrorAdapter and query on the calling thread. saveFiscalizationError moves the
 * write onto the model's handler, runs it inside a ledger sync transaction, and reports back on
 * the caller's looper.
 */
package com.torratix.ecrmodel.entity.fiscalizationError

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.entity.receipt.ReceiptProvider
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.storage.MongoDBTransaction
import java.util.concurrent.locks.ReentrantLock

class FiscalizationErrorProvider(model: Model): Provider(model) {

    private val receiptProviderHandlerThread = HandlerThread("ERROR_PROVIDER_HANDLER_THREAD").apply {
        start()
    }

    private val lock = ReentrantLock()

    var recomputeListeners = mutableListOf<ReceiptProvider.RecomputeListener>()

    fun initialize() {

    }

    fun getFiscalizationError(entityId: EntityId): FiscalizationErrorEntity? {
        return FiscalizationErrorAdapter().findOne(entityId.toByteArray())
    }

    fun getFiscalizationErrorsOfReceipt(receiptId: EntityId): Sequence<FiscalizationErrorEntity> {
        return FiscalizationErrorAdapter().findFiscErrorsByReceiptId(receiptId)
    }

    fun saveFiscalizationError(errorEntity: FiscalizationErrorEntity, completion: ((Error?)->Unit)? = null) {
        // Captured before posting so the completion runs on the caller's looper; a thread without
        // one falls back to the main looper.
        val origLooper = Looper.myLooper() ?: Looper.getMainLooper()
        model.handler.post {
            model.ledgerSyncService.withTransaction { transaction: MongoDBTransaction ->
                errorEntity._id?.let { entityId ->
                    FiscalizationErrorAdapter().withUpsertor(transaction, entityId) {
                        MongoDBManager.awaitNoReaders()
                        FiscalizationErrorAdapter().save(it, errorEntity)
                        it.execute()
                    }
                }
                // The completion runs only after the transaction completes, and this path always
                // passes it null.
                transaction.onComplete {
                    Handler(origLooper).post {
                        completion?.invoke(null)
                    }
                }
            }
        }
    }

}
