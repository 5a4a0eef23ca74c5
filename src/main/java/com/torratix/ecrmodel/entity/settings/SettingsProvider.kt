/*
 * Reads and writes settings records through SettingsAdapter, and treats the last record returned
 * as the current settings. Reads run synchronously on the caller's thread. Writes are posted to a
 * dedicated HandlerThread, run inside a ledgerSyncService transaction through an upsertor, and
 * finish by posting the completion to the caller's looper, or to the main looper if the caller has
 * none. The shown completions pass null as the error.
 */
package com.torratix.ecrmodel.entity.settings

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.storage.MongoDBManager

class SettingsProvider(model: Model) : Provider(model) {

    /**
     * Started in init, so its looper exists before any write posts to it.
     */
    private val handlerThread = HandlerThread("SETTINGS_PROVIDER_HANDLER_THREAD")

    init {
        handlerThread.start()
    }

    fun findAllSettings(): List<SettingsEntity> {
        return SettingsAdapter().findAllSettings().toList()
    }

    fun findLastSettings(): SettingsEntity? {
        // An empty list gives null; otherwise the last element is returned, so the adapter's
        // result order decides which record counts as current.
        return if (findAllSettings().isNotEmpty()) { findAllSettings().last() } else null
    }

    val trainingMode: Boolean
        /**
         * JvmName gives the property getter a different JVM name, so it does not clash with the
         * explicit getTrainingMode() method.
         */
        @JvmName("trainingModeValue") get() = getTrainingMode()

    fun getTrainingMode(): Boolean {
        // Returns false when there is no record or its flag is null.
        return findLastSettings()?.trainingMode ?: false
    }

    fun getIdentityBackup(): String {
        return findLastSettings()?.identityIdBackup ?: ""
    }

    fun addDefaultSettings(
        trainingMode: Boolean? = null,
        identityIdBackup: String? = null,
        closeCashRegisterOnOrderClose: Boolean? = null,
        completion: ((SettingsEntity?, ECRError?) -> Unit)
    ) {
        val savingEntity = SettingsEntity()
            .apply {
                // A fresh id means each call upserts a new record instead of overwriting an
                // existing one.
                _id = EntityId()
                this.trainingMode = trainingMode
                this.identityIdBackup = identityIdBackup
                this.closeCashRegisterOnOrderClose = closeCashRegisterOnOrderClose
            }
        // The save runs on the provider's own thread; the completion goes back to the caller's looper.
        val origLooper = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper)
            .post {
                model.ledgerSyncService.withTransaction { transaction ->
                    savingEntity._id?.let { id ->
                        SettingsAdapter()
                            .withUpsertor(transaction, id) {
                                // Waits until MongoDBManager reports no readers before the save is
                                // written.
                                MongoDBManager.awaitNoReaders()
                                SettingsAdapter().save(it, savingEntity)
                                it.execute()
                            }
                    }
                    // The completion receives the locally built entity and is posted only after
                    // the transaction completes.
                    transaction.onComplete {
                        Handler(origLooper).post {
                            completion(savingEntity, null)
                        }
                    }
                }
        }
    }

    fun updateSettings(
        entity: SettingsEntity? = null,
        trainingMode: Boolean? = null,
        identityIdBackup: String? = null,
        identityIdExecutor: String? = null,
        completion: ((SettingsEntity?, ECRError?) -> Unit)
    ) {
        // Mutates the caller's object. The new id makes the write a new record, which then becomes
        // the last one read, instead of altering the stored one. With a null entity nothing is
        // written, but the completion still fires with null.
        entity?.apply { _id = EntityId() }
        // For example, passing null while the entity holds true keeps true.
        entity?.apply { this.trainingMode = trainingMode ?: this.trainingMode }
        entity?.apply { this.identityIdBackup = identityIdBackup ?: this.identityIdBackup }
        entity?.apply { this.identityIdExecutor = identityIdExecutor ?: this.identityIdExecutor }
        val origLooper = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper)
            .post {
                model.ledgerSyncService.withTransaction { transaction ->
                    entity?._id?.let { id ->
                        SettingsAdapter()
                            .withUpsertor(transaction, id) {
                                // A null argument keeps the entity's current value, and every
                                // non-null value of the entity is written to the new record.
                                entity?.trainingMode?.let { value ->
                                    SettingsAdapter().setTrainingModeSetting(it, value)
                                }
                                entity?.identityIdBackup?.let { value ->
                                    SettingsAdapter().setIdentityIdBackup(it, value)
                                }
                                entity?.identityIdExecutor?.let { value ->
                                    SettingsAdapter().setIdentityIdExecutor(it, value)
                                }
                                it.execute()
                            }
                    }
                    // The completion is handed the same mutated entity instance that the caller
                    // passed in.
                    transaction.onComplete { Handler(origLooper).post { completion(entity, null) } }
            }
        }
    }

}
