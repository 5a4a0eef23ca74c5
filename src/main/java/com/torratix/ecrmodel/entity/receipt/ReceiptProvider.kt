package com.torratix.ecrmodel.entity.receipt

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.journalentry.ItemJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryEntity
import com.torratix.ecrmodel.fiscalization.FiscalizationWarning
import com.torratix.ecrmodel.user.User
import org.bson.Document
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.concurrent.locks.ReentrantLock

class ReceiptProvider(model: Model) : Provider(model) {

    private lateinit var receiptNumberBuilder: ReceiptNumberBuilder

    var shouldUseTrainingSequenceNumbers = false
    private val receiptProviderHandlerThread = HandlerThread("RECEIPT_PROVIDER_HANDLER_THREAD")
    internal val lock = ReentrantLock()
    val EURO_EXCHANGE_RATE = BigDecimal("7.53450")
    var recomputeListeners: MutableList<RecomputeListener> = ArrayList()

    init {
        // The handler thread is started here and is never stopped in this class.
        receiptProviderHandlerThread.start()
        receiptNumberBuilder = ReceiptProviderReceiptNumberBuilder(model, this)
    }

    operator fun get(receiptId: EntityId): ReceiptEntity? {
        return ReceiptAdapter().findOne(receiptId.toByteArray())
    }

    fun getReceiptsByReceiptNumber(closedReceiptNumber: String, year: String): List<ReceiptEntity> {
        return ReceiptAdapter().findReceiptsByReceiptNumber(closedReceiptNumber, year)
    }

    fun getLastPocketPosInProgress(excludeId: EntityId?): ReceiptEntity? {
        return ReceiptAdapter().queryLastInProgressExcept(excludeId, false)
    }

    fun getLastNReceipt(year: String, limit: Int): List<ReceiptEntity> {
        return ReceiptAdapter().findLastNReceipts(year, limit)
    }

    /**
     * The lookup runs on model.handler, and completion is invoked on that handler's thread, not on
     * the caller's thread.
     */
    operator fun get(receiptId: EntityId, completion: (ReceiptEntity?) -> Unit) {
        model.handler.post {
            completion(ReceiptAdapter().findOne(receiptId.toByteArray()))
        }
    }

    /**
     * Counts unfiscalized receipts, leaving out those paid with methods that cannot be fiscalized.
     * "Virman" is always left out. "Bank transfer" is left out only while canFiscalece is false.
     */
    fun getUnfiscalizedReceiptsCount(searchFiscalizable: Boolean = true): Long {
        // exclude receipts that have payment methods that are not included

        val bankAccPaymentMethod = model.configService.config.paymentMethods
            .getAllRegisteredPaymentMethods().find { it.type == "Bank transfer" }
        val virmanPaymentMethod = model.configService.config.paymentMethods
            .getAllRegisteredPaymentMethods().find { it.type == "Virman" }

        val fiscalization2Enabled = model.configService.config.fiscalization.fiscalization2Enabled
        val currentDate = Calendar.getInstance()
        val currentYear = currentDate.get(Calendar.YEAR)
        val isVatPayer = model.configService.config.company.isVatPayer == true

        // Bank transfers become fiscalizable from FISCALIZATION_2_YEAR onward, or earlier when
        // fiscalization 2 is enabled and the company is a VAT payer.
        val canFiscalece =
            currentYear >= FISCALIZATION_2_YEAR || (fiscalization2Enabled == true && isVatPayer)

        val filterPaymentMethods = mutableListOf<PaymentMethod>()
        if (!canFiscalece) bankAccPaymentMethod?.let { filterPaymentMethods.add(it) }
        virmanPaymentMethod?.let { filterPaymentMethods.add(it) }

        if (searchFiscalizable) {
            return ReceiptAdapter().getFiscalizableUnfiscalizedReceiptsCount(filterPaymentMethods)
        } else {
            val receiptWithOutPaymentMethodFilterCount =
                ReceiptAdapter().getCountWherePaymentMethodFilterDoesNotExist()
            // When some receipts lack the payment-method filter field, the database filter cannot
            // be trusted. Each receipt is checked by hand instead, and only receipts with exactly
            // one payment are counted.
            if (receiptWithOutPaymentMethodFilterCount > 0) {
                val receipts = mutableListOf<ReceiptEntity>()
                findNonFiscalizedReceipts().forEach { receipt ->
                    val receiptPayments: List<PaymentJournalEntryEntity>? = receipt._id?.let { getPayments(
                        it
                    ) }

                    // Receipts with zero payments or with several payments are never counted on
                    // this path.
                    if (receiptPayments != null && receiptPayments.isNotEmpty() && receiptPayments.size == 1 ) {

                        val mainPaymentType = receiptPayments[0].paymentMethodId?.let { id ->
                            model.configService.config.paymentMethods.getPaymentMethod(id)?.type
                        }
                        val isVirman = mainPaymentType == "Virman"
                        val isBankTransfer = mainPaymentType == "Bank transfer"

                        if (isVirman || (isBankTransfer && !canFiscalece)) {
                            // not counted
                        } else{
                            receipts.add(receipt)
                        }
                    }
                }
                return receipts.size.toLong()
            }
            return ReceiptAdapter().getUnfiscalizedReceiptsCount(filterPaymentMethods)
        }
    }

    fun getReceiptsCount(): Long {
        return ReceiptAdapter().getReceiptsCount()
    }

    fun getLastClosedReceipt(): ReceiptEntity? {
        return ReceiptAdapter().findLastClosedReceipt()
    }

    fun getAllOrders(completion: (List<ReceiptEntity>) -> Unit) {
        // Results are posted back to the caller's looper, falling back to the main looper when the
        // calling thread has none.
        val callbackLooper = Looper.myLooper() ?: Looper.getMainLooper()
        model.handler.post {
            val orders = ReceiptAdapter().findAllOrders()
            Handler(callbackLooper).post {
                // A copy of the list is handed to the callback.
                completion(orders.toList())
            }
        }
    }

    fun getAllClosedReceipts(filter: Document, completion: (List<ReceiptEntity>) -> Unit) {
        val callbackLooper = Looper.myLooper() ?: Looper.getMainLooper()
        // Closed-receipt queries run on the provider's own handler thread rather than
        // model.handler, so they do not queue behind other model work.
        Handler(receiptProviderHandlerThread.looper).post {
            val receipts = ReceiptAdapter().find(filter)
            Handler(callbackLooper).post {
                completion(receipts.toList())
            }
        }
    }

    /**
     * Closes a receipt by fiscalizing it first. A fiscalization error that is not a
     * FiscalizationWarning returns every unreturned payment and reports the error through
     * completion. Success or a warning runs the report, journal, recompute, payment-return and
     * stock updates inside one ledger transaction.
     */
    fun close(
        receiptId: EntityId,
        user: User,
        paidWithCurrencyCode: String,
        originalExchangeRate: BigDecimal? = null,
        originalTotalCurrencyPayment: BigDecimal? = null,
        completion: ((Error) -> Unit)? = null,
    ) {
        val receipt = ReceiptAdapter().findOne(receiptId.toByteArray())

        if (receipt != null) {
            // The receipt number is built before fiscalizing so the same number goes to the fiscal
            // service and into closedInternalReceiptNumber.
            val receiptNumber = receiptNumberBuilder.build(receipt)
            // One timestamp is shared by fiscalization, the journal entry close and
            // closedDateTime, so all three record the same instant.
            val date = Date()
            model.fiscalizationService.fiscalize(receipt, receiptNumber, date) { documentElement, fiscalizationError ->
                Log.e("ReceiptProvider", "fiscalization error: $fiscalizationError")

                // A FiscalizationWarning counts as success here and takes the closing path below.
                if (fiscalizationError != null && fiscalizationError !is FiscalizationWarning) {
                    Log.d("ReceiptProvider", "Returning all payments!")
                    returnPayments(
                        receiptId,
                        PaymentJournalEntryAdapter().findUnreturnedPaymentsOfReceipt(receiptId),
                        paidWithCurrencyCode
                    ) { completion?.invoke(fiscalizationError) }
                } else {
                    model.ledgerSyncService.withTransaction {
                        val receiptReceiptLines = model.receiptLineProvider.find(receiptId)
                        val paymentMethodId = model.receiptProvider.findPaymentMethodId(receipt)
                        val warehouse = model.warehouseService.getWarehouse()

                        // Z, X, daily and monthly reports all get the line list read before
                        // recompute, so they see the lines as they were when closing began.
                        model.reportService.updateZ(
                            receipt,
                            receiptReceiptLines,
                            paymentMethodId,
                            warehouse
                        )
                        model.reportService.updateX(
                            receipt,
                            receiptReceiptLines,
                            paymentMethodId,
                            warehouse
                        )
                        model.reportService.updateDaily(receipt, receiptReceiptLines, warehouse)
                        model.reportService.updateMonthly(receipt, receiptReceiptLines, warehouse)

                        receipt.journalEntryId?.let { journalEntryId ->
                            model.journalEntryProvider.close(
                                journalEntryId,
                                user,
                                date,
                                "",
                            )
                        }

                        // These fields are set before the recompute calls below, which read the
                        // receipt from storage by id.
                        receipt.closedInternalReceiptNumber = receiptNumber
                        receipt.closedDateTime = date
                        receipt.closedByUserId = user._id

                        val receiptLinesUpdated =
                            ReceiptRecomputer.recomputeReceiptLines(receiptId, true, model)
                        ReceiptRecomputer.recomputeReceipt(receiptId, true, model)

                        if (receiptLinesUpdated) {
                            val receiptLineProvider = model.receiptLineProvider
                            receiptReceiptLines.forEach { receiptLine ->
                                receiptLine.productId?.let { productId ->
                                    val product =
                                        model.productProvider.getProductById(productId)
                                    // Only lines whose product is of type TYPE_PRODUCT and whose
                                    // quantity is non-zero are saved again after a recompute.
                                    if (product?.type == ProductCatalogItemEntity.TYPE_PRODUCT && !CurrencyValue(
                                            receiptLine.quantity
                                        ).isZero()
                                    ) {
                                        receiptLineProvider.adapter.save(receiptLine)
                                    }
                                }
                            }
                        }

                        val sourceCurrencyCode = model.configService.config.fiscalization.currencyCode
                        // The rate comes from the exchange rate service first. Failing that,
                        // originalExchangeRate is rounded up to CURRENCY_PRECISION. Failing that
                        // too, the rate is derived from the receipt total.
                        var totalExchangeRate = model.exchangeRateService.getExchangeRate(
                            Date(),
                            sourceCurrencyCode,
                            paidWithCurrencyCode
                        )
                            ?.toBigDecimal()
                            ?: if (originalExchangeRate != null) {
                                originalExchangeRate.setScale(CurrencyValue.CURRENCY_PRECISION, RoundingMode.UP)
                            } else {
                                val receiptLines = receiptLinesUpdated.let {
                                    model.receiptLineProvider.find(receiptId)
                                }

                                // Sums the totals of lines whose product is missing or is not
                                // TYPE_PRODUCT. For example, 753.45 summed against
                                // originalTotalCurrencyPayment 100 gives a rate of 7.5345.
                                val totalRSD = receiptLines.filter { line ->
                                    line.productId?.let { model.productProvider.getProductById(it) }?.type != ProductCatalogItemEntity.TYPE_PRODUCT
                                }.sumByBigDecimal {
                                    it.total
                                }

                                val ue = object : Error("Trying to find totalExchangeRate for reciept , but receipt already paid!!", null) {}
                                // If there is no original payment total, the rate cannot be
                                // derived and the Error is thrown inside the transaction.
                                if (originalTotalCurrencyPayment != null) {
                                    val paymentRate = totalRSD.abs().div(originalTotalCurrencyPayment.abs())
                                    paymentRate
                                } else {
                                    throw ue
                                }
                            }

                        // The currency payment is recomputed only when a completion is given. It
                        // sums the payment-type entries not made with the default currency method
                        // and divides by the rate. For example, 1506.90 / 7.5345 = 200. Without a
                        // completion, originalTotalCurrencyPayment is passed on unchanged.
                        val totalCurrencyPayment = if (totalExchangeRate != null && completion != null) {
                            val paymentJournalEntries = PaymentJournalEntryAdapter().find(receiptId)
                            val totalPayment = paymentJournalEntries.filter {
                                it.entryType == PaymentJournalEntryEntity.ENTRY_TYPE_PAYMENT &&
                                        it.paymentMethodId != model.configService.config.paymentMethods.defaultCurrencyPaymentMethod.name
                            }.sumByBigDecimal { it.amount }

                            totalPayment.div(totalExchangeRate)
                        } else {
                            originalTotalCurrencyPayment
                        }

                        returnAllPayments(receiptId, paidWithCurrencyCode, totalExchangeRate, totalCurrencyPayment)
                        // Stock is reduced only after payments are handled, using the lines as
                        // stored after recompute.
                        updateStockValues(receiptId)

                        model.configService.config
                            .let { model.uISchemaUpdateService.updateReportsUISchema(it) }

                        // On a warning the fast-invoicing state is left untouched. Otherwise it is
                        // marked completed and its failure is cleared.
                        if(fiscalizationError !is FiscalizationWarning) {
                            model.fastInvoicingService.markCompleted(receiptId)
                            model.fastInvoicingService.markFailed(receiptId, null)
                        }

                    }
                }
            }
        }
    }

    /**
     * Encodes payments as "methodId=rate", joining several with ':'. For example, two payments
     * give "a=1:b=7.5". No payments give "".
     */
    private fun findPaymentMethodId(receipt: ReceiptEntity): String {
        val payments = receipt._id?.let{
            model.receiptProvider.getPayments(it)
        }

        var paymentMethodId = ""

        if (payments != null && payments.isNotEmpty() && payments.size == 1) {
            payments.forEach {
                paymentMethodId = "${it.paymentMethodId}=${it.rate}"
            }
        } else {
            if (payments != null && payments.isNotEmpty() && payments.size > 1) {
                payments.forEach {
                    paymentMethodId += "${it.paymentMethodId}=${it.rate}:"
                }
                // Removes the trailing ':' added after the last entry.
                paymentMethodId = paymentMethodId.dropLast(1)
            }
        }
        return paymentMethodId
    }

    /**
     * For every line with a journal item and product id, stock is reduced by the item quantity,
     * but only when the product has warehouses. Each ingredient is then reduced by quantity times
     * its per-unit amount, whether or not the product has warehouses.
     */
    private fun updateStockValues(receiptId: EntityId) {
        model.receiptLineProvider.find(receiptId).forEach { receiptLines ->

            val journalEntryItem: ItemJournalEntryEntity? = receiptLines.journalEntryItem
            if(journalEntryItem != null) {
                val productId = journalEntryItem.productId

                if (productId != null) {

                    val productEntity: ProductCatalogItemEntity? =
                        model.productProvider.getProductById(productId)

                    // A missing product or a null warehouse list counts as having no warehouses.
                    val hasWarehouses = productEntity?.warehouses.let { warehouse ->
                        if (warehouse != null) {
                            warehouse.isNotEmpty()
                        } else
                            false
                    }

                    if (hasWarehouses) {
                        model.stockProvider.updateStockAmount(
                            productId,
                            journalEntryItem.quantity?.negate(),
                            { _, _ -> })
                    }

                    val itemIngredients = journalEntryItem.ingredients

                    itemIngredients?.let { ingredients ->
                        if (ingredients.isNotEmpty()) {
                            journalEntryItem.ingredients?.let { currentIngredients ->
                                for (itemIngredient in currentIngredients) {
                                    model.stockProvider.updateStockAmount(
                                        itemIngredient.key,
                                        journalEntryItem.quantity?.negate()?.multiply(itemIngredient.value),
                                        { _, _ -> })
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        const val TAG = "ReceiptProvider"
        const val VOID_TRANSACTION_TYPE = 2
        const val BATCH_SIZE = 30
        const val RESET_RECEIPT_COUNTER = "reset_receipt_counter"
        const val RESET_TRAINING_RECEIPT_COUNTER = "reset_training_receipt_counter"
        const val RESET_RECEIPT_PREFS = "reset_receipt_counter"
        const val RESET_TRAINING_RECEIPT_PREFS = "reset_training_receipt_counter"
        const val JEDescriprionCashReconciliation = "cashReconciliation"
        const val FNUserName = "username"
        const val FNCompanyId = "companyId"
        const val FNCompanyName = "companyName"
        const val FNCompanyVatId = "companyVATId"
        const val FNCompanyCity = "companyCity"
        const val FNCompanyZip = "companyZip"
        const val FNCompanyAddress = "companyAddress"
        const val FNEstablishmentName = "establishmentName"
        const val FNEstablishmentZip = "establishmentZip"
        const val FNEstablishmentCity = "establishmentCity"
        const val FNEstablishmentAddress = "establishmentAddress"
        const val FNEstablishmentMark = "establishmentMark"
        const val FNCashierTin = "cashierTin"
        const val FNVATPayer = "vat_payer"
        const val FNEUResident = "euResident"
        const val FNPosMark = "posMark"
        const val FNNextReceiptId = "nextReceiptId"
        const val FiscClosedReceiptNumber = "fiscClosedReceiptNumber"
        const val FISCALIZATION_2_YEAR = 2026

        private const val PREFS_OPEN_RECEIPT_SEQUENCE = "PREFS_OPEN_RECEIPT_SEQUENCE"
        private const val PREFS_CLOSED_RECEIPT_SEQUENCE = "PREFS_CLOSED_RECEIPT_SEQUENCE"

        /**
         * Only sets a flag in shared preferences. Acting on the flag and resetting the counter is
         * left to whatever reads RESET_RECEIPT_COUNTER.
         */
        fun resetReceiptCounter(context: Context) {
            val prefs = context.getSharedPreferences(
                RESET_RECEIPT_PREFS,
                Context.MODE_PRIVATE
            )
            prefs.edit()
                .putBoolean(RESET_RECEIPT_COUNTER, true)
                .apply()
        }
    }

    interface RecomputeListener {
        fun onReceiptRecompute()
    }


}
