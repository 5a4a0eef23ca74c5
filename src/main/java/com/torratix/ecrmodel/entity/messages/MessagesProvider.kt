/*
 * Runs message create, mark-read and delete work, plus unread and by-id lookups, away from the
 * calling thread, and hands results back through callbacks. Writes are posted to a private
 * HandlerThread, wrapped in a transaction from the model's message sync service, and applied
 * through an upsertor keyed by the entity's id. The write callbacks are registered to run when the
 * transaction completes. Every callback is posted to the caller's looper, or to the main looper if
 * the caller has none. Each error argument given to a callback is null in this code.
 */
package com.torratix.ecrmodel.entity.messages

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.storage.MongoDBManager

class MessagesProvider(model: Model) : Provider(model) {
    /**
     * With one thread, posted writes and the unread query run one at a time, in the order they
     * were posted.
     */
    private val handlerThread = HandlerThread("MESSAGES_PROVIDER_HANDLER_THREAD")

    init {
        // This is started in init so that handlerThread.looper is already available when any
        // method posts to it.
        handlerThread.start()
    }

    fun addMessage(
        msgType: String,
        body: String?,
        title: String?,
        migrationMessage: Boolean?,
        completion: (MessageEntity?, ECRError?) -> Unit
    ) {
        val entity = MessageEntity()

        // A fresh id is set before posting, so the id-guarded save below always runs for a new
        // message.
        entity._id =EntityId()
        entity.msg_type = msgType
        entity.body = body
        entity.title = title
        entity.migrationMessage = migrationMessage


        // Completion is delivered on the caller's looper, or the main one if the caller has none
        val origLooper = android.os.Looper.myLooper() ?: Looper.getMainLooper()

        android.os.Handler(handlerThread.looper).post {
            model.messageSyncService.withTransaction { transaction ->
                entity._id?.let { entityId ->
                    MessagesAdapter().withUpsertor(
                        transaction,
                        entityId
                    ) { upsertor ->

                        MongoDBManager.awaitNoReaders()
                        MessagesAdapter().save(upsertor, entity)

                        upsertor.execute()
                    }
                }
                // The callback hangs on the transaction's completion, so it fires only after the
                // upsert block has run.
                transaction.onComplete {
                    android.os.Handler(origLooper).post {
                        completion(entity, null)
                    }
                }
            }

        }
    }

    fun update(entity: MessageEntity, completion: (MessageEntity?, ECRError?) -> Unit) {
        val origLooper = android.os.Looper.myLooper() ?: Looper.getMainLooper()

        android.os.Handler(handlerThread.looper).post {
            // If _id is null, nothing is written, but the completion still fires and reports the
            // entity.
            model.messageSyncService.withTransaction { transaction ->
                entity._id?.let { entityId ->
                    MessagesAdapter()
                        .withUpsertor(
                            transaction,
                            entityId
                        ) { upsertor ->
                            MessagesAdapter().setRead(upsertor, true)
                            // Only the read flag and updateSource are applied here; the other
                            // fields of the passed entity are not saved by this method.
                            MessagesAdapter().updateSource(upsertor)

                            upsertor.execute()
                        }
                }
                transaction.onComplete {
                    android.os.Handler(origLooper).post {
                        completion(entity, null)
                    }
                }
            }
        }
    }

    fun delete(entity: MessageEntity, completion: (MessageEntity?, ECRError?) -> Unit) {
        val origLooper = android.os.Looper.myLooper() ?: Looper.getMainLooper()

        android.os.Handler(handlerThread.looper).post {
            model.messageSyncService.withTransaction { transaction ->
                entity._id?.let {
                    MessagesAdapter()
                        .withUpsertor(
                            transaction,
                            it
                        ) { upsertor ->
                            MessagesAdapter().deleteMessage(upsertor, true)
                            // Deletion follows the same steps as update, on the same transaction
                            // and id: a flag set, then updateSource, then execute.
                            MessagesAdapter().updateSource(upsertor)

                            upsertor.execute()
                        }
                }
                transaction.onComplete {
                    android.os.Handler(origLooper).post {
                        completion(entity, null)
                    }
                }
            }
        }
    }

    fun getMessageById(messageId: EntityId, completion: ((MessageEntity?, ECRError?) -> Unit)?) {
        val origLooper = android.os.Looper.myLooper() ?: Looper.getMainLooper()

        // Unlike the other methods, this lookup runs on model.handler, so it is not ordered with
        // work queued on handlerThread.
        model.handler.post {
            val entity = MessagesAdapter().findMessageById(messageId)
            android.os.Handler(origLooper).post {
                // The completion is optional; the lookup runs even when it is null.
                completion?.invoke(entity,null)
            }
        }
    }

    fun getAllUnreadMessages(completion: (List<MessageEntity>) -> Unit) {
        val origLooper = android.os.Looper.myLooper() ?: Looper.getMainLooper()

        android.os.Handler(handlerThread.looper).post {
            val sequence = MessagesAdapter().findAllUnreadMessages()

            android.os.Handler(origLooper).post {
                // toList() runs inside the posted block, so the sequence is iterated on the
                // caller's looper, not on handlerThread.
                completion(sequence.toList())
            }
        }
    }
}
