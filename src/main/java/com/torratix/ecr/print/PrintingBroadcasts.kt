/*
 * Turns print, report and printer-management requests into Android intents and delivers them
 * in-process through LocalBroadcastManager. Broadcasts holds the action, category and extra-key
 * strings, PrintingIntents builds one intent per request from those strings, and the companion
 * object pairs each builder with a verbose log line and a local broadcast. Each intent carries
 * CATEGORY_PRINTING and one action, and its data is packed under the shared EXTRA_* keys. Whatever
 * handles these broadcasts must read back the same keys that are written here, so a key's string
 * value cannot change on one side only.
 */
package com.torratix.ecr.print

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.screenStatistics.priceChangeOverview.PriceChangeRowEntity
import com.torratix.ecr.screenWarehouse.products.ProductRowEntity
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.bookOfGoods.BookOfGoodsProvider
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.torratix.ecrmodel.user.User
import java.util.ArrayList
import java.util.Date

/**
 * Groups the string constants, the intent builders and the send helpers; the class itself has no
 * state, and all members are reached through its nested objects.
 */
class PrintingBroadcasts {
    /**
     * String values, not constant names, are what travel inside the intents, so two constants with
     * the same value would be indistinguishable to a receiver.
     */
    object Broadcasts {
        /**
         * Every intent built in PrintingIntents adds this category, and Android only matches an
         * intent to a filter that lists all of the intent's categories, so a receiver's
         * IntentFilter must include it.
         */
        const val CATEGORY_PRINTING = "com.torratix.ecr.CategoryPrinting"

        const val ACTION_PRINT_RECEIPT = "com.torratix.ecr.ActionPrintReceipt"
        const val ACTION_PRINT_7PAY_FAILED_RECEIPT = "com.torratix.ecr.ActionPrint7PayFailedReceipt"
        const val ACTION_PRINT_EMAIL_RECEIPT = "com.torratix.ecr.ActionPrintEmailReceipt"
        const val ACTION_PRINT_ORDER = "com.torratix.ecr.ActionPrintOrder"
        const val ACTION_PRINT_ALL_RECEIPTS_SUMMARY = "com.torratix.ecr.ActionPrintAllReceiptsSummary"
        /**
         * The constant is named for a day-by-day summary while its value says financial turnover;
         * printFinancialTurnoverSummary is the only builder that uses it.
         */
        const val ACTION_PRINT_DAY_BY_DAY_SUMMARY = "com.torratix.ecr.ActionPrintFinancialTurnoverSummary"
        const val ACTION_PRINT_LOW_STOCK = "com.torratix.ecr.ActionPrintLowStock"
        const val ACTION_PRINT_PROFORMA = "com.torratix.ecr.ActionPrintProforma"
        const val ACTION_PRINT_PRE_RECEIPT = "com.torratix.ecr.ActionPrintPreReceipt"
        const val ACTION_PRINT_PRICE_CHANGE = "com.torratix.ecr.ActionPrintPriceChange"
        const val ACTION_PRINT_BOOK_OF_GOODS_REPORT = "com.torratix.ecr.ActionPrintBookOfReport"
        /**
         * Plain detection sets this action; discoverPrinters switches to ACTION_DETECT_AND_SELECT
         * when detectAndSelect is true.
         */
        const val ACTION_DETECT_PRINTERS = "com.torratix.ecr.ActionDetectPrinters"
        const val ACTION_DETECT_PRINTERS_DONE = "com.torratix.ecr.ActionDetectPrintersDone"
        const val ACTION_DETECT_AND_SELECT = "com.torratix.ecr.ActionDetectAndSelect"
        /**
         * Sent as an intent nested inside the detect-and-select request, not broadcast directly by
         * any helper in this class.
         */
        const val ACTION_SELECT_PRIMARY = "com.torratix.ecr.ActionSelectPrimary"
        /**
         * Carries no extras; openDrawer sends it on its own.
         */
        const val ACTION_SEND_PULSE = "com.torratix.ecr.ActionSendPulse"
        const val ACTION_PRINT_SHIFT = "com.torratix.ecr.ActionPrintShift"
        const val ACTION_PRINT_VAT_REPORT = "com.torratix.ecr.ActionPrintVatReport"
        const val ACTION_TEST_PRINT = "com.torratix.ecr.ActionTestPrint"
        const val ACTION_PRINT_WAREHOUSE_DOCUMENT = "com.torratix.ecr.ActionPrintWarehouseDocument"
        const val ACTION_PRINT_CASH_REGISTER_BALANCE_REPORT = "com.torratix.ecr.ActionPrintCashRegisterBalanceReport"

        /**
         * Holds a whole Intent, which is Parcelable and can itself carry further nested intents in
         * its extras.
         */
        const val EXTRA_ON_COMPLETE_INTENT = "com.torratix.ecr.ExtraOnCompleteIntent"
        const val EXTRA_START_DISCOVERY = "com.torratix.ecr.ExtraStartDiscovery"
        /**
         * Shared by receipt, 7Pay failed receipt, email receipt, order, proforma and pre-receipt
         * intents, so the action, not the key, tells a receiver which kind of id it received.
         */
        const val EXTRA_ORDER_ID = "com.torratix.ecr.ExtraOrderId"
        const val EXTRA_IS_COPY = "com.torratix.ecr.ExtraIsCopy"
        const val EXTRA_PAID_WITH_CURRENCY = "com.torratix.ecr.PaidWithCurrency"
        const val EXTRA_PRINT_SIGNATURE = "com.torratix.ecr.ExtraPrintSignature"
        /**
         * The four ALL_RECEIPTS keys are written by both the all-receipts summary and the
         * financial turnover summary; only the turnover summary adds the lines list.
         */
        const val EXTRA_ALL_RECEIPTS_SUMMARY = "com.torratix.ecr.allReceiptsSummary"
        const val EXTRA_ALL_RECEIPTS_LINES_SUMMARY = "com.torratix.ecr.allReceiptsLinesSummary"
        const val EXTRA_ALL_RECEIPTS_SUMMARY_USER = "com.torratix.ecr.allReceiptsSummarySeller"
        const val EXTRA_ALL_RECEIPTS_SUMMARY_PAYMENT = "com.torratix.ecr.allReceiptsSummaryPayment"
        /**
         * The start and end date keys are used by the receipt summaries, the shift and VAT reports
         * and the cash register balance report; the book of goods report writes its dates under
         * its own two keys.
         */
        const val EXTRA_START_DATE = "com.torratix.ecr.ExtraStartDate"
        const val EXTRA_END_DATE = "com.torratix.ecr.ExtraEndDate"
        const val EXTRA_DAY_BY_DAY_REPORT = "com.torratix.ecr.ExtraDayByDayReport"
        const val EXTRA_LOW_STOCK_PRODUCTS = "com.torratix.ecr.LowStockProducts"
        const val EXTRA_LOW_STOCK_PRINT = "com.torratix.ecr.LowStockPrint"
        const val EXTRA_ORDER_PRODUCT_ITEMS = "com.torratix.ecr.OrderProducts"
        const val EXTRA_PRICE_CHANGE = "com.torratix.ecr.PriceChange"
        const val EXTRA_BOOK_OF_GOODS = "com.torratix.ecr.ExtraBookOfGoods"
        const val EXTRA_BOOK_OF_GOODS_START_DATE = "com.torratix.ecr.ExtraBookOfGoodsStartDate"
        const val EXTRA_BOOK_OF_GOODS_END_DATE = "com.torratix.ecr.ExtraBookOfGoodsEndDate"
        /**
         * Written as a Boolean telling whether the book of goods report covers services.
         */
        const val EXTRA_BOOK_IS_SERVICE = "com.torratix.ecr.ExtraBookIService"
        const val EXTRA_SIMPLIFIED = "com.torratix.ecr.ExtrasIMPLIFIED"
        /**
         * The skip and limit pair is passed through unchanged from the shift and VAT report
         * callers; nothing here checks their range.
         */
        const val EXTRA_DB_SKIP = "com.torratix.ecr.ExtraDbSkip"
        const val EXTRA_DB_LIMIT = "com.torratix.ecr.ExtraDbLimit"
        /**
         * Holds the PrinterEntity for a test print rather than an id, so the receiver gets the
         * entity object itself.
         */
        const val EXTRA_PRINTER_ENTITY = "com.torratix.ecr.ExtraPrinterEntity"
        const val EXTRA_SHORT_REPORT = "com.torratix.ecr.ExtraShortReport"
        const val EXTRA_WAREHOUSE_DOCUMENT_ID = "com.torratix.ecr.ExtraWarehouseDocumentId"
    }

    /**
     * Each builder creates a fresh Intent with no component or target, so delivery depends only on
     * the action and category matching a registered filter.
     */
    object PrintingIntents {
        /**
         * Here isCopy comes before paidWithCurrency, while the companion wrapper takes
         * paidWithCurrency first and defaults isCopy and printSignature to false.
         */
        fun printReceipt(receiptId: EntityId, isCopy: Boolean, paidWithCurrency: String, printSignature: Boolean): Intent = Intent().apply {
            action = Broadcasts.ACTION_PRINT_RECEIPT
            addCategory(Broadcasts.CATEGORY_PRINTING)
            putExtra(Broadcasts.EXTRA_ORDER_ID, receiptId)
            putExtra(Broadcasts.EXTRA_IS_COPY, isCopy)
            putExtra(Broadcasts.EXTRA_PRINT_SIGNATURE, printSignature)
            putExtra(Broadcasts.EXTRA_PAID_WITH_CURRENCY, paidWithCurrency)
        }

        /**
         * Writes the same four extras under the same keys as printReceipt and differs only in the
         * action.
         */
        fun print7PayFailedReceipt(receiptId: EntityId, isCopy: Boolean, paidWithCurrency: String, printSignature: Boolean): Intent = Intent().apply {
            action = Broadcasts.ACTION_PRINT_7PAY_FAILED_RECEIPT
            addCategory(Broadcasts.CATEGORY_PRINTING)
            putExtra(Broadcasts.EXTRA_ORDER_ID, receiptId)
            putExtra(Broadcasts.EXTRA_IS_COPY, isCopy)
            putExtra(Broadcasts.EXTRA_PRINT_SIGNATURE, printSignature)
            putExtra(Broadcasts.EXTRA_PAID_WITH_CURRENCY, paidWithCurrency)
        }

        /**
         * Writes the same extras as printReceipt under ACTION_PRINT_EMAIL_RECEIPT.
         */
        fun printEmailReceipt(receiptId: EntityId, isCopy: Boolean, paidWithCurrency: String, printSignature: Boolean): Intent = Intent().apply {
            action = Broadcasts.ACTION_PRINT_EMAIL_RECEIPT
            addCategory(Broadcasts.CATEGORY_PRINTING)
            putExtra(Broadcasts.EXTRA_ORDER_ID, receiptId)
            putExtra(Broadcasts.EXTRA_IS_COPY, isCopy)
            putExtra(Broadcasts.EXTRA_PRINT_SIGNATURE, printSignature)
            putExtra(Broadcasts.EXTRA_PAID_WITH_CURRENCY, paidWithCurrency)
        }

        /**
         * seller and paymentMethod may be null and are still written, so a receiver should treat a
         * missing or null value as no filter on that field.
         */
        fun printAllReceiptsSummary(receipts: List<ReceiptEntity>, startDate: Date, endDate: Date, seller: User?, paymentMethod: PaymentMethod?): Intent = Intent().apply {
            action = Broadcasts.ACTION_PRINT_ALL_RECEIPTS_SUMMARY
            addCategory(Broadcasts.CATEGORY_PRINTING)
            // The cast requires the caller's List to be an ArrayList at runtime; a read-only or
            // other List implementation throws ClassCastException here.
            putExtra(Broadcasts.EXTRA_ALL_RECEIPTS_SUMMARY, receipts as ArrayList<ReceiptEntity>)
            putExtra(Broadcasts.EXTRA_START_DATE, startDate)
            putExtra(Broadcasts.EXTRA_END_DATE, endDate)
            putExtra(Broadcasts.EXTRA_ALL_RECEIPTS_SUMMARY_USER, seller)
            putExtra(Broadcasts.EXTRA_ALL_RECEIPTS_SUMMARY_PAYMENT, paymentMethod)
        }

        /**
         * A superset of printAllReceiptsSummary: the same receipt, date, seller and payment extras
         * plus the receipt lines and the day-by-day flag.
         */
        fun printFinancialTurnoverSummary(receipts: List<ReceiptEntity>, startDate: Date, endDate: Date, seller: User?, paymentMethod: PaymentMethod?, receiptsLines: List<ReceiptLineEntity>, printDayByDay: Boolean): Intent = Intent().apply {
            action = Broadcasts.ACTION_PRINT_DAY_BY_DAY_SUMMARY
            addCategory(Broadcasts.CATEGORY_PRINTING)
            putExtra(Broadcasts.EXTRA_ALL_RECEIPTS_SUMMARY, receipts as ArrayList<ReceiptEntity>)
            // Same runtime requirement as the receipts list: receiptsLines must already be an
            // ArrayList or the cast throws.
            putExtra(Broadcasts.EXTRA_ALL_RECEIPTS_LINES_SUMMARY, receiptsLines as ArrayList<ReceiptLineEntity>)
            putExtra(Broadcasts.EXTRA_START_DATE, startDate)
            putExtra(Broadcasts.EXTRA_END_DATE, endDate)
            putExtra(Broadcasts.EXTRA_ALL_RECEIPTS_SUMMARY_USER, seller)
            putExtra(Broadcasts.EXTRA_ALL_RECEIPTS_SUMMARY_PAYMENT, paymentMethod)
            putExtra(Broadcasts.EXTRA_DAY_BY_DAY_REPORT, printDayByDay)
        }

        /**
         * lowStockPrint is nullable and defaults to true; the list must be an ArrayList at runtime
         * because of the cast.
         */
        fun printLowStock(lowStockProducts: List<ProductRowEntity>, lowStockPrint: Boolean? = true): Intent = Intent().apply {
            action = Broadcasts.ACTION_PRINT_LOW_STOCK
            addCategory(Broadcasts.CATEGORY_PRINTING)
            putExtra(Broadcasts.EXTRA_LOW_STOCK_PRODUCTS, lowStockProducts as ArrayList<ProductRowEntity>)
            putExtra(Broadcasts.EXTRA_LOW_STOCK_PRINT, lowStockPrint)
        }

        /**
         * Order, proforma and pre-receipt intents each carry only an id under EXTRA_ORDER_ID and
         * differ only in action.
         */
        fun printOrder(orderId: EntityId): Intent = Intent().apply {
            action = Broadcasts.ACTION_PRINT_ORDER
            addCategory(Broadcasts.CATEGORY_PRINTING)
            putExtra(Broadcasts.EXTRA_ORDER_ID, orderId)
        }

        fun printProforma(proformaId: EntityId): Intent = Intent().apply {
            action = Broadcasts.ACTION_PRINT_PROFORMA
            addCategory(Broadcasts.CATEGORY_PRINTING)
            putExtra(Broadcasts.EXTRA_ORDER_ID, proformaId)
        }

        fun printPreReceipt(orderId: EntityId): Intent = Intent().apply {
            action = Broadcasts.ACTION_PRINT_PRE_RECEIPT
            addCategory(Broadcasts.CATEGORY_PRINTING)
            putExtra(Broadcasts.EXTRA_ORDER_ID, orderId)
        }

        /**
         * The price-change list is cast, not copied, so it must be an ArrayList when passed in.
         */
        fun printPriceChange(priceChangeList: List<PriceChangeRowEntity>): Intent = Intent().apply {
            action = Broadcasts.ACTION_PRINT_PRICE_CHANGE
            addCategory(Broadcasts.CATEGORY_PRINTING)
            putExtra(Broadcasts.EXTRA_PRICE_CHANGE, priceChangeList as ArrayList<PriceChangeRowEntity>)
        }

        /**
         * Unlike the other list builders, this one wraps the items in a new ArrayList, so any List
         * implementation is accepted.
         */
        fun printBookReport(bookItems: List<BookOfGoodsProvider.BookOfGoodsReport>, startDate: Date, endDate: Date, services: Boolean): Intent = Intent().apply {
            action = Broadcasts.ACTION_PRINT_BOOK_OF_GOODS_REPORT
            addCategory(Broadcasts.CATEGORY_PRINTING)
            putExtra(Broadcasts.EXTRA_BOOK_OF_GOODS, ArrayList(bookItems))
            putExtra(Broadcasts.EXTRA_BOOK_OF_GOODS_START_DATE, startDate)
            putExtra(Broadcasts.EXTRA_BOOK_OF_GOODS_END_DATE, endDate)
            putExtra(Broadcasts.EXTRA_BOOK_IS_SERVICE, services)
        }

        /**
         * Builds either a plain detection request or a detect-and-select request that chains into
         * primary-printer selection.
         */
        fun discoverPrinters(onCompleteIntent: Intent, autoStartDiscovery: Boolean, detectAndSelect: Boolean): Intent = Intent().apply {
            action = if (detectAndSelect) Broadcasts.ACTION_DETECT_AND_SELECT else Broadcasts.ACTION_DETECT_PRINTERS
            // With detectAndSelect true, the caller's intent is wrapped: for a completion intent X
            // the extra becomes an ACTION_SELECT_PRIMARY intent whose own EXTRA_ON_COMPLETE_INTENT
            // is X; with false, X is stored directly.
            val onComplete = if (detectAndSelect) selectPrimary(onCompleteIntent) else onCompleteIntent
            addCategory(Broadcasts.CATEGORY_PRINTING)
            putExtra(Broadcasts.EXTRA_ON_COMPLETE_INTENT, onComplete)
            // The autoStartDiscovery flag is written for both actions.
            putExtra(Broadcasts.EXTRA_START_DISCOVERY, autoStartDiscovery)
        }

        /**
         * Public so it can be broadcast on its own, and also used by discoverPrinters to build the
         * nested completion step.
         */
        fun selectPrimary(onCompleteIntent: Intent): Intent = Intent().apply {
            action = Broadcasts.ACTION_SELECT_PRIMARY
            addCategory(Broadcasts.CATEGORY_PRINTING)
            putExtra(Broadcasts.EXTRA_ON_COMPLETE_INTENT, onCompleteIntent)
        }

        fun sendPulse(): Intent = Intent().apply {
            action = Broadcasts.ACTION_SEND_PULSE
            addCategory(Broadcasts.CATEGORY_PRINTING)
        }

        /**
         * The category is added part-way through the extras; since apply finishes before the
         * intent is returned, the order of these calls does not change the result.
         */
        fun printShiftReport(startDate: Date, endDate: Date, simplified: Boolean, skip: Int, limit: Int, isShortReport: Boolean): Intent = Intent().apply {
            action = Broadcasts.ACTION_PRINT_SHIFT
            putExtra(Broadcasts.EXTRA_START_DATE, startDate)
            putExtra(Broadcasts.EXTRA_END_DATE, endDate)
            putExtra(Broadcasts.EXTRA_DB_SKIP, skip)
            putExtra(Broadcasts.EXTRA_DB_LIMIT, limit)
            putExtra(Broadcasts.EXTRA_SIMPLIFIED, simplified)
            addCategory(Broadcasts.CATEGORY_PRINTING)
            putExtra(Broadcasts.EXTRA_SHORT_REPORT, isShortReport)
        }

        /**
         * Carries the same dates and paging values as the shift report but no simplified or
         * short-report flags.
         */
        fun printVatShiftReport(startDate: Date, endDate: Date, skip: Int, limit: Int): Intent = Intent().apply {
            action = Broadcasts.ACTION_PRINT_VAT_REPORT
            putExtra(Broadcasts.EXTRA_START_DATE, startDate)
            putExtra(Broadcasts.EXTRA_END_DATE, endDate)
            putExtra(Broadcasts.EXTRA_DB_SKIP, skip)
            putExtra(Broadcasts.EXTRA_DB_LIMIT, limit)
            addCategory(Broadcasts.CATEGORY_PRINTING)
        }

        /**
         * The printer is put as an object, so its type must match one of Intent's putExtra
         * overloads.
         */
        fun testPrint(printer: PrinterEntity): Intent = Intent().apply {
            action = Broadcasts.ACTION_TEST_PRINT
            putExtra(Broadcasts.EXTRA_PRINTER_ENTITY, printer)
            addCategory(Broadcasts.CATEGORY_PRINTING)
        }

        fun printWarehouseDocument(warehouseDocumentId: EntityId): Intent = Intent().apply {
            action = Broadcasts.ACTION_PRINT_WAREHOUSE_DOCUMENT
            addCategory(Broadcasts.CATEGORY_PRINTING)
            putExtra(Broadcasts.EXTRA_WAREHOUSE_DOCUMENT_ID, warehouseDocumentId)
        }

        /**
         * Only the date range is sent; no paging, filters or flags.
         */
        fun printCashRegisterBalanceReport(startDate: Date, endDate: Date): Intent = Intent().apply {
            action = Broadcasts.ACTION_PRINT_CASH_REGISTER_BALANCE_REPORT
            putExtra(Broadcasts.EXTRA_START_DATE, startDate)
            putExtra(Broadcasts.EXTRA_END_DATE, endDate)
            addCategory(Broadcasts.CATEGORY_PRINTING)
        }
    }

    /**
     * Each helper builds its intent through PrintingIntents, logs one verbose line under TAG and
     * sends the intent with LocalBroadcastManager, which delivers only to receivers registered in
     * this app's process.
     */
    companion object {
        /**
         * Log tag shared by every send helper in this object.
         */
        const val TAG = "PrintBroadcast"

        /**
         * Defaults isCopy and printSignature to false; the parameter order differs from the
         * builder it calls, so arguments are reordered on the way in.
         */
        fun printEmailReceipt(context: Context, receiptId: EntityId, paidWithCurrency: String, isCopy: Boolean = false, printSignature: Boolean = false) {
            val intent = PrintingIntents.printEmailReceipt(receiptId, isCopy, paidWithCurrency, printSignature)
            Log.v(TAG, "Print receipt")

            // LocalBroadcastManager.sendBroadcast returns whether any receiver matched and
            // delivers asynchronously on the main thread; the result is ignored, so a request with
            // no matching receiver is dropped silently.
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent)
        }

        /**
         * Same defaults and argument reordering as printReceipt, using the failed-receipt builder.
         */
        fun print7PayFailedReceipt(context: Context, receiptId: EntityId, paidWithCurrency: String, isCopy: Boolean = false, printSignature: Boolean = false) {
            val intent = PrintingIntents.print7PayFailedReceipt(receiptId, isCopy, paidWithCurrency, printSignature)
            Log.v(TAG, "Print Failed Receipt")

            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent)
        }

        /**
         * Sends a standard receipt print request with isCopy and printSignature defaulting to
         * false.
         */
        fun printReceipt(context: Context, receiptId: EntityId, paidWithCurrency: String, isCopy: Boolean = false, printSignature: Boolean = false) {
            val intent = PrintingIntents.printReceipt(receiptId, isCopy, paidWithCurrency, printSignature)
            Log.v(TAG, "Print receipt")

            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent)
        }

        /**
         * Passes receipts straight to the builder, which casts it, so callers must hand in an
         * ArrayList.
         */
        fun printAllReceiptsSummary(context: Context, receipts: List<ReceiptEntity>, startDate: Date, endDate: Date, seller: User?, paymentMethod: PaymentMethod?) {
            val intent = PrintingIntents.printAllReceiptsSummary(receipts, startDate, endDate, seller, paymentMethod)
            Log.v(TAG, "Print all receipts summary")

            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent)
        }

        /**
         * printDayByDay defaults to true here; both lists are cast by the builder and must be
         * ArrayLists at runtime.
         */
        fun printFinancialTurnoverSummary(context: Context, receipts: List<ReceiptEntity>, startDate: Date, endDate: Date,
                                          seller: User?, paymentMethod: PaymentMethod?,
                                          receiptlines: List<ReceiptLineEntity>,
                                          printDayByDay: Boolean = true) {
            val intent = PrintingIntents.printFinancialTurnoverSummary(receipts, startDate, endDate, seller, paymentMethod, receiptlines, printDayByDay)
            Log.v(TAG, "Print day by day summary")

            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent)
        }

        /**
         * The lowStockPrint default of true matches the builder's, so omitting it on either layer
         * gives the same intent.
         */
        fun printLowStock(context: Context, lowStockProducts: List<ProductRowEntity>, lowStockPrint: Boolean? = true) {
            val intent = PrintingIntents.printLowStock(lowStockProducts, lowStockPrint)
            Log.v(TAG, "Print low stock products")

            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent)
        }

        /**
         * Sends an order print request with only the order id.
         */
        fun printOrder(context: Context, orderId: EntityId) {
            val intent = PrintingIntents.printOrder(orderId)
            Log.v(TAG, "Print order")

            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent)
        }

        /**
         * Sends a proforma request; the id travels under the same key used for orders.
         */
        fun printProforma(context: Context, proformaId: EntityId) {
            val intent = PrintingIntents.printProforma(proformaId)
            Log.v(TAG, "Print proforma")

            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent)
        }

        /**
         * Broadcasts ACTION_SEND_PULSE, the only action sent without any extras.
         */
        fun openDrawer(context: Context) {
            val intent = PrintingIntents.sendPulse()
            Log.v(TAG, "Open drawer")

            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent)
        }

        /**
         * Sends a pre-receipt request keyed by order id.
         */
        fun printPreReceipt(context: Context, orderId: EntityId) {
            val intent = PrintingIntents.printPreReceipt(orderId)
            Log.v(TAG, "print pre-receipt")

            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent)
        }

        /**
         * Sends the price-change list, which must be an ArrayList because of the builder's cast.
         */
        fun printPriceChange(context: Context, priceChangeList: List<PriceChangeRowEntity>) {
            val intent = PrintingIntents.printPriceChange(priceChangeList)
            Log.v(TAG, "Print price changes")

            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent)
        }

        /**
         * The builder copies bookOfItems into a new ArrayList, so any List is accepted here.
         */
        fun printBookReport(context: Context, bookOfItems: List<BookOfGoodsProvider.BookOfGoodsReport>, startDate: Date, endDate: Date, services: Boolean) {
            val intent = PrintingIntents.printBookReport(bookOfItems, startDate, endDate, services)
            Log.v(TAG, "Print book of goods")

            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent)
        }

        /**
         * Defaults to starting discovery at once and to plain detection; with detectAndSelect
         * true, onCompleteIntent is delivered inside a select-primary intent rather than directly.
         */
        fun discoverPrinters(context: Context, onCompleteIntent: Intent, autoStartDiscovery: Boolean = true, detectAndSelect: Boolean = false) {
            val intent = PrintingIntents.discoverPrinters(onCompleteIntent, autoStartDiscovery, detectAndSelect)
            Log.v(TAG, "Discover printers")

            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent)
        }

        /**
         * skip and limit are forwarded as given, with no check for negative or zero values.
         */
        fun printShiftReport(context: Context, startDate: Date, endDate: Date, simplified: Boolean, skip: Int, limit: Int, isShortReport: Boolean) {
            val intent = PrintingIntents.printShiftReport(startDate, endDate, simplified, skip, limit, isShortReport)
            Log.v(TAG, "Print shift report")

            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent)
        }

        /**
         * Calls printVatShiftReport, so the VAT report uses ACTION_PRINT_VAT_REPORT with dates and
         * paging only.
         */
        fun printVatReport(context: Context, startDate: Date, endDate: Date, skip: Int, limit: Int) {
            val intent = PrintingIntents.printVatShiftReport(startDate, endDate, skip, limit)
            Log.v(TAG, "Print vat report")

            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent)
        }

        /**
         * Sends a test-print request for the given printer entity.
         */
        fun testPrint(context: Context, printer: PrinterEntity) {
            val intent = PrintingIntents.testPrint(printer)
            Log.v(TAG, "Test print")

            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent)
        }

        /**
         * Sends a warehouse document print request keyed by its own extra, not by EXTRA_ORDER_ID.
         */
        fun printWarehouseDocument(context: Context, warehouseDocumentId: EntityId) {
            val intent = PrintingIntents.printWarehouseDocument(warehouseDocumentId)
            Log.v(TAG, "Print WarehouseDocument")

            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent)
        }

        /**
         * Sends the cash register balance report request with only its date range.
         */
        fun printCashRegisterBalanceReport(context: Context, startDate: Date, endDate: Date) {
            val intent = PrintingIntents.printCashRegisterBalanceReport(startDate, endDate)
            Log.v(TAG, "Print cash register balance report")

            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent)
        }
    }
}
