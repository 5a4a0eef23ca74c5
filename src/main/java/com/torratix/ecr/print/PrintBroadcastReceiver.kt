/*
 * Receives printing broadcasts, ignores any without the printing category, and on a coroutine
 * routes each action to a method that picks a printer and passes the intent to a template from the
 * application's print template registry. Most routes use the model's primary printer; when none is
 * set they start printer discovery with detect-and-select, handing over the original intent. Order
 * printing instead splits the order's product lines by the printer set on the product or its
 * group, prints each share, and records printed quantities. Printer setup runs on the UI thread,
 * while test prints and drawer pulses go straight to the bound print service.
 */
package com.torratix.ecr.print

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.HandlerThread
import android.util.Log

import com.torratix.ecr.Application
import com.torratix.ecr.MainActivity
import com.torratix.ecr.R
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity

import java.math.BigDecimal

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Needs the activity for its UI thread, fragment manager and application, where the print
 * templates are looked up; the model supplies printers, receipt lines, products and the print
 * service connection.
 */
class PrintBroadcastReceiver(val activity: MainActivity, val model: Model) : BroadcastReceiver() {

    companion object {
        const val TAG = "PrintBroadcastReceiver"
    }

    private val handlerThread = HandlerThread("PRINTING_HANDLER_THREAD")

    init {
        handlerThread.start()
    }

    /**
     * A null intent or one without the printing category is logged and dropped. Every other action
     * is handled inside a launched coroutine, so this method returns at once and the printing work
     * is not tied to the receiver's or activity's lifecycle.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || !intent.hasCategory("com.torratix.ecr.CategoryPrinting")) {
            Log.v(TAG, "RECEIVED WRONG CATEGORY")
            return
        }

        Log.v(TAG, "CATEGORY : " + intent.categories)
        // GlobalScope.launch with no dispatcher runs on Dispatchers.Default, so the start methods
        // below run off the main thread. Apart from the test print and printer setup, every action
        // needs a non-null context and is skipped without a log line when the context is null.
        GlobalScope.launch {
            when (intent.action) {
                "com.torratix.ecr.ActionTestPrint" -> {
                    startTestPrint(intent)
                }
                "com.torratix.ecr.ActionPrintPreReceipt" -> {
                    if (context != null) {
                        Log.v(TAG, "PRINTING_PRE_RECEIPT")
                        startPrintingPreReceipt(context, intent)
                    }
                }
                "com.torratix.ecr.ActionPrintProforma" -> {
                    if (context != null) {
                        Log.v(TAG, "PRINTING_PROFORMA")
                        startPrintProforma(context, intent)
                    }
                }
                "com.torratix.ecr.ActionPrintOrder" -> {
                    if (context != null) {
                        Log.v(TAG, "PRINTING_ORDER")
                        startPrintOrder(context, intent)
                    }
                }
                "com.torratix.ecr.ActionPrintReceipt" -> {
                    if (context != null) {
                        Log.v(TAG, "PRINTING RECEIPT")
                        startPrintReceipt(context, intent)
                    }
                }
                "com.torratix.ecr.ActionPrint7PayFailedReceipt" -> {
                    if (context != null) {
                        Log.v(TAG, "Printing failed Receipt")
                        startPrint7PayFailedReceipt(context, intent)
                    }
                }
                "com.torratix.ecr.ActionPrintShift" -> {
                    if (context != null) {
                        startShiftPrint(context, intent)
                    }
                }
                "com.torratix.ecr.ActionDetectAndSelect", "com.torratix.ecr.ActionSelectPrimary", "com.torratix.ecr.ActionDetectPrinters" -> {
                    // Printer setup is posted from the coroutine to the main thread, where it is
                    // given the activity's fragment manager.
                    activity.runOnUiThread {
                        // Printer setup is the one action that is not gated on the context,
                        // because it works from the activity's fragment manager.
                        val fragmentManager = activity.supportFragmentManager
                        PrinterSetup(activity, model, fragmentManager, intent)
                    }
                }
                "com.torratix.ecr.ActionSendPulse" -> {
                    if (context != null) {
                        startOpenDrawer(context)
                    }
                }
                "com.torratix.ecr.ActionPrintPriceChange"  -> {
                    if (context != null) {
                        Log.v(TAG, "Printing price change ")
                        startPrintPriceChange(context, intent)
                    }
                }
                "com.torratix.ecr.ActionPrintBookOfReport"  -> {
                    if (context != null) {
                        Log.v(TAG, "Printing book of goods ")
                        startPrintBookOfGoods(context, intent)
                    }
                }
                "com.torratix.ecr.ActionPrintFinancialTurnoverSummary"  -> {
                    if (context != null) {
                        Log.v(TAG, "PRINTING DAY BY DAY SUMMARY")
                        startPrintFinancialTurnoverSummary(context, intent)
                    }
                }
                "com.torratix.ecr.ActionPrintAllReceiptsSummary"  -> {
                    if (context != null) {
                        Log.v(TAG, "PRINTING ALL RECEIPTS SUMMARY")
                        startPrintAllReceiptsSummary(context, intent)
                    }
                }
                "com.torratix.ecr.ActionPrintLowStock"  -> {
                    if (context != null) {
                        Log.v(TAG, "PRINTING LOW STOCK")
                        startPrintLowStock(context, intent)
                    }
                }
                "com.torratix.ecr.ActionPrintWarehouseDocument"  -> {
                    if (context != null) {
                        Log.v(TAG, "Printing warehouse document...")
                        startPrintWarehouseDocument(context, intent)
                    }
                }
                "com.torratix.ecr.ActionPrintCashRegisterBalanceReport" -> {
                    if (context != null) {
                        Log.v(TAG, "Printing cash register balance report")
                        startPrintCashRegisterBalanceReport(context, intent)
                    }
                }
                "com.torratix.ecr.ActionPrintVatReport" -> {
                    if (context != null) {
                        startVatReportPrint(context, intent)
                    }
                }
                else -> {
                    // An unknown action under the right category is only logged; nothing is
                    // printed.
                    Log.d(TAG, "PrintBroadcastReceiver received good category with invalid action")
                }
            }
        }
    }

    private fun startTestPrint(intent: Intent) {
        // The cast is a plain nullable cast, so a missing extra gives null, but an extra of
        // another type throws ClassCastException inside the coroutine.
        val printer = intent.getSerializableExtra("com.torratix.ecr.ExtraPrinterEntity") as PrinterEntity?
        val baseContext = model.baseContext
        // The test job is dropped without any message when the model has no base context, the
        // printer extra is absent, or the print service is not bound.
        if (baseContext != null && printer != null) {
            model.printServiceConnection.service?.let {
                val job = GenericPrintingJobs.createTestJob(printer, baseContext)
                it.print(job)
            }
        }
    }

    /**
     * Shift and VAT reports need no id from the intent; with no primary printer the intent goes to
     * discovery instead of being printed.
     */
    private fun startShiftPrint(context: Context, intent: Intent) {
        val primaryPrinter = model.printerProvider.getPrimaryPrinter()
        if (primaryPrinter == null) {
            Log.v(TAG, "Broadcasting Detect Printers")
            PrintingBroadcasts.discoverPrinters(context, intent, autoStartDiscovery = true, detectAndSelect = true)
        } else {
            (activity.application as? Application)?.apply {
                // The application cast and the registry and template lookups are all null-safe, so
                // a missing template makes the call do nothing and no error is reported.
                printTemplateRegistry?.shiftPrintTemplate?.print(primaryPrinter, context, intent)
            }
        }
    }

    private fun startVatReportPrint(context: Context, intent: Intent) {
        val primaryPrinter = model.printerProvider.getPrimaryPrinter()
        if (primaryPrinter == null) {
            Log.v(TAG, "Broadcasting Detect Printers")
            PrintingBroadcasts.discoverPrinters(context, intent, autoStartDiscovery = true, detectAndSelect = true)
        } else {
            (activity.application as? Application)?.apply {
                printTemplateRegistry?.vatPrintReportTemplate?.print(primaryPrinter, context, intent)
            }
        }
    }

    /**
     * Opens the cash drawer by sending a command job to the print service, not a print job.
     */
    private fun startOpenDrawer(context: Context) {
        val primaryPrinter = model.printerProvider.getPrimaryPrinter()
        // Only an explicit false stops here. A printer with no configuration, or a null hasDrawer,
        // compares as not equal to false and goes on to the drawer command; for example,
        // configuration null gives null == false, which is false.
        if (primaryPrinter?.configuration?.hasDrawer == false) return

        // With no primary printer a warning snack is built with the no-primary-printer text; no
        // discovery broadcast is sent for this action.
        if (primaryPrinter == null) {
            Snack.build(context)
                    .setAboveFragmentFooterElements()
                    .setBackgroundColor(Snack.COLOR_WARNING)
                    .setDuration(3500)
                    .setText(context.getString(R.string.error_no_primary_printer))
        } else {
            Log.v(TAG, "Trying to open drawer")
            val job = GenericPrintingJobs.createOpenDrawerJob(primaryPrinter)
            // When the print service is not bound, the safe call drops the command.
            model.printServiceConnection.service?.sendCommand(job)
        }
    }

    private fun startPrint7PayFailedReceipt(context: Context, intent: Intent?) {
        // The as? cast gives null for a missing intent, a missing extra or an extra of another
        // type, and all three end in the log line and return below. The id is only checked here,
        // and the template reads the order from the intent itself.
        val orderId = intent
                ?.getSerializableExtra("com.torratix.ecr.ExtraOrderId") as? EntityId
        orderId ?: run {
            Log.i(TAG, "Intent is missing order id")
            return
        }

        // Discovery gets the same intent, so the receipt request travels with the printer
        // selection.
        val primaryPrinter = model.printerProvider.getPrimaryPrinter()
        if (primaryPrinter == null) {
            Log.v(TAG, "Broadcasting Detect Printers")
            PrintingBroadcasts.discoverPrinters(context, intent, autoStartDiscovery = true, detectAndSelect = true)
        } else {
            (activity.application as? Application)?.apply {
                printTemplateRegistry?.t7PayFailedPrintTemplate?.print(primaryPrinter, context, intent)
            }
        }
    }

    private fun startPrintReceipt(context: Context, intent: Intent?) {
        val orderId = intent
                ?.getSerializableExtra("com.torratix.ecr.ExtraOrderId") as? EntityId
        orderId ?: run {
            Log.i(TAG, "Intent is missing order id")
            return
        }

        val primaryPrinter = model.printerProvider.getPrimaryPrinter()
        if (primaryPrinter == null) {
            Log.v(TAG, "Broadcasting Detect Printers")
            PrintingBroadcasts.discoverPrinters(context, intent, autoStartDiscovery = true, detectAndSelect = true)
        } else {
            (activity.application as? Application)?.apply {
                printTemplateRegistry?.receiptPrintTemplate?.print(primaryPrinter, context, intent)
            }
        }
    }

    /**
     * Prints kitchen or bar style order slips, sending each product line to the printer configured
     * for it rather than to the primary printer.
     */
    private fun startPrintOrder(context: Context, intent: Intent?) {
        val id = intent?.getSerializableExtra("com.torratix.ecr.ExtraOrderId")

        // The !is check also covers a null intent or a missing extra, and the warning snack is
        // built with the no-order-id text.
        if (id !is EntityId) {
            Log.i(TAG, "Intent is missing order id")
            Snack.build(context)
                    .setAboveFragmentFooterElements()
                    .setBackgroundColor(Snack.COLOR_WARNING)
                    .setDuration(3500)
                    .setText(context.getString(R.string.error_no_order_id))
            return
        }

        // Lines with no product id in their journal entry item, such as non-product lines, are
        // dropped before grouping and are never printed or counted.
        val productReceiptLines: List<ReceiptLineEntity> =
                model.receiptLineProvider
                        .find(id)
                        .filter { receiptLineEntity ->
                            receiptLineEntity.journalEntryItem?.productId != null
                        }

        // Group lines by the printer set on the product, falling back to the printer of the product's group
        val groupedReceiptLines = productReceiptLines.groupBy { lineEntity ->
            val productId = lineEntity.journalEntryItem?.productId
            // The key is a printer id as a hex string. The product's own printer wins; otherwise
            // the printer of the product's group is used, but only when the product was found. For
            // example, product A with printer P1 and product B without one, whose group has
            // printer P2, give keys P1 to A's lines and P2 to B's lines, while a product that
            // cannot be loaded gives the null key.
            productId?.let {
                val product = model.productProvider.getProductById(productId)
                if (product?.printerId != null) {
                    product.printerId?.toHexString()
                } else if (product?._id != null) {
                    product.groupId?.let { model.productGroupProvider.getGroupById(it) }?.printerId?.toHexString()
                } else null

            }
        }

        // Lines without a resolved printer are not printed
        for (group in groupedReceiptLines.keys) {

            // Lines under the null key are skipped: they are neither printed nor marked as
            // printed.
            group?.let {
                // The printer lookup reports back through a callback, and the quantity update
                // runs inside it after the print is sent, so lines are only counted as printed
                // when a printer was found.
                model.printerProvider.findById(EntityId(it)) { printer ->
                    printer?.let {
                        // One intent is shared by all groups. Each group overwrites the
                        // OrderProducts extra just before its own print, so the template reads
                        // that group's lines from it.
                        intent?.putExtra("com.torratix.ecr.OrderProducts",
                                groupedReceiptLines[group] as ArrayList<ReceiptLineEntity>)

                        (activity.application as? Application)?.apply {
                            printTemplateRegistry?.orderPrintTemplate?.print(printer, context, intent)
                        }
                        // The amount passed is quantity minus the already printed order quantity,
                        // so a line with quantity 5 and 2 already printed passes 3. A null printed
                        // quantity counts as zero, and a null line quantity passes zero. The
                        // update runs after the print call is made, not after the printer
                        // confirms.
                        groupedReceiptLines[group]?.forEach { receiptLine ->
                            model.receiptLineProvider.increasePrintedOrderQuantity(
                                    receiptLine,
                                    receiptLine.quantity
                                            ?.add((receiptLine.journalEntryItem?.printedOrderQuantity
                                                    ?: BigDecimal.ZERO).negate())
                                            ?: BigDecimal.ZERO)
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks that the intent has an order id and that the order has lines before sending it to the
     * primary printer, or to discovery when there is none.
     */
    private fun startPrintProforma(context: Context, intent: Intent?) {
        val id = intent?.getSerializableExtra("com.torratix.ecr.ExtraOrderId")

        // A missing or wrongly typed id builds a warning snack with the proforma-specific message
        // and stops.
        if (id !is EntityId) {
            Log.i(TAG, "Intent is missing proforma id")
            Snack.build(context)
                .setAboveFragmentFooterElements()
                .setBackgroundColor(Snack.COLOR_WARNING)
                .setDuration(3500)
                .setText(context.getString(R.string.error_no_proforma_id))
            return
        }

        // isNullOrEmpty covers both a null result and an order with no lines; either case uses the
        // generic no-order-id message.
        val proformaReceiptLines = model.receiptLineProvider.find(id)
        if (proformaReceiptLines.isNullOrEmpty()) {
            Log.i(TAG, "proforma is empty")
            Snack.build(context)
                .setAboveFragmentFooterElements()
                .setBackgroundColor(Snack.COLOR_WARNING)
                .setDuration(3500)
                .setText(context.getString(R.string.error_no_order_id))
            return
        }

        val primaryPrinter = model.printerProvider.getPrimaryPrinter()
        if (primaryPrinter == null) {
            Log.v(TAG, "Broadcasting Detect Printers")
            PrintingBroadcasts.discoverPrinters(context, intent, autoStartDiscovery = true, detectAndSelect = true)
        } else {
            (activity.application as? Application)?.apply {
                printTemplateRegistry?.proformaPrintTemplate?.print(primaryPrinter, context, intent)
            }
        }
    }

    /**
     * Follows the same checks as the proforma path, in the same order: the id first, then the
     * lines, then the printer. The pre-receipt template only runs when all three are present.
     */
    private fun startPrintingPreReceipt(context: Context, intent: Intent?) {
        val id = intent?.getSerializableExtra("com.torratix.ecr.ExtraOrderId")

        if (id !is EntityId) {
            Log.i(TAG, "Intent is missing order id")
            Snack.build(context)
                    .setAboveFragmentFooterElements()
                    .setBackgroundColor(Snack.COLOR_WARNING)
                    .setDuration(3500)
                    .setText(context.getString(R.string.error_no_order_id))
            return
        }

        // A pre-receipt for an order with no lines is refused, so no empty slip is printed.
        val receiptLines = model.receiptLineProvider.find(id)
        if (receiptLines.isNullOrEmpty()) {
            Log.i(TAG, "PreReceipt is empty")
            Snack.build(context)
                    .setAboveFragmentFooterElements()
                    .setBackgroundColor(Snack.COLOR_WARNING)
                    .setDuration(3500)
                    .setText(context.getString(R.string.error_no_order_id))
            return
        }

        val primaryPrinter = model.printerProvider.getPrimaryPrinter()
        if (primaryPrinter == null) {
            Log.v(TAG, "Broadcasting Detect Printers")
            PrintingBroadcasts.discoverPrinters(context, intent, autoStartDiscovery = true, detectAndSelect = true)
        } else {
            (activity.application as? Application)?.apply {
                printTemplateRegistry?.preReceiptPrintTemplate?.print(primaryPrinter, context, intent)
            }
        }
    }

    /**
     * Report-style prints need no id from this receiver. The intent is passed unchanged, and the
     * template reads its own parameters from it.
     */
    private fun startPrintLowStock(context: Context, intent: Intent?) {
        val primaryPrinter = model.printerProvider.getPrimaryPrinter()

        intent?.let {
            if (primaryPrinter == null) {
                Log.v(TAG, "Broadcasting Detect Printers")
                PrintingBroadcasts.discoverPrinters(context, intent, autoStartDiscovery = true, detectAndSelect = true)
            } else {
                (activity.application as? Application)?.apply {
                    printTemplateRegistry?.lowStockPrintTemplate?.print(primaryPrinter, context, intent)
                }
            }
        }
    }

    /**
     * Like the other report paths, the primary printer is looked up before the null check on the
     * intent. A null intent ends the call without discovery or printing.
     */
    private fun startPrintAllReceiptsSummary(context: Context, intent: Intent?) {
        val primaryPrinter = model.printerProvider.getPrimaryPrinter()

        intent?.let {
            if (primaryPrinter == null) {
                Log.v(TAG, "Broadcasting Detect Printers")
                PrintingBroadcasts.discoverPrinters(context, intent, autoStartDiscovery = true, detectAndSelect = true)
            } else {
                (activity.application as? Application)?.apply {
                    printTemplateRegistry?.allReceiptsSummaryTemplate?.print(primaryPrinter, context, intent)
                }
            }
        }
    }

    /**
     * The financial turnover summary has the same printer-or-discovery choice as the other
     * reports; only the template differs.
     */
    private fun startPrintFinancialTurnoverSummary(context: Context, intent: Intent?) {
        val primaryPrinter = model.printerProvider.getPrimaryPrinter()

        intent?.let {
            if (primaryPrinter == null) {
                Log.v(TAG, "Broadcasting Detect Printers")
                PrintingBroadcasts.discoverPrinters(context, intent, autoStartDiscovery = true, detectAndSelect = true)
            } else {
                (activity.application as? Application)?.apply {
                    printTemplateRegistry?.financialTurnoverSummaryPrintTemplate?.print(primaryPrinter, context, intent)
                }
            }
        }
    }

    /**
     * Price change printing passes the whole intent to the template, so any price data it needs
     * must travel as extras on the broadcast.
     */
    private fun startPrintPriceChange(context: Context, intent: Intent?) {
        val primaryPrinter = model.printerProvider.getPrimaryPrinter()

        intent?.let {
            if (primaryPrinter == null) {
                Log.v(TAG, "Broadcasting Detect Printers")
                PrintingBroadcasts.discoverPrinters(context, intent, autoStartDiscovery = true, detectAndSelect = true)
            } else {
                (activity.application as? Application)?.apply {
                    printTemplateRegistry?.priceChangePrintTemplate?.print(primaryPrinter, context, intent)
                }
            }
        }
    }

    /**
     * The book of goods report is printed on the primary printer, or the intent is sent to
     * discovery when no printer is set.
     */
    private fun startPrintBookOfGoods(context: Context, intent: Intent?) {
        val primaryPrinter = model.printerProvider.getPrimaryPrinter()

        intent?.let {
            if (primaryPrinter == null) {
                Log.v(TAG, "Broadcasting Detect Printers")
                PrintingBroadcasts.discoverPrinters(context, intent, autoStartDiscovery = true, detectAndSelect = true)
            } else {
                (activity.application as? Application)?.apply {
                    printTemplateRegistry?.bookOfGoodsPrintTemplate?.print(primaryPrinter, context, intent)
                }
            }
        }
    }

    private fun startPrintWarehouseDocument(context: Context, intent: Intent?) {
        // The warehouse document id is only checked for presence and type here. The template reads
        // the document from the intent, and a missing or wrongly typed id is logged without any
        // snack.
        val id = intent
            ?.getSerializableExtra("com.torratix.ecr.ExtraWarehouseDocumentId") as? EntityId
        id ?: run {
            Log.i(TAG, "Intent is missing warehouseDocumentId")
            return
        }

        val primaryPrinter = model.printerProvider.getPrimaryPrinter()
        if (primaryPrinter == null) {
            Log.v(TAG, "Broadcasting Detect Printers")
            PrintingBroadcasts.discoverPrinters(context, intent, autoStartDiscovery = true, detectAndSelect = true)
        } else {
            (activity.application as? Application)?.apply {
                printTemplateRegistry?.warehouseDocumentPrintTemplate?.print(primaryPrinter, context, intent)
            }
        }
    }

    /**
     * The cash register balance report needs no id; it goes to the primary printer's template, or
     * to discovery when no primary printer is set.
     */
    private fun startPrintCashRegisterBalanceReport(context: Context, intent: Intent?) {
        val primaryPrinter = model.printerProvider.getPrimaryPrinter()

        intent?.let {
            if (primaryPrinter == null) {
                Log.v(TAG, "Broadcasting Detect Printers")
                PrintingBroadcasts.discoverPrinters(context, intent, autoStartDiscovery = true, detectAndSelect = true)
            } else {
                (activity.application as? Application)?.apply {
                    printTemplateRegistry?.cashRegisterBalancePrintTemplate?.print(primaryPrinter, context, intent)
                }
            }
        }
    }
}
