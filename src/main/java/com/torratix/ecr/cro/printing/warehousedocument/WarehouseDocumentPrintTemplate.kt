/*
 * Prints warehouse documents for the PrintTemplate interface. print reads a document id from the
 * intent and loads the document through the application's model. It then builds
 * WarehouseDocumentPrintData, picks a job class from the document type and passes the job to the
 * print service. If the id or document is missing, it logs and returns without printing, and an
 * unknown type only logs an error. Email printouts are not produced.
 */
package com.torratix.ecr.cro.printing.warehousedocument

import android.content.Context
import android.content.Intent
import android.util.Log
import com.torratix.ecr.Application
import com.torratix.ecr.cro.printing.PosJobCommon
import com.torratix.ecr.print.EmailReceiptPrintout
import com.torratix.ecr.print.PrintTemplate
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import com.torratix.ecrmodel.print.jobs.ESCPosPrintJob
import com.torratix.ecrmodel.print.jobs.WarehouseDocumentPrintData

class WarehouseDocumentPrintTemplate : PrintTemplate {

    companion object {
        const val TAG = "WarehouseDocPrintTemp"
    }

    override fun print(printer: PrinterEntity, context: Context, intent: Intent) {
        var job: PosJobCommon? = null
        // When the document cannot be found or loaded, nothing is printed and the null is not
        // reported to the caller.
        val printData = createWarehouseDocumentPrintData(context, intent) ?: return
        // Each handled type builds its own job class, and any other type leaves job null, so
        // nothing is sent to the printer.
        when (printData.warehouseDocument.warehouseDocumentType) {
            WarehouseDocumentType.INCOMING_RECEIPT -> job = IncomingReceiptPrintJob(
                context, printData, printer, (context.applicationContext as Application).formatterRegistry
            )
            WarehouseDocumentType.RETURN_INCOMING_RECEIPT -> job = ReturnIncomingReceiptPrintJob(
                context,
                printData,
                printer,
                (context.applicationContext as Application).formatterRegistry
            )
            WarehouseDocumentType.WRITE_OFF_GOODS -> job = WriteOffGoodsPrintJob(
                context, printData, printer, (context.applicationContext as Application).formatterRegistry
            )
            WarehouseDocumentType.INVENTORY -> job = InventoryPrintJob(
                context, printData, printer, (context.applicationContext as Application).formatterRegistry
            )
            WarehouseDocumentType.TRANSFORMATION -> {
                // This branch looks up the registry with a safe cast, so a context whose
                // application is not Application returns silently here. The branches above use a
                // hard cast and would throw instead.
                val formatters = (context.applicationContext as? Application)?.formatterRegistry ?: return
                job = TransformPrintJob(context, printData, printer, formatters)
            }
            else -> Log.e(
                TAG,
                "Warehouse document doesn't have defined print job."
            )
        }
        if (job != null) {
            // The print service takes an ESCPosPrintJob. If the application, model, connection or
            // service is missing, the safe-call chain skips printing without any log.
            val escPrintJob = job as ESCPosPrintJob
            (context.applicationContext as? Application)?.getEcrModel()
                ?.printServiceConnection?.service?.print(escPrintJob)
        }
    }

    /**
     * There is no email form for warehouse documents, so this always returns null.
     */
    override fun getEmailPrint(printer: PrinterEntity, context: Context, intent: Intent): EmailReceiptPrintout? {
        return null
    }

    private fun createWarehouseDocumentPrintData(context: Context, intent: Intent): WarehouseDocumentPrintData? {
        // The id must arrive as a Serializable EntityId under this extra name. A missing extra or
        // a value of another type logs at info level and yields null.
        val key = intent.getSerializableExtra("com.torratix.ecr.ExtraWarehouseDocumentId")
        if (key !is EntityId) {
            Log.i(TAG, "Intent is missing warehouseDocument id")
            return null
        }
        // The result is null when any link is missing, or when the provider finds no document for
        // the key.
        val document = (context.applicationContext as? Application)?.getEcrModel()
            ?.warehouseDocumentProvider
            ?.find(key)

        if (document == null) {
            Log.d(TAG, "Missing receipt")
            return null
        }

        // Both the loaded document and its key are passed to the factory. Here the model is read
        // through a hard cast to Application.
        return WarehouseDocumentPrintData.create(
            (context.applicationContext as Application).ecrModel, document, key
        )
    }
}
