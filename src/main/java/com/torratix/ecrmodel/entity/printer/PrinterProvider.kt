/*
 * Stores, reads and deletes printer records through PrinterAdapter, and keeps the device
 * configuration's list of printer model names in step with printer names. Most operations capture
 * the caller's Looper (or the main Looper when the calling thread has none). They do their work
 * either on a dedicated HandlerThread or inside a syncService transaction, then post the
 * completion back to that Looper once the transaction reports its outcome. Writes that run on the
 * worker thread call MongoDBManager.awaitNoReaders before saving. Making a printer primary first
 * clears isPrimary on every printer that has it set, one update after another, and only then sets
 * it on the chosen printer.
 */
package com.torratix.ecrmodel.entity.printer

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.print.PrinterConfigurations
import com.torratix.ecrmodel.print.PrinterConnectionType
import com.torratix.ecrmodel.storage.MongoDBManager

import org.bson.BsonBinary
import org.bson.BsonBoolean
import org.bson.BsonInt32
import org.bson.BsonInt64
import org.bson.BsonString
import org.bson.BsonValue
import org.bson.Document

class PrinterProvider(model: Model) : Provider(model) {
    companion object {
        const val TAG = "PrinterProvider"
    }

    /**
     * Started in init and not quit in this class. findById, getAll, add(entity) and
     * update(printer, data) queue work on its looper, so those jobs run one at a time in posting
     * order.
     */
    private val handlerThread = HandlerThread("PRINTER_PROVIDER_HANDLER_THREAD")

    init {
        handlerThread.start()
    }

    /**
     * Runs synchronously on the calling thread, with null arguments passed straight to
     * PrinterAdapter.find. findByProperties, getPrimaryPrinter and anyPrinterExists go through
     * here, so they also block their caller.
     */
    fun find(filter: Document? = null,
             sort: Document? = null,
             skip: Int? = null,
             limit: Int? = null
    ): List<PrinterEntity> = PrinterAdapter().find(filter, sort, skip, limit).toList()


    fun findById(printerId: EntityId, completion: ((PrinterEntity?) -> Unit)? = null) {
        // Captured before posting so the completion runs back on the calling thread.
        val callerLooper = Looper.myLooper() ?: Looper.getMainLooper()
        val workerHandler = Handler(handlerThread.looper)
        workerHandler.post {
            // The completion receives null when no record matches the id bytes.
            val printer = PrinterAdapter().findOne(printerId.toByteArray())
            Handler(callerLooper).post {
                completion?.invoke(printer)
            }
        }
    }

    fun getAll(completion: (List<PrinterEntity>) -> Unit) {
        val callerLooper = Looper.myLooper() ?: Looper.getMainLooper()
        val workerHandler = Handler(handlerThread.looper)
        workerHandler.post {
            // Every record is loaded, then sorted by name in memory; sortedBy places null names
            // first.
            val allPrinters = PrinterAdapter().find().toList().sortedBy { it.name }
            Handler(callerLooper).post {
                completion(allPrinters)
            }
        }
    }

    /**
     * The upsertor is opened with a freshly created EntityId rather than printer._id. The
     * completion gets the transaction's outcome together with the same printer object that was
     * passed in.
     */
    fun add(printer: PrinterEntity, completion: ((Boolean, PrinterEntity) -> Unit)? = null) {
        val callerLooper = Looper.myLooper() ?: Looper.getMainLooper()
        val workerHandler = Handler(handlerThread.looper)
        workerHandler.post {
            model.syncService.withTransaction { transaction ->
                PrinterAdapter().withUpsertor(transaction, EntityId()) { upsertor ->
                    MongoDBManager.awaitNoReaders()
                    PrinterAdapter().save(upsertor, printer)
                    upsertor.execute()
                }
                // The name is registered as a printer model inside the same transaction; a null
                // name skips this step.
                printer.name?.let {
                    model.configService.config.device.addNewPrinterModel(it)
                }
                transaction.onComplete { ok ->
                    Handler(callerLooper).post {
                        completion?.invoke(ok, printer)
                    }
                }
            }
        }
    }

    fun update(printer: PrinterEntity?, completion: ((Boolean) -> Unit)? = null) {
        // Unlike the other writes, this runs on the calling thread and writes only btAddress and
        // name. It invokes completion(true) from inside the upsertor block instead of waiting for
        // the transaction outcome. When printer or its _id is null, completion is not invoked.
        model.syncService.withTransaction { transaction ->
            printer?.let { printer ->
                printer._id?.let { id ->
                    PrinterAdapter().withUpsertor(transaction, id) { upsertor ->
                        upsertor.set("btAddress", printer.btAddress)
                        upsertor.set("name", printer.name)
                        upsertor.execute()
                        completion?.invoke(true)
                    }
                }
            }
        }
    }

    fun add(
        name: String,
        connectionType: PrinterConnectionType,
        width: Int,
        configuration: PrinterConfigurations = PrinterConfigurations.NONE,
        completion: ((Boolean, PrinterEntity) -> Unit)? = null,
    ) {
        // connectionType is stored as the enum's id. The entity then takes the same worker-thread
        // path as add(entity).
        val printer = PrinterEntity().apply {
            this.name = name
            this.connectionType = connectionType.getId()
            this.configuration = configuration
            this.width = width
        }
        add(printer, completion)
    }

    fun delete(entity: PrinterEntity, completion: ((Boolean) -> Unit)? = null) {
        val callerLooper = Looper.myLooper() ?: Looper.getMainLooper()
        // Runs the transaction on the calling thread. The record is deleted only when _id is
        // non-null, but the model name is removed from the config regardless.
        model.syncService.withTransaction { transaction ->
            entity._id?.let { printerId ->
                PrinterAdapter().delete(printerId)
            }

            // Removes the name from the existing collection in place, then assigns a copy of it
            // back. When printerModels is null, nothing changes.
            val currentModels = model.configService.config.device.printerModels
            currentModels?.remove(entity.name)
            val modelsAsList = currentModels?.toMutableList()
            modelsAsList?.let { model.configService.config.device.printerModels = it }

            transaction.onComplete { ok ->
                Handler(callerLooper).post {
                    completion?.invoke(ok)
                }
            }
        }
    }

    /**
     * The filter is passed through unchanged. The work runs on the calling thread, and only the
     * completion is posted back.
     */
    fun deleteMany(filter: Document,
                   completion: ((Boolean) -> Unit)? = null) {
        val callerLooper = Looper.myLooper() ?: Looper.getMainLooper()
        model.syncService.withTransaction { transaction ->
            PrinterAdapter().deleteMany(filter)
            transaction.onComplete { ok ->
                Handler(callerLooper).post {
                    completion?.invoke(ok)
                }
            }
        }
    }

    fun setAsPrimary(entity: PrinterEntity, updateCompletion: (Boolean) -> Unit) {
        // A failed clear is only logged and the new primary is still set, so updateCompletion
        // reflects only the final update.
        unsetPrimaryPrinter { ok ->
            if (!ok) {
                Log.e(TAG, "PrinterProvider, setAsPrimary: unsetPrimaryPrinter not ok")
            }
            update(
                printer = entity,
                data = Document("isPrimary", true),
                completion = { updated ->
                    updateCompletion(updated)
                }
            )
        }
    }

    fun unsetPrimaryPrinter(completion: (Boolean) -> Unit) {
        // createFilterDocument adds only non-null fields. The query therefore matches on isPrimary
        // = true plus any field a fresh PrinterEntity leaves non-null. The lookup runs
        // synchronously.
        val primaryPrinterQuery = PrinterEntity()
        primaryPrinterQuery.isPrimary = true
        val primaryPrinters = findByProperties(primaryPrinterQuery)
        if (primaryPrinters.isNotEmpty()) {
            unsetPrimaryPrinterRecursive(primaryPrinters, completion)
        } else {
            completion(true)
        }
    }

    /**
     * Each step updates the head of the list and recurses on the tail from that update's
     * completion, so the updates never overlap. With [A, B], A is cleared, then B, then the call
     * with an empty list reports true. The outcome of each individual update therefore does not
     * reach completion.
     */
    private fun unsetPrimaryPrinterRecursive(primaryPrinters: List<PrinterEntity>,
                                             completion: (Boolean) -> Unit) {
        val updateCompletion: ((Boolean) -> Unit) = { ok ->
            if (primaryPrinters.isNotEmpty()) {
                unsetPrimaryPrinterRecursive(primaryPrinters.subList(1, primaryPrinters.size), completion)
            } else {
                completion(ok)
            }
        }
        primaryPrinters.firstOrNull()?.let {
            update(
                printer = it,
                data = Document("isPrimary", false),
                completion = { ok ->
                    updateCompletion(ok)
                }
            )
        } ?: run {
            completion(true)
        }
    }


    /**
     * The stored name is read before writing so the old model name can be replaced in the config
     * list. The new name is taken from printer.name, not from data. For example, stored "A" and
     * printer.name "B" leaves the list without "A" and with "B". The completion is posted even
     * when _id is null.
     */
    fun update(printer: PrinterEntity, data: Document, completion: (Boolean) -> Unit) {
        val callerLooper = Looper.myLooper() ?: Looper.getMainLooper()
        val workerHandler = Handler(handlerThread.looper)
        workerHandler.post {

            model.syncService.withTransaction { transaction ->

                printer._id?.let { id ->
                    // verify if we have to replace the printer model in the ConfigService
                    val oldPrinterName: String? = PrinterAdapter().findOne(id.toByteArray())?.name


                    PrinterAdapter().withUpsertor(transaction, id) { upsertor ->
                        MongoDBManager.awaitNoReaders()
                        PrinterAdapter().update(printer, upsertor, data)
                        upsertor.execute()
                    }

                    // Update stored printer models setting
                    var printerModels = model.configService.config.device.printerModels ?: mutableListOf()
                    // remove old name
                    oldPrinterName?.let { printerModels.remove(it) }
                    // add new name
                    printer.name?.let { printerModels?.add(it) }

                    // update the new ones
                    model.configService.config.device.printerModels = printerModels
                }

                transaction.onComplete { ok ->
                    Handler(callerLooper).post {
                        completion(ok)
                    }
                }
            }
        }
    }

    private fun findByProperties(scPrinter: PrinterEntity): List<PrinterEntity> {
        return find(createFilterDocument(scPrinter))
    }

    /**
     * Builds an equality filter from the non-null fields. For example, name "X" with isPrimary
     * true gives {name: "X", isPrimary: true}.
     */
    fun createFilterDocument(printer: PrinterEntity): Document {
        val result = Document()
        appendNonNull("name", printer.name, result)
        appendNonNull("btAddress", printer.btAddress, result)
        appendNonNull("connectionType", printer.connectionType, result)
        appendNonNull("networkAddress", printer.networkAddress, result)
        appendNonNull("isPrimary", printer.isPrimary, result)

        return result
    }

    /**
     * Runs synchronously. When several records have isPrimary set, the first one returned by find
     * is used.
     */
    fun getPrimaryPrinter(): PrinterEntity? {
        val query = Document()
        query.append("isPrimary", true)
        val primaryPrinters = find(query)

        return if (primaryPrinters.isNotEmpty()) {
            primaryPrinters[0]
        } else {
            null
        }
    }

    /**
     * A null value, or a type not listed here, maps to null, and the key is then left out of the
     * filter.
     */
    private fun appendNonNull(key: String, value: Any?, result: Document) {
        val resultValue: BsonValue? = when (value) {
            is String -> BsonString(value)
            is Int -> BsonInt32(value)
            is Long -> BsonInt64(value)
            is ByteArray -> BsonBinary(value)
            is Boolean -> BsonBoolean(value)
            else -> null
        }
        resultValue?.let { result.append(key, it) }
    }

    /**
     * A limit of 1 loads at most one record just to test for existence.
     */
    fun anyPrinterExists(): Boolean {
        return find(limit = 1).isNotEmpty()
    }
}
