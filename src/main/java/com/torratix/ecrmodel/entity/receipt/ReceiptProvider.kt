/*
 * Manages receipts for the cash register: it reads them, creates them, adds lines and payments,
 * and closes, cancels, returns, archives, fiscalizes and publishes them. Direct lookups call
 * ReceiptAdapter and the journal adapters on the calling thread. Changes are wrapped in
 * ledgerSyncService or syncService transactions built from separate action objects. Asynchronous
 * methods first capture the caller's looper, then run their work on model.handler or on the
 * provider's own handler thread, and post completion back to that looper. Receipt totals are
 * rebuilt by recompute from lines, payments and payment roundings. Sequence numbers for open,
 * proforma, training and closed receipts come from the most recent stored receipt of the matching
 * kind.
 */
package com.torratix.ecrmodel.entity.receipt

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.torratix.ecrmodel.ActionChecker
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.cashRegister.PaymentResponseData
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.config.entities.SplitAmountProcessData
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.actions.ActionEntity
import com.torratix.ecrmodel.entity.actions.ActionType
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.eventLog.EventLogAdapter
import com.torratix.ecrmodel.entity.journalentry.AdditionalJournalEntity
import com.torratix.ecrmodel.entity.journalentry.ItemJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.JournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.JournalEntryType
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.PaymentRoundingJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.PaymentRoundingJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.TipJournalEntryEntity
import com.torratix.ecrmodel.entity.partners.ClientType
import com.torratix.ecrmodel.entity.partners.CompanyType
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity.Companion.ReceiptType
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.torratix.ecrmodel.fiscalization.FiscalizationWarning
import com.torratix.ecrmodel.paymentMethods.types.CashPaymentType
import com.torratix.ecrmodel.storage.MongoDBTransaction
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import com.torratix.ecrmodel.user.AppPermission
import com.torratix.ecrmodel.user.CurrencyError
import com.torratix.ecrmodel.user.SoftPosError
import com.torratix.ecrmodel.user.User
import com.torratix.ecrmodel.utils.Const
import com.torratix.ecrmodel.utils.MasterKey
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Ref
import org.bson.Document


/**
 * Completion type of createReturnGoodsOrder. Each pre-check that fails there passes a null id
 * together with its error.
 */
typealias ReturnGoodsOrderCompletion = (EntityId?, Error?) -> Unit

/**
 * A repository class (DAO) for accessing Receipt Entities.
 */

class ReceiptProvider(model: Model) : Provider(model) {

    /**
     * Assigned in init to a ReceiptNumberBuilderImpl that wraps this provider. close and
     * closeCancellationReceiptCro build closed receipt numbers with it. It also supplies the
     * reset-period boundaries used by nextProformaNumber, nextTrainingModeSaleNumber and both
     * closed-sequence lookups, so replacing it changes all of these at once.
     */
    lateinit var receiptNumberBuilder: ReceiptNumberBuilder

    /**
     * Read by createReceipt and getLastOpenReceiptSequenceNumber. A receipt gets the TRAINING type
     * and the training sequence only when this flag and settingsProvider.trainingMode are both
     * true; otherwise training-mode sales become ordinary ORDER receipts. While it is true,
     * TRAINING receipts are also left out of the open-number lookup, so the two sequences do not
     * advance each other.
     */
    var shouldUseTrainingSequenceNumbers = false
    /**
     * Background thread used by getAllClosedReceipts, archiveReceipt and both bulk archive
     * methods. It is started in init, and tasks posted to it run one at a time, separately from
     * model.handler.
     */
    private val receiptProviderHandlerThread = HandlerThread("RECEIPT_PROVIDER_HANDLER_THREAD")
    internal val lock = ReentrantLock()
    val EURO_EXCHANGE_RATE = BigDecimal("7.53450")
    /**
     * Listeners called by runOnRecompute, which only addToReceipt triggers; recompute itself does
     * not notify them. The list has no synchronization of its own and accepts duplicates.
     */
    var recomputeListeners: MutableList<RecomputeListener> = ArrayList()

    /**
     * The handler thread must be started before any Handler is built on its looper, which the
     * archive and closed-receipt query methods do on every call.
     */
    init {
        receiptProviderHandlerThread.start()
        receiptNumberBuilder = ReceiptNumberBuilderImpl(model, this)
    }

    /**
     * Synchronous lookup on the calling thread; returns null when no receipt has this id. Most of
     * the methods below load the receipt through this operator before acting on it.
     */
    operator fun get(receiptId: EntityId): ReceiptEntity? {
        return ReceiptAdapter().findOne(receiptId.toByteArray())
    }

    /**
     * The adapter matches on the closed receipt number and the year exactly as the strings are
     * given.
     */
    fun getReceiptsByReceiptNumber(closedReceiptNumber: String, year: String): List<ReceiptEntity> {
        return ReceiptAdapter().findReceiptsByReceiptNumber(closedReceiptNumber, year)
    }

    /**
     * Returns the most recent in-progress receipt other than excludeId. A null excludeId is passed
     * on unchanged, and the adapter always receives false as its second argument here.
     */
    fun getLastPocketPosInProgress(excludeId: EntityId?): ReceiptEntity? {
        return ReceiptAdapter().queryLastInProgressExcept(excludeId, false)
    }

    fun getLastNReceipt(year: String, limit: Int): List<ReceiptEntity> {
        return ReceiptAdapter().findLastNReceipts(year, limit)
    }

    /**
     * Asynchronous variant of get. Both the lookup and the completion run on model.handler;
     * nothing is posted back to the caller's thread, unlike getAllOrders below.
     */
    operator fun get(receiptId: EntityId, completion: (ReceiptEntity?) -> Unit) {
        model.handler.post {
            completion(ReceiptAdapter().findOne(receiptId.toByteArray()))
        }
    }

    /**
     * Counts closed, unfiscalized RECEIPT entries while leaving out receipts paid by Virman, and
     * also by bank transfer when canFiscalece is false. With searchFiscalizable the adapter
     * applies the payment method filter itself. Without it, if any receipt lacks the stored
     * payment method filter field, the count is rebuilt by hand from each receipt's payments.
     * Otherwise the adapter counts with the filter.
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

        // True from FISCALIZATION_2_YEAR onward. Before that year it is true only when the
        // fiscalization 2 flag is on and the company is a VAT payer. Only while it is true do bank
        // transfer receipts count as fiscalizable.
        val canFiscalece =
            currentYear >= FISCALIZATION_2_YEAR || (fiscalization2Enabled == true && isVatPayer)

        val filterPaymentMethods = mutableListOf<PaymentMethod>()
        // Virman is always filtered out, while bank transfer is filtered out only when
        // canFiscalece is false. A payment type that is not registered contributes nothing, so its
        // receipts are not filtered.
        if (!canFiscalece) bankAccPaymentMethod?.let { filterPaymentMethods.add(it) }
        virmanPaymentMethod?.let { filterPaymentMethods.add(it) }

        if (searchFiscalizable) {
            return ReceiptAdapter().getFiscalizableUnfiscalizedReceiptsCount(filterPaymentMethods)
        } else {
            val receiptWithOutPaymentMethodFilterCount =
                ReceiptAdapter().getCountWherePaymentMethodFilterDoesNotExist()
            // The manual count walks findNonFiscalizedReceipts and loads each receipt's payments.
            // For example, if those receipts are one paid in cash, one paid by Virman and one
            // split over two payments, only the cash one is counted and the result is 1.
            if (receiptWithOutPaymentMethodFilterCount > 0) {
                val receipts = mutableListOf<ReceiptEntity>()
                findNonFiscalizedReceipts().forEach { receipt ->
                    val receiptPayments: List<PaymentJournalEntryEntity>? = receipt._id?.let { getPayments(
                        it
                    ) }

                    // Only receipts with exactly one payment are considered. Receipts with no
                    // payments or with split payments are never added in this branch, whatever
                    // their payment methods are.
                    if (receiptPayments != null && receiptPayments.isNotEmpty() && receiptPayments.size == 1 ) {

                        // A payment whose method id is null or not registered gives a null type.
                        // Such a receipt is counted, because it matches neither excluded type.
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
        // The caller's looper is captured before switching to model.handler, so completion runs on
        // the calling thread. A thread without a looper gets completion on the main thread.
        val callbackLooper = Looper.myLooper() ?: Looper.getMainLooper()
        model.handler.post {
            val orders = ReceiptAdapter().findAllOrders()
            Handler(callbackLooper).post {
                completion(orders.toList())
            }
        }
    }

    fun getAllClosedReceipts(filter: Document, completion: (List<ReceiptEntity>) -> Unit) {
        val callbackLooper = Looper.myLooper() ?: Looper.getMainLooper()
        // Runs the adapter query for the given Mongo-style filter on the provider's own handler
        // thread, not on model.handler. The sequence is materialized with toList on the caller's
        // looper, inside the posted block.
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
     * completion. Success or a warning closes the receipt, its items and stock inside one ledger
     * transaction (CloseReceiptTransaction).
     */
    fun close(
        receiptId: EntityId,
        user: User,
        paidWithCurrencyCode: String,
        originalExchangeRate: BigDecimal? = null,
        originalTotalCurrencyPayment: BigDecimal? = null,
        completion: ((Error?) -> Unit)? = null,
    ) {
        // When no receipt has receiptId, nothing happens and completion is not invoked.
        val receipt = ReceiptAdapter().findOne(receiptId.toByteArray())

        if (receipt != null) {
            // The receipt number and the date are fixed before fiscalization. The same values are
            // then handed to CloseReceiptTransaction, so the stored closed number and timestamp
            // match what was fiscalized.
            val receiptNumber = receiptNumberBuilder.build(receipt)
            val date = Date()
            model.fiscalizationService.fiscalize(receipt, receiptNumber, date) { documentElement, fiscalizationError ->
                Log.e("ReceiptProvider", "fiscalization error: $fiscalizationError")

                // Only a hard error undoes the payments. completion then receives the
                // fiscalization error itself; any error from returning the payments is dropped by
                // this lambda.
                if (fiscalizationError != null && fiscalizationError !is FiscalizationWarning) {
                    Log.d("ReceiptProvider", "Returning all payments!")
                    returnPayments(
                        receiptId,
                        PaymentJournalEntryAdapter().findUnreturnedPaymentsOfReceipt(receiptId),
                        paidWithCurrencyCode
                    ) { completion?.invoke(fiscalizationError) }
                } else {
                    // A FiscalizationWarning takes this path together with success. The warning
                    // and the fiscalization document are passed on to CloseReceiptTransaction
                    // along with the close parameters.
                    model.ledgerSyncService.withTransaction(
                        CloseReceiptTransaction(
                            this,
                            receipt,
                            receiptNumber,
                            receipt,
                            paidWithCurrencyCode,
                            originalExchangeRate,
                            originalTotalCurrencyPayment,
                            receiptId,
                            date,
                            user,
                            documentElement,
                            fiscalizationError,
                            completion
                        )
                    )
                }
            }
        }
    }

    /**
     * Encodes the receipt's payments as methodId=rate pairs joined by colons. For example, one
     * payment of method m1 at rate 10 gives m1=10, while payments m1 at 10 and m2 at 5 give
     * m1=10:m2=5 after dropLast removes the trailing colon. No payments, or a receipt without an
     * id, give an empty string, and a null method id is written as the text null.
     */
    internal fun findPaymentMethodId(receipt: ReceiptEntity): String {
        val payments = receipt._id?.let{
            model.receiptProvider.getPayments(it)
        }

        var paymentMethodId = ""

        // The single-payment case assigns the pair directly. The multi-payment case appends a
        // colon after each pair and trims the last one afterwards.
        if (payments != null && payments.isNotEmpty() && payments.size == 1) {
            payments.forEach {
                paymentMethodId = "${it.paymentMethodId}=${it.rate}"
            }
        } else {
            if (payments != null && payments.isNotEmpty() && payments.size > 1) {
                payments.forEach {
                    paymentMethodId += "${it.paymentMethodId}=${it.rate}:"
                }
                paymentMethodId = paymentMethodId.dropLast(1)
            }
        }
        return paymentMethodId
    }

    /**
     * Decreases stock for every line of the receipt. The line's product is reduced by its quantity
     * when the product has warehouses, and each ingredient is reduced by quantity times the
     * ingredient amount. Lines without an item entry or a product id are skipped. The callbacks
     * from updateStockAmount are ignored, so a failed stock update is not reported.
     */
    internal fun updateStockValues(receiptId: EntityId) {
        model.receiptLineProvider.find(receiptId).forEach { receiptLines ->

            val journalEntryItem: ItemJournalEntryEntity? = receiptLines.journalEntryItem
            if(journalEntryItem != null) {
                val productId = journalEntryItem.productId

                if (productId != null) {

                    val productEntity: ProductCatalogItemEntity? =
                        model.productProvider.getProductById(productId)

                    // False when the product cannot be loaded or has no warehouses. In that case
                    // only the ingredient deductions below apply to this line.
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

                    // Ingredients are deducted whether or not the product has warehouses. The map
                    // key is the ingredient's stock id and the value is the amount per unit. For
                    // example, a line quantity of 2 and an ingredient amount of 0.3 reduce that
                    // ingredient by 0.6.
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
        /**
         * Number of ids handled per transaction by bulkArchiveJournals and bulkArchiveReceipts.
         */
        const val BATCH_SIZE = 30
        /**
         * The preferences file name RESET_RECEIPT_PREFS and the flag key stored in it share this
         * same string.
         */
        const val RESET_RECEIPT_COUNTER = "reset_receipt_counter"
        const val RESET_TRAINING_RECEIPT_COUNTER = "reset_training_receipt_counter"
        const val RESET_RECEIPT_PREFS = "reset_receipt_counter"
        const val RESET_TRAINING_RECEIPT_PREFS = "reset_training_receipt_counter"
        const val JEDescriprionCashReconciliation = "cashReconciliation"
        /**
         * The FN company, establishment and user names are the field names of the receipt meta
         * document; setReceiptMeta writes the same keys as string literals.
         */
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
        /**
         * Year from which getUnfiscalizedReceiptsCount treats bank transfer receipts as
         * fiscalizable, whatever the configuration flags say.
         */
        const val FISCALIZATION_2_YEAR = 2026

        private const val PREFS_OPEN_RECEIPT_SEQUENCE = "PREFS_OPEN_RECEIPT_SEQUENCE"
        private const val PREFS_CLOSED_RECEIPT_SEQUENCE = "PREFS_CLOSED_RECEIPT_SEQUENCE"

        /**
         * Stores a true reset flag in private shared preferences through apply, which writes to
         * disk asynchronously. Nothing in this method resets a counter itself.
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

    /**
     * Callback invoked by runOnRecompute on the thread that called addToReceipt.
     */
    interface RecomputeListener {
        fun onReceiptRecompute()
    }

    /*
        Transactions
     */

    /**
     * Closes cancellation receipt for cro
     */
    internal fun closeCancellationReceiptCro(
        receiptId: EntityId,
        user: User,
        paidWithCurrencyCode: String,
        originalExchangeRate: BigDecimal?,
        originalTotalCurrencyPayment: BigDecimal?,
        originalReceipt: ReceiptEntity,
        completion: (Error?) -> Unit
    ) {
        // Same flow as close, but it ends in CancellationReceiptTransaction, which also receives
        // the original receipt. A missing receipt skips fiscalization and never calls completion.
        val receipt = ReceiptAdapter().findOne(receiptId.toByteArray())
        model.configService.config.company.printVatId
        if (receipt != null) {
            val receiptTimestamp = Date()
            /*
                1.) Fiscalize
             */
            model.fiscalizationService.fiscalize(receipt, receiptNumberBuilder.build(receipt), receiptTimestamp) { document, error ->
                Log.e("ReceiptProvider", "fiscalization error: $error")
                if (error != null && error !is FiscalizationWarning) {
                    // Return all payments
                    Log.d("ReceiptProvider", "Returning all payments!")
                    // Only payments not yet returned are reversed. CancellationReceiptCompletion
                    // then receives the fiscalization error together with the caller's completion.
                    val receiptPayments = PaymentJournalEntryAdapter().findUnreturnedPaymentsOfReceipt(receiptId)
                    this.returnPayments(receiptId, receiptPayments, paidWithCurrencyCode, CancellationReceiptCompletion(completion, error))
                } else {
                    /*
                        2.) On successful fiscalization (or only a warning), finish closing in a transaction
                     */
                    model.ledgerSyncService.withTransaction(
                        CancellationReceiptTransaction(this,
                            receipt,
                            receipt,
                            paidWithCurrencyCode,
                            originalExchangeRate,
                            originalTotalCurrencyPayment,
                            originalReceipt,
                            receiptId,
                            receiptTimestamp,
                            user,
                            document,
                            error,
                            completion)
                    )
                }
            }
        }
        // Runs on every call, including when the receipt is missing, as soon as fiscalize has
        // returned rather than after the transaction finishes.
        ReceiptAdapter.CacheManager.clearCache()
    }

    /**
     * Splits the ids into chunks of BATCH_SIZE and posts one transaction per chunk to the provider
     * thread, handing the same completion to each. For example, 65 ids become chunks of 30, 30 and
     * 5, giving three transactions. An empty list posts nothing, so completion never reaches any
     * transaction.
     */
    fun bulkArchiveJournals(journalsId: List<EntityId>, completion: (ECRError?) -> Unit) {
        val completionScheduler = Looper.myLooper() ?: Looper.getMainLooper()
        journalsId.chunked(BATCH_SIZE).forEach {
            Handler(receiptProviderHandlerThread.looper).post {
                model.ledgerSyncService.withTransaction(BulkArchiveJournalsTransaction(it, completionScheduler, completion))
            }
        }
    }

    /**
     * Same chunking as bulkArchiveJournals, applied to receipts. Chunks run in order on the single
     * provider thread, each in its own transaction.
     */
    fun bulkArchiveReceipts(receiptsId: List<EntityId>, completion: (ECRError?) -> Unit) {
        val completionScheduler = Looper.myLooper() ?: Looper.getMainLooper()
        receiptsId.chunked(BATCH_SIZE).forEach {
            Handler(receiptProviderHandlerThread.looper).post {
                model.ledgerSyncService.withTransaction(BulkArchiveReceiptsTransaction(it, completionScheduler, completion))
            }
        }
    }

    /**
     * The caller's looper goes into the transaction so that it can schedule completion there. The
     * work itself runs on the provider thread.
     */
    fun archiveReceipt(receipt: ReceiptEntity, completion: (ECRError?) -> Unit) {
        val completionScheduler = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(receiptProviderHandlerThread.looper).post {
            model.ledgerSyncService.withTransaction(
                ArchiveReceiptTransaction(receipt, completionScheduler, completion)
            )
        }
    }

    /**
     * Updates every active journal entry of the receipt inside the caller's transaction. Nothing
     * is committed here; the caller's transaction owns the write.
     */
    fun closeReceiptItems(
        transaction: MongoDBTransaction,
        receiptId: EntityId,
        closeDate: Date,
        receiptType: ReceiptEntity.Companion.ReceiptType?) {
        val receipt = get(receiptId)
        // A cancellation receipt's original takes priority over a return-of-goods source. When
        // neither link is set, the upsertor receives null.
        val originalreceipt = if (receipt?.cancelsReceiptId != null) {
            receipt.cancelsReceiptId?.let { get(it) }
        } else if (receipt?.returnsGoodsFromId != null) {
            receipt.returnsGoodsFromId?.let { get(it) }
        } else null
        val journals = JournalEntryAdapter().findActiveByReceiptId(receiptId)
        journals.forEach { journal ->
            journal._id?.let {
                JournalEntryAdapter().withUpsertor(
                    transaction,
                    it,
                    CloseReceiptItemsUpsertor(closeDate, receiptType, originalreceipt, receipt)
                )
            }
        }
    }

    /**
     * The delete methods use syncService instead of ledgerSyncService. The captured looper lets
     * the transaction report back to the caller.
     */
    fun bulkDeleteReceiptsFromDevice(completion: ((Boolean) -> Unit)? = null) {
        val completionScheduler = Looper.myLooper() ?: Looper.getMainLooper()
        model.syncService.withTransaction(BulkDeleteReceiptsTransaction(completionScheduler, completion))
    }

    fun deleteReceiptFromDevice(entity: ReceiptEntity, completion: ((Boolean) -> Unit)? = null) {
        val completionScheduler = Looper.myLooper() ?: Looper.getMainLooper()
        model.syncService.withTransaction(DeleteReceiptTransactionAction(entity, completionScheduler, completion))
    }

    fun bulkDeleteJournalsFromDevice(completion: ((Boolean) -> Unit)? = null) {
        val completionScheduler = Looper.myLooper() ?: Looper.getMainLooper()
        model.syncService.withTransaction(BulkDeleteJournalsTransaction(completionScheduler, completion))
    }

    fun deleteJournalFromDevice(journal: JournalEntryEntity, completion: ((Boolean) -> Unit)? = null) {
        val completionScheduler = Looper.myLooper() ?: Looper.getMainLooper()
        model.syncService.withTransaction(DeleteJournalTransactionAction(journal, completionScheduler, completion))
    }

    /*
        Meta
     */

    fun setReceiptMeta(upsertor: MongoDBUpsertor) {
        // Takes a snapshot of the company, establishment and current user into a meta document,
        // then hands it to the adapter for the given upsertor. With no current user, username and
        // cashierTin are written as null.
        val meta = Document()
        val currentUser = model.userService.currentUser
        val config = model.configService.config
        val company = config.company
        val establishment = config.establishment
        meta.append("companyVATId", company.vatId)
                .append("companyId", company.companyId)
                .append("companyCity", company.city)
                .append("companyAddress", company.addressLine1)
                .append("companyZip", company.zip)
                .append("companyName", company.name)
                .append("establishmentCity", establishment.city)
                .append("establishmentAddress", establishment.addressLine1)
                .append("establishmentZip", establishment.zip)
                .append("establishmentMark", establishment.establishmentMark)
                .append("establishmentName", establishment.name)
                .append("posMark", establishment.posMark)
                .append("username", currentUser?.name)
                .append("vat_payer", company.isVatPayer)
                .append("euResident", company.euResident)
                .append("cashierTin", currentUser?.croatiaLocalization?.oib)
        ReceiptAdapter().setMeta(upsertor, meta)
    }

    /*
        Returns
     */

    /**
     * Returns all payments one by one and then calls completion.
     */
    private fun returnPayments(receiptId: EntityId, payments: List<PaymentJournalEntryEntity>, paidWithCurrencyCode: String, completion: ((Error?) -> Unit)?) {
        // Reverses each payment by adding a negated payment of the same method and currency. Each
        // one that got an id is linked to its original through ReturnPaymentsAction in its own
        // transaction. Completion is called once, at the end, with the error that stopped the loop
        // or null.
        val returnedPayments = AtomicInteger(0)
        var paymentReturnError: Error? = null
        for (payment in payments) {
            // The error from one payment is checked at the start of the next iteration. So a
            // failure stops the remaining payments, but the failing payment's return id, if any,
            // is still linked below.
            if (paymentReturnError != null) {
                // Break out of return payment loop upon first error
                break
            }
            returnedPayments.set(returnedPayments.incrementAndGet())
            // A payment without an id, without an amount in the chosen currency, or with an
            // unregistered method is skipped silently and does not set an error.
            val paymentId = payment._id ?: continue
            val paidInChosenCurrency = payment.paidInChosenCurrency?.negate() ?: continue
            val paymentMethodId = payment.paymentMethodId ?: ""
            val paymentMethod = model.configService.config.paymentMethods.getPaymentMethod(paymentMethodId)
                    ?: continue
            // Both amounts are negated. For example, a 50.00 payment is returned as a new payment
            // of -50.00, with its paidInChosenCurrency value negated the same way.
            val returnPaymentResponse = addPaymentSynchronouslyWithResponse(receiptId, payment.total.negate(), paymentMethod, paidWithCurrencyCode, paidInChosenCurrency)
            val returnPaymentId = returnPaymentResponse.result
            paymentReturnError = returnPaymentResponse.error
            if (paymentReturnError != null || returnPaymentId == null) {
                // A missing id with no error is still treated as a failure, so the loop stops.
                if (paymentReturnError == null) {
                    paymentReturnError = Error("$returnPaymentId")
                }
                Log.e("ReceiptProvider", "Couldn't add new payment: $paymentReturnError")
            }
            // The current error travels into the action through a Ref holder, and the
            // AtomicInteger shared by all iterations counts every payment the loop has reached.
            if (returnPaymentId != null) {
                model.ledgerSyncService.withTransaction(
                    ReturnPaymentsAction(
                        returnPaymentId, paymentId, returnedPayments, Ref.ObjectRef<Error?>().apply { element = paymentReturnError }, this, receiptId))
            }
        }
        completion?.invoke(paymentReturnError)
    }

    /*
        Receipt deletion
     */

    fun discard(receiptId: EntityId) {
        // Discarding happens entirely inside DiscardReceiptTransactionAction in one ledger
        // transaction.
        model.ledgerSyncService.withTransaction(DiscardReceiptTransactionAction(receiptId))
    }

    /*
        New Receipt
     */

    fun getNewReceipt(description: String? = null,
                      documentType: ReceiptEntity.Companion.ReceiptType? = null,
                      completion: (ReceiptEntity?) -> Unit) {
        // The receipt is created inside the transaction. GetNewReceiptCallback hands it to
        // completion from the transaction's onComplete, not before.
        model.ledgerSyncService.withTransaction {
            val receipt = createReceipt(it, description, null, null, documentType)
            it.onComplete(GetNewReceiptCallback(completion, receipt))
        }
    }



    /**
     * Builds an empty, open receipt with zero paid and zero price, a type and an open number, and
     * upserts it in the given transaction. It returns the in-memory entity, which is not reloaded
     * from storage.
     */
    internal fun createReceipt(tran: MongoDBTransaction, description: String?, paymentMethodCro: PaymentMethod? = null, percentDiscount: BigDecimal? = null, type: ReceiptType? = null): ReceiptEntity {
        // Looked up before the type is decided. The lookup runs even for proforma and training
        // receipts, which then use their own sequences.
        val nextOpenReceiptSequenceNumber = nextOpenReceiptSequenceNumber()
        val receipt = ReceiptEntity()

        val id = EntityId()
        receipt._id = id

        if (type == ReceiptType.PROFORMA) {
            receipt.receiptType = ReceiptType.PROFORMA
            val nextProformaNumber = nextProformaNumber()
            // A proforma's number is the establishment mark and the proforma sequence joined by a
            // slash. For example, mark P1 and sequence 4 give P1/4.
            receipt.openReceiptNumber = model.configService.config.establishment.establishmentMark + "/" + nextProformaNumber
            receipt.openReceiptSequenceNumber = nextProformaNumber
        } else if (model.settingsProvider.trainingMode && shouldUseTrainingSequenceNumbers) {
            receipt.receiptType = ReceiptType.TRAINING
            val nextTrainingModeSaleNumber = nextTrainingModeSaleNumber()
            receipt.openReceiptNumber = nextTrainingModeSaleNumber.toString()
            receipt.openReceiptSequenceNumber = nextTrainingModeSaleNumber
        } else {
            // Ordinary receipts start as ORDER. The open sequence continues from the most recent
            // non-proforma receipt found by getLastOpenReceiptSequenceNumber.
            receipt.receiptType = ReceiptType.ORDER
            receipt.openReceiptNumber = nextOpenReceiptSequenceNumber.toString()
            receipt.openReceiptSequenceNumber = nextOpenReceiptSequenceNumber
        }
        receipt.description = description
        receipt.closed = false
        receipt.discarded = false
        receipt.paid = BigDecimal.ZERO
        receipt.price = BigDecimal.ZERO
        receipt.createdAt = Date()
        receipt.receiptPercentageDiscount = percentDiscount
        receipt.baseCurrency = model.configService.config.currency.baseCurrencyCode
        val adapter = ReceiptAdapter()
        // CreateReceiptUpsert also receives the requested type and this provider. paymentMethodCro
        // is not used in this method.
        adapter.withUpsertor(tran, id, CreateReceiptUpsert(receipt, type, this))
        return receipt
    }

    /**
     * Runs on model.handler and reports on the caller's looper. It refuses when the shift is
     * closed, or when the original is missing, discarded, already cancelled, or is itself a
     * cancellation. Otherwise it creates a new receipt whose description is the current date text,
     * and CancelClosedReceiptHandler continues from there.
     */
    fun cancelClosedReceipt(origReceiptId: EntityId, completion: (error: Error?, canceledReceiptId: EntityId?) -> Unit = { _, _ -> }) {

        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        model.handler.post {

            if (!model.cashRegisterService.isCurrentShiftOpen) {
                Handler(looper).post {
                    completion(Error(model.baseContext.getResources().getString(R.string.error_cannot_do_because_shift_is_closed)), null)
                }
                return@post
            }

            val origReceipt = get(origReceiptId)
            // The checks run in order and the first failure ends the task. A missing original and
            // an already cancelled one report the same message.
            if (origReceipt == null || origReceipt.discarded == true || origReceipt.cancelsReceiptId != null || origReceipt.cancelled == true) {
                Handler(looper).post {
                    completion(Error(model.baseContext.getResources().getString(R.string.error_receipt_already_cancelled)), null)
                }
                return@post
            }
            
            getNewReceipt("${Date()}", completion = CancelClosedReceiptHandler(looper, this@ReceiptProvider, origReceiptId, origReceipt, completion))
        }
    }


    /**
     * Identical checks to cancelClosedReceipt. Only the handler differs:
     * CancelClosedReceiptEntityHandler receives the new receipt.
     */
    fun cancelClosedReceiptCro(origReceiptId: EntityId, completion: (error: Error?, canceledReceiptId: EntityId?) -> Unit = { _, _ -> }) {

        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        model.handler.post {

            if (!model.cashRegisterService.isCurrentShiftOpen) {
                Handler(looper).post {
                    completion(Error(model.baseContext.getResources().getString(R.string.error_cannot_do_because_shift_is_closed)), null)
                }
                return@post
            }

            val origReceipt = get(origReceiptId)
            if (origReceipt == null || origReceipt.discarded == true || origReceipt.cancelsReceiptId != null || origReceipt.cancelled == true) {
                Handler(looper).post {
                    completion(Error(model.baseContext.getResources().getString(R.string.error_receipt_already_cancelled)), null)
                }
                return@post
            }
            
            getNewReceipt("${Date()}", completion = CancelClosedReceiptEntityHandler(looper, this@ReceiptProvider, origReceiptId, origReceipt, completion))
        }
    }

    /**
     * Returns true only when the original's closedAt year, formatted with the default locale and
     * parsed as an integer, is before the year in the comparison, and its currency code is HRK. A
     * receipt without closedAt gives false.
     */
    internal fun checkClosedBefore2023InHrk(originalReceipt: ReceiptEntity): Boolean {
        val formatter = SimpleDateFormat("yyyy", Locale.getDefault())
        originalReceipt.closedAt?.let { date ->
            val strYear =  formatter.format(date)
            val year = Integer.parseInt(strYear)
            if (year < 2023 && originalReceipt.currencyUsedCode == Const.Currencies.HRK.code)
                return true
        }
        return false
    }

    /**
     * Delegates with the product's own tax exemption reason. completion receives the boolean
     * reported by the receipt line provider.
     */
    fun addProduct(receiptId: EntityId, product: ProductCatalogItemEntity, quantity: BigDecimal, amountDiscount: BigDecimal? = null, percentDiscount: BigDecimal? = null, hasAction: Boolean? = null, freeProductRelatedToId: EntityId? = null, completion: (completed:Boolean) -> Unit = { }) {
        addProductSynchronously(receiptId, product, quantity, amountDiscount, percentDiscount, hasAction, freeProductRelatedToId, taxExemptReason = product.croatiaProduct?.exemptFromTaxReason) { res -> completion(res) }
    }

    fun addItem(
            receiptId: EntityId,
            description: String,
            quantity: BigDecimal,
            rateIncVat: BigDecimal,
            vats: List<VAT>?,
            amountDiscount: BigDecimal? = null,
            percentDiscount: BigDecimal? = null,
            taxExemptReason: String? = null,
            feeName: String? = null,
            fee: BigDecimal? = null,
            feeId: EntityId? = null,
            productClassifiation: String? = null,
            productCode: String? = null,
            completion: (completed:Boolean) -> Unit = { }
    ) {
        addItemSynchronously(receiptId, description, quantity, rateIncVat, vats, amountDiscount, percentDiscount, taxExemptReason = taxExemptReason, feeName = feeName, fee = fee, feeId = feeId, productClassifiation = productClassifiation, productCode = productCode) { res -> completion(res) }
    }

    private fun addProductSynchronously(receiptId: EntityId, product: ProductCatalogItemEntity, quantity: BigDecimal, amountDiscount: BigDecimal? = null, percentDiscount: BigDecimal? = null, hasAction: Boolean? = null, freeProductRelatedToId: EntityId? = null, minQuantity: BigDecimal? = null, taxExemptReason: String? = null, completion: (completed: Boolean) -> Unit = { }) {
        // Taken before the matching step and used as the position of a newly created line, which
        // puts the new line after all existing ones.
        val size = model.receiptLineProvider.find(receiptId).size
        getReceiptLineWithProduct(receiptId, product, quantity, hasAction, amountDiscount, percentDiscount, freeProductRelatedToId) { line ->
            line?.let {
                // A matching line grows instead of a second line being created. For example, an
                // existing quantity of 2 plus 3 gives 5, and if the line has no quantity the added
                // amount becomes its quantity.
                model.receiptLineProvider.updateLine(line, product, (it.journalEntryItem?.quantity?.add(quantity)) ?: quantity, amountDiscount, percentDiscount, hasAction, freeProductRelatedToId, minQuantity, taxExemptReason, size, completion)
            } ?: run {
                model.receiptLineProvider.create(
                        receiptId,
                    AddProductLineUpdate(
                        product = product,
                        quantity = quantity,
                        amountDiscount = amountDiscount,
                        percentDiscount = percentDiscount,
                        hasAction = hasAction,
                        freeProductRelatedToId = freeProductRelatedToId,
                        minQuantity = minQuantity,
                        taxExemptReason = taxExemptReason,
                        position = size,
                        completion = completion,
                        provider = this
                    )
                )
            }
        }
    }

    internal fun addItemSynchronously(
        receiptId: EntityId,
        description: String,
        quantity: BigDecimal,
        rateIncVat: BigDecimal,
        vats: List<VAT>?,
        amountDiscount: BigDecimal?,
        percentDiscount: BigDecimal?,
        productId: EntityId? = null,
        ingredients: HashMap<EntityId, BigDecimal>? = null,
        taxExemptReason: String? = null,
        feeName: String? = null,
        fee: BigDecimal? = null,
        feeId: EntityId? = null,
        productClassifiation: String? = null,
        productCode: String? = null,
        completion: (Boolean) -> Unit = {}
    ) {
        getReceiptLineWithItem(receiptId, description, rateIncVat, vats, amountDiscount, percentDiscount, taxExemptReason, feeName, fee, productClassifiation, productCode) { receiptLine ->
            if (receiptLine != null) {
                // An existing line for the same item gets its quantity increased
                model.receiptLineProvider.updateLine(receiptLine, description, receiptLine.journalEntryItem?.quantity?.add(quantity) ?: quantity, rateIncVat, vats, amountDiscount, percentDiscount, productId, null, receiptLine.journalEntryItem?.ingredients, receiptLine.hasAction, receiptLine.freeProductRelatedToId, receiptLine.journalEntryItem?.minQuantity, taxExemptReason, feeName, fee, feeId, productClassification = productClassifiation, productCode = productCode, completion = completion)
            } else {
                // A new generic line is first created empty and then filled by updateLine inside
                // the creation callback. This path does not pass productClassification or
                // productCode to updateLine.
                model.receiptLineProvider.create(receiptId = receiptId, completion = { newLine ->
                    model.receiptLineProvider.updateLine(newLine, description, quantity, rateIncVat, vats, amountDiscount, percentDiscount, productId, null, ingredients, newLine.hasAction, newLine.freeProductRelatedToId, newLine.journalEntryItem?.minQuantity, taxExemptReason, feeName, fee, feeId, completion = completion)
                })
            }
        }
    }

    /**
     * Always creates a fresh line and never merges with existing lines. It keeps the new line's
     * own taxExemptReason and passes the fee VAT category and codes through to updateLine.
     */
    internal fun addCancellationItemSynchronously(receiptId: EntityId, description: String, quantity: BigDecimal, rateIncVat: BigDecimal, vats: List<VAT>, amountDiscount: BigDecimal? = null, percentDiscount: BigDecimal? = null, productId: EntityId? = null, ingredients: HashMap<EntityId, BigDecimal>? = null,
                                                 feeName: String? = null, fee: BigDecimal? = null, feeId: EntityId? = null, feeVatCategory: String? = null, classificationCode: String? = null, productCode: String? = null,
                                                 completion: (Boolean) -> Unit = {}) {
        model.receiptLineProvider.create(receiptId = receiptId, completion = { model.receiptLineProvider.updateLine(it, description, quantity, rateIncVat, vats, amountDiscount, percentDiscount, productId, null, ingredients, it.hasAction, it.freeProductRelatedToId, it.journalEntryItem?.minQuantity, it.taxExemptReason, feeName, fee, feeId, productClassification = classificationCode, productCode = productCode, feeVatCategory = feeVatCategory, completion = completion) })
    }

    fun addPayment(
        receiptId: EntityId,
        amount: BigDecimal,
        paymentMethod: PaymentMethod,
        currencyOfPayment: String,
        totalMoneyReceived: BigDecimal? = null,
        totalMoneyReceivedChange: BigDecimal? = null,
        externalCardPayment: Boolean? = null,
        ipsPayment: Boolean? = null,
        completion: (ReceiptEntity?, Error?) -> Unit
    ) {
        // Converts the amount into the payment currency first. Without an exchange rate the
        // payment is refused with a CurrencyError before any ledger work.
        val amountInCurrency = model.currenciesManager.calculateAmountInForeignCurrency.invoke(amount, currencyOfPayment)
        if (amountInCurrency == null) {
            completion(null, CurrencyError(model.applicationContext.getString(R.string.error_currency_without_exchange_rate)))
            return
        }
        // isSplitAmount is false and there is no rounding, so addPaymentSynchronously pays the
        // receipt's whole remaining balance. The completion is then fed from the asynchronous get,
        // so it runs on model.handler.
        addPaymentSynchronously(receiptId, amount, paymentMethod, currencyOfPayment, amountInCurrency, null, false, totalMoneyReceived, totalMoneyReceivedChange, externalCardPayment = externalCardPayment, ipsPayment = ipsPayment, completion = { _, error ->
            get(receiptId) { receipt -> completion(receipt, error) }
        })
    }

    fun addSplitAmountPayments(receiptId: EntityId, paymentData: List<SplitAmountProcessData>, currencyOfPayment: String, completion: (ReceiptEntity?, BigDecimal?, Error?) -> Unit) {
        val mainThreadLooper = Looper.myLooper() ?: Looper.getMainLooper()
        // Payments are added one by one on the model's handler; the final result is reported on the caller's looper
        model.handler.post {
            var multiPaymentError: Error? = null
            var unpaidAmount: BigDecimal? = null
            // Entries without a price or a payment method are skipped without error. If the
            // conversion fails, the base amount is used as the amount in the payment currency.
            paymentData.forEach { data ->
                val dataAmountInCurrency = data.price?.let { amount -> model.currenciesManager.calculateAmountInForeignCurrency.invoke(amount, currencyOfPayment) }
                data.price?.let { amount ->
                    data.paymentMethod?.let { paymentMethod ->
                        addPaymentSynchronously(receiptId, amount, paymentMethod, currencyOfPayment, dataAmountInCurrency ?: amount, data.rounded, true, data.moneyReceived, data.change, data.finalizingAdvance, data.externalCardPayment, data.ipsPayment) { _, error ->
                            if (error != null) {
                                multiPaymentError = error
                                unpaidAmount = amount
                            }
                        }
                    }
                }
                // Stops at the first failure; payments already added stay on the receipt, and the
                // failing entry's amount is reported as unpaid. This early return also delivers
                // completion on the caller's looper.
                if (multiPaymentError != null) {
                    Handler(mainThreadLooper).post { completion(null, unpaidAmount, multiPaymentError) }
                    return@post
                }
            }
            // Reached only when every entry succeeded or was skipped. The receipt is reloaded on
            // the caller's looper, after all payments were stored.
            Handler(mainThreadLooper).post {
                if (multiPaymentError == null) {
                    completion(get(receiptId), null, null)
                } else {
                    completion(null, unpaidAmount, multiPaymentError)
                }
            }
        }
    }


    private fun addPaymentSynchronouslyWithResponse(
        receiptId: EntityId,
        amount: BigDecimal,
        paymentMethod: PaymentMethod,
        currencyOfPayment: String,
        amountInCurrency: BigDecimal,
        splittedPaymentRounding: BigDecimal? = null,
        isSplitAmount: Boolean = false,
        totalMoneyReceived: BigDecimal? = null,
        totalMoneyReceivedChange: BigDecimal? = null
    ): Response<EntityId?> {
        // The result is filled in only if addPaymentSynchronously calls completion before it
        // returns; otherwise Response holds nulls. The id received is the new payment entry's id.
        var localReceiptId: EntityId? = null
        var recoverableError: Error? = null
        addPaymentSynchronously(
            receiptId,
            amount,
            paymentMethod,
            currencyOfPayment,
            amountInCurrency,
            splittedPaymentRounding,
            isSplitAmount,
            totalMoneyReceived,
            totalMoneyReceivedChange,
            completion = { id, error ->
                localReceiptId = id
                recoverableError = error
            }
        )
        Log.e("ReceiptProvider", "${localReceiptId?.toByteArray()} ${recoverableError?.message}")
        return Response(localReceiptId, recoverableError)
    }

    internal fun addPaymentSynchronously(
        receiptId: EntityId,
        amount: BigDecimal,
        paymentMethod: PaymentMethod,
        currencyOfPayment: String?,
        amountInCurrency: BigDecimal?,
        splittedPaymentRounding: BigDecimal? = null,
        isSplitAmount: Boolean = false,
        totalMoneyReceived: BigDecimal? = null,
        totalMoneyReceivedChange: BigDecimal? = null,
        isSplitAmountFinalizingAdvance: Boolean? = null,
        externalCardPayment: Boolean? = null,
        ipsPayment: Boolean? = null,
        completion: (EntityId?, Error?) -> Unit
    ) {
        // Each guard returns the completion call itself, so completion is invoked exactly once,
        // with a null id and an error.
        val receipt = get(receiptId)
            ?: return completion.invoke(null, Error(model.applicationContext.getString(R.string.error_receipt_no_such_receipt)))

        val paymentType = model.paymentTypeManager.paymentTypes[paymentMethod.type]
            ?: return completion.invoke(null, Error(model.applicationContext.getString(R.string.unknown_payment_type)))

        // The ledger account is derived from the payment type's id, not from the payment method.
        val account = PaymentJournalEntryEntity.getAccountFromPaymentTypeId(paymentType.id)

        val totalDue = receipt.total
        val totalPaid = receipt.paid ?: BigDecimal.ZERO

        val zeroDec = BigDecimal.ZERO

        // Portion of the receipt this payment covers. It is the amount minus the split rounding
        // when one is given, the amount itself for split payments, and otherwise the remaining
        // balance, total minus paid. For example, a total of 30 with 10 already paid gives 20.
        val currentRate = if (splittedPaymentRounding != null) {
            amount.subtract(splittedPaymentRounding)
        } else if (isSplitAmount) {
            amount
        } else {
            totalDue.subtract(totalPaid)
        }

        val baseCurrency = model.configService.config.currency.baseCurrencyCode
        if (baseCurrency.isNullOrBlank()) {
            return completion.invoke(null, Error(model.applicationContext.getString(R.string.error_base_currency_code_unavailable)))
        }

        // The payment type may round the portion it covers; diffPrice is that rounding and
        // paymentRounding compares the rounded price with the amount actually handed over.
        val paymentPrice = paymentType.getPaymentPrice(currentRate)
        val diffPrice = paymentPrice.subtract(currentRate)

        val paymentTypeId = paymentType.id
        val paymentRounding = paymentPrice.subtract(amount)

        // Refuses an amount that overshoots the rounded price in the direction of the total's
        // sign. For example, with a total of 10, nothing paid and a price of 10, an amount of 12
        // gives a rounding of -2; compareTo returns -1, which equals -1 times signum 1, so the
        // payment is refused. A zero total skips the check, and a negative total refuses roundings
        // above zero.
        if (receipt.total.compareTo(BigDecimal.ZERO) != 0 &&
                paymentRounding.compareTo(BigDecimal.ZERO) == -1 * receipt.total.signum()) {
            return completion.invoke(null, Error(model.applicationContext.getString(R.string.error_receipt_payment_too_large)))
        }

        // A rounding entry is written only when the amount equals the rounded price and the type
        // actually rounded. For example, if a type rounded 10.02 to 10.00 and exactly 10.00 is
        // paid, paymentRounding is 0 and the entry's rate is -0.02.
        val paymentRoundingEntity = if (paymentRounding.compareTo(BigDecimal.ZERO) == 0 &&
                diffPrice.compareTo(BigDecimal.ZERO) != 0) {
            PaymentRoundingJournalEntryEntity().apply {
                this._id = EntityId()
                this.receiptId = receiptId
                this.paymentTypeId = paymentTypeId
                this.paymentMethodId = paymentMethod.id
                this.description = "Rounding of " + paymentMethod.name
                this.quantity = BigDecimal.ONE
                this.rate = diffPrice
                this.baseCurrency = baseCurrency
            }
        } else {
            null
        }

        val paymentEntityId = EntityId()
        // A payment in the base currency stores the amount itself; otherwise the converted amount
        // from the caller is stored, which may be null.
        val normalizedAmountPaidInChosenCurrency = if (currencyOfPayment == baseCurrency) amount else amountInCurrency
        // Both sides are rounded half-up to two decimals before comparing. For example, journal
        // lines summing to 10.004 match a receipt total of 10.00. A mismatch refuses the payment
        // before the payment type is charged.
        val journalTotal = checkJournalTotal(receiptId).setScale(2, RoundingMode.HALF_UP)
        val receiptTotal = receipt.total.setScale(2, RoundingMode.HALF_UP)
        Log.d("ReceiptProvider", "journals total ============ $journalTotal")
        Log.d("ReceiptProvider", "receipt total ============= $receiptTotal")
        if (receiptTotal.compareTo(journalTotal) != 0) {
            return completion.invoke(null, Error(model.applicationContext.getString(R.string.error_receipt_payment_diff_from_journals)))
        }

        val paymentEntity = PaymentJournalEntryEntity().apply {
            this._id = paymentEntityId
            this.receiptId = receiptId
            this.description = paymentMethod.type
            this.paymentMethod = paymentMethod.name ?: ""
            this.paymentMethodId = paymentMethod.id
            this.quantity = BigDecimal.ONE
            this.rate = amount
            this.account = account
            this.baseCurrency = baseCurrency
            this.currencyUsedCode = currencyOfPayment
            this.paidInChosenCurrency = normalizedAmountPaidInChosenCurrency
            this.totalMoneyReceived = totalMoneyReceived
            this.totalMoneyReceivedChange = totalMoneyReceivedChange
            this.isSplitAmountAdvanceFinalization = isSplitAmountFinalizingAdvance
            this.externalCardPosPayment = externalCardPayment
            this.ipsPayment = ipsPayment
            this.userName = model.userService.currentUser?.name
            // The shift link is written only when the model sorts shifts by index.
            if (model.sortShiftByIndex) {
                this.shiftId = EventLogAdapter(model).findCurrentShift()?._id
            }
        }

        // The payment type's own pay step runs first. If it fails, completion gets its error and
        // no journal entry is written.
        paymentType.pay(receipt, amount, currencyOfPayment) { error ->
            if (error != null) {
                completion.invoke(null, error)
            } else {
                // Store the payment and its optional rounding, then refresh the receipt totals
                var saved = false
                model.ledgerSyncService.withTransaction { ledger ->
                    ledger.insert(paymentEntity)
                    paymentRoundingEntity?.let { ledger.insert(it) }
                    ledger.onComplete { saved = it }
                }
                // Recomputed after the insert so that the receipt's paid and rounding totals
                // include the new entries. A payment the ledger did not store is reported as an error.
                recompute(receiptId)
                // saved is read as soon as withTransaction returns, so it is true only if
                // onComplete has already run by then. The payment id is reported even when an
                // error accompanies it.
                completion.invoke(paymentEntityId, if (saved) null else Error(model.applicationContext.getString(R.string.error_unknown)))
            }
        }
    }

    /**
     * Sums the receipt's line entries the same way recompute does: item totals, all VAT entries,
     * amount and percent discounts, and line roundings, plus fee times quantity when fees are not
     * products. Discounts are added as stored, so their sign comes from the entries. For example,
     * item 100, VAT 25, a discount entry of -10 and a fee of 0.5 on two units give 116.
     */
    private fun checkJournalTotal(receiptId: EntityId): BigDecimal {
        var totalDueRate = BigDecimal.ZERO
        var totalDueVat: BigDecimal? = null
        var totalDiscounts = BigDecimal.ZERO
        var totalRoundings = BigDecimal.ZERO

        for (receiptLine in model.receiptLineProvider.find(receiptId)) {
            receiptLine.journalEntryItem?.let {
                totalDueRate = totalDueRate.add(it.total)
            }
            receiptLine.journalEntryVats?.forEach {
                totalDueVat = (totalDueVat ?: BigDecimal.ZERO).add(it.total)
            }
            receiptLine.journalEntryAmountDiscount?.let {
                totalDiscounts = totalDiscounts.add(it.total)
            }
            receiptLine.journalEntryPercentDiscount?.let {
                totalDiscounts = totalDiscounts.add(it.total)
            }
            receiptLine.journalEntryRounding?.let {
                totalRoundings = totalRoundings.add(it.total)
            }
            // A fee line with no quantity counts once, because quantity defaults to 1.
            if (!model.useFeesAsProducts.get() && receiptLine.journalEntryItem?.feeId != null) {
                receiptLine.journalEntryItem?.fee?.let {
                    it.multiply(receiptLine.quantity ?: BigDecimal.ONE)?.let { feeAmount ->
                        totalDueRate = totalDueRate.add(feeAmount)
                    }
                }
            }
        }

        val totalDueVatSum = totalDueVat ?: BigDecimal.ZERO
        return totalDueRate.add(totalDiscounts).add(totalDueVatSum).add(totalRoundings)
    }

    /**
     * Rebuilds the receipt's totals from scratch: line items and fees, VAT, discounts and line
     * roundings, payments, and payment roundings. All six are written in a single ledger
     * transaction. It does not notify recompute listeners.
     */
    fun recompute(
        receiptId: EntityId,
        originalReceipt: ReceiptEntity? = null,
    ) {

        // Collect

        var totalDueRate = BigDecimal.ZERO
        // Stays null when no line has any VAT entry, which tells ReceiptRecomputeAction that there
        // is no VAT apart from a VAT total of zero.
        var totalDueVat: BigDecimal? = null
        var totalDiscounts = BigDecimal.ZERO
        var totalPaid = BigDecimal.ZERO
        var totalRoundings = BigDecimal.ZERO
        var totalReceiptRoundings = BigDecimal.ZERO

        for (receiptLine in model.receiptLineProvider.find(receiptId)) {
            receiptLine.journalEntryItem?.let {
                totalDueRate = totalDueRate.add(it.total)
            }
            receiptLine.journalEntryVats?.forEach {
                totalDueVat = (totalDueVat ?: BigDecimal.ZERO).add(it.total)
            }
            receiptLine.journalEntryAmountDiscount?.let {
                totalDiscounts = totalDiscounts.add(it.total)
            }
            receiptLine.journalEntryPercentDiscount?.let {
                totalDiscounts = totalDiscounts.add(it.total)
            }
            receiptLine.journalEntryRounding?.let {
                totalRoundings = totalRoundings.add(it.total)
            }

            // Both the HRK conversion and the fee addition apply only when fees are not products.
            // The conversion runs in its own transaction for each line, after that line's totals
            // have already been added.
            if (!model.useFeesAsProducts.get()) {
                if (originalReceipt != null && checkClosedBefore2023InHrk(originalReceipt)) {
                    convertValuesPaidInHrk(receiptLine)
                }
                if (receiptLine.journalEntryItem?.feeId != null) {
                    receiptLine.journalEntryItem?.fee?.let {
                        totalDueRate = totalDueRate.add(it.multiply(receiptLine.quantity ?: BigDecimal.ONE))
                    }
                }
            }
        }

        // Every payment of the receipt is summed, including negative ones, so returned payments
        // lower the total paid.
        for (payment in getPayments(receiptId)) {
            totalPaid = totalPaid.add(payment.total)
        }

        for (rounding in getPaymentRoundings(receiptId)) {
            totalReceiptRoundings = totalReceiptRoundings.add(rounding.total)
        }

        // Update

        model.ledgerSyncService.withTransaction { ledger ->
            ReceiptRecomputeAction(
                receiptId,
                Ref.ObjectRef<BigDecimal?>().apply { element = totalDueRate },
                Ref.ObjectRef<BigDecimal?>().apply { element = totalDueVat },
                Ref.ObjectRef<BigDecimal?>().apply { element = totalDiscounts },
                Ref.ObjectRef<BigDecimal?>().apply { element = totalPaid },
                Ref.ObjectRef<BigDecimal?>().apply { element = totalRoundings },
                Ref.ObjectRef<BigDecimal?>().apply { element = totalReceiptRoundings }
            )(ledger)
        }
    }

    /**
     * Wraps the per-line HRK conversion in its own ledger transaction.
     */
    private fun convertValuesPaidInHrk(receiptLine: ReceiptLineEntity) {
        model.ledgerSyncService.withTransaction { ledger ->
            ReceiptProviderConvertValuesPaidInHrk(receiptLine, this)(ledger)
        }
    }

    /**
     * Adds the given amounts to the stored totals instead of recomputing them. It then notifies
     * listeners on the calling thread once withTransaction has returned.
     */
    fun addToReceipt(
        receiptId: EntityId,
        itemTotal: BigDecimal,
        vatTotal: BigDecimal?,
        discountsTotal: BigDecimal,
        roundingsTotal: BigDecimal
    ) {

        model.ledgerSyncService.withTransaction { ledger ->
            AddToReceiptTransaction(receiptId, itemTotal, vatTotal, discountsTotal, roundingsTotal)(ledger)
        }

        runOnRecompute()
    }

    /**
     * Stores the discount settings only; recompute is not called here.
     */
    fun addDiscountToReceipt(
        receiptId: EntityId,
        discountPercentage: BigDecimal?,
        discountAmount: BigDecimal?,
        hasManualGlobalDiscount: Boolean?,
    ) {
        model.ledgerSyncService.withTransaction { ledger ->
            AddDiscountToReceiptAction(
                receiptId,
                discountPercentage,
                discountAmount,
                hasManualGlobalDiscount
            )(ledger)
        }
    }




    // region = ReceiptProvider: Other

    fun setTakeawayToReceipt(receiptId: EntityId, isTakeaway: Boolean) {
        // Each setter below writes one field through its own action in a single ledger
        // transaction, with no existence check and no completion.
        model.ledgerSyncService.withTransaction(
            SetTakeawayToReceiptAction(
                receiptId = receiptId,
                isTakeaway = isTakeaway
            )
        )
    }

    fun setManualAdvanceReceiptNumber(receiptId: EntityId, advanceNumber: String) {
        model.ledgerSyncService.withTransaction(
            SetManualAdvanceNumberTransactionCallback(
                receiptId = receiptId,
                advanceNumber = advanceNumber
            )
        )
    }

    fun setEInvoiceClosedReceiptNumber(receiptId: EntityId, eInvoiceNumber: String) {
        model.ledgerSyncService.withTransaction(
            SetEInvoiceNumberTransactionCallback(
                receiptId = receiptId,
                eInvoiceNumber = eInvoiceNumber
            )
        )
    }

    /**
     * Calls listeners in registration order, on the thread that called addToReceipt.
     */
    private fun runOnRecompute(){
        for(recomputeListener in recomputeListeners){
            recomputeListener.onReceiptRecompute()
        }
    }

    fun registerOnRecompute(recomputeListener: RecomputeListener) {
        recomputeListeners.add(recomputeListener)
    }

    fun unregisterOnRecompute(recomputeListener: RecomputeListener) {
        // remove drops only the first occurrence of a listener registered more than once.
        recomputeListeners.remove(recomputeListener)
    }

    fun addNoteToReceipt(
        receiptId: EntityId,
        note: String? = null,
        completion: (ECRError?) -> Unit
    ) {
        // The existence check runs on the calling thread; the write runs on model.handler. When
        // the receipt does not exist, nothing is posted and completion is not invoked. Otherwise
        // completion always receives null.
        val callbackLooper = Looper.myLooper() ?: Looper.getMainLooper()
        if (model.receiptProvider.get(receiptId) != null) {
            model.handler.post {
                model.ledgerSyncService.withTransaction(
                    AddNoteTransaction(
                        note = note,
                        receiptId = receiptId
                    )
                )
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
        // Same pattern as addNoteToReceipt; completion may be null here.
        val callbackLooper = Looper.myLooper() ?: Looper.getMainLooper()
        if (model.receiptProvider.get(receiptId) != null) {
            model.handler.post {
                model.ledgerSyncService.withTransaction(
                    AddCroatianReceiptEntityAction(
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
        // The receipt is loaded on the calling thread, and this snapshot goes to the action that
        // runs later on model.handler.
        val receipt = model.receiptProvider.get(receiptId)
        if (receipt != null) {
            model.handler.post {
                model.ledgerSyncService.withTransaction(
                    AddEntryToFiscMetaAction(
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

    /**
     * Same snapshot pattern as addEntryToFiscMeta, removing a single key from the fiscalization
     * metadata.
     */
    fun removeEntryFromFiscMeta(receiptId: EntityId, key: String, completion: (ECRError?) -> Unit) {
        val callbackLooper = Looper.myLooper() ?: Looper.getMainLooper()
        val receipt = model.receiptProvider.get(receiptId)
        if (receipt != null) {
            model.handler.post {
                model.ledgerSyncService.withTransaction(
                    RemoveEntryFromFiscMetaAction(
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
        // Builds a tip journal entry in the base currency, tied to the receipt, the payment
        // method, the current shift and the current user, with a fiscalization attempt count of 0.
        // SaveTipJournalTransactionCallback stores it and calls completion.
        val currencyCode = model.configService.config.currency.baseCurrencyCode

        val eventLogAdapter = EventLogAdapter(model)
        val currentShift = eventLogAdapter.findCurrentShift()

        val journalEntryEntity = TipJournalEntryEntity().apply {
            _id = EntityId()
            tipFiscalized = fiscalized
            this.tipAmount = tipAmount
            receiptId = receiptEntity._id
            tipPaymentMethod = paymentMethod.name ?: ""
            tipPaymentMethodId = paymentMethod.id
            tipPaymentMethodType = paymentMethod.type ?: ""
            tipCurrencyCode = currencyCode
            quantity = BigDecimal.ONE
            shiftId = currentShift?._id
            description = "TIP"
            fiscalizationAttempt = 0
            userName = model.userService.currentUser?.name
        }

        // Tips on TRAINING receipts are marked as training through the additional journal entity,
        // which is created when missing and updated when present.
        if (receiptEntity.receiptType == ReceiptEntity.Companion.ReceiptType.TRAINING) {
            val additionalJournalEntity = journalEntryEntity.additionalJournalEntity
            if (additionalJournalEntity == null) {
                AdditionalJournalEntity().let { entity ->
                    entity.training = true
                    journalEntryEntity.additionalJournalEntity = entity
                }
            } else {
                additionalJournalEntity.training = true
            }
        }

        model.ledgerSyncService.withTransaction(
            SaveTipJournalTransactionCallback(
                tipJournalEntryEntity = journalEntryEntity,
                receiptEntity = receiptEntity,
                completion = completion
            )
        )
    }

    /**
     * Synchronous variant without completion, used by updateOriginalData; a missing receipt is
     * ignored.
     */
    private fun addNoteToReceiptSync(receiptId: EntityId, note: String? = null) {
        if (model.receiptProvider.get(receiptId) != null) {
            model.ledgerSyncService.withTransaction(
                SyncAddNoteTransaction(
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
        // Checks on the calling thread, updates on model.handler, and reports null on the caller's
        // looper. A missing receipt posts nothing and never calls completion.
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
                // Posted from the handler block after the partner update has run.
                Handler(callbackLooper).post {
                    completion(null)
                }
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

        // Runs entirely on the calling thread. A null or empty note is not written, and the
        // partner is updated only when partnerId is given, with clientType and companyType left
        // null. completion is called only when the receipt exists.
        if (model.receiptProvider.get(receiptId) != null) {
            if (note != null && note.isNotEmpty()) {
                addNoteToReceiptSync(
                    receiptId = receiptId,
                    note = note
                )
            }

            if (partnerId != null) {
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

    internal fun updatePartnerToReceiptSync(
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
        // The partner fields go to UpdatePartnerToReceiptSyncAction in one ledger transaction,
        // along with this provider.
        model.ledgerSyncService.withTransaction(
            UpdatePartnerToReceiptSyncAction(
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

    /**
     * Unlike the other setters, this does not check that the receipt exists; completion always
     * receives null.
     */
    fun removePartnerFromReceipt(receiptId: EntityId, completion: (ECRError?) -> Unit) {
        val callbackLooper = Looper.myLooper() ?: Looper.getMainLooper()
        model.handler.post {
            model.ledgerSyncService.withTransaction(
                RemovePartnerFromReceiptAction(receiptId = receiptId)
            )
            Handler(callbackLooper).post {
                completion(null)
            }
        }
    }

    /**
     * A null tableId is passed on to the transaction as is.
     */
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

    /**
     * For example, when the most recent non-proforma receipt has open sequence 41, the new receipt
     * gets 42; with no receipt at all it gets 1.
     */
    private fun nextOpenReceiptSequenceNumber(): Int {
        val lastProductSequenceNumber = getLastOpenReceiptSequenceNumber()
        return lastProductSequenceNumber + 1
    }
    // endregion

    private fun getReceiptLineWithProduct(
        receiptId: EntityId,
        product: CatalogItemEntity,
        quantity: BigDecimal?,
        hasAction: Boolean?,
        amountDiscount: BigDecimal? = null,
        percentDiscount: BigDecimal? = null,
        freeProductRelatedToId: EntityId? = null,
        completion: (ReceiptLineEntity?) -> Unit
    )
    {
        // Finds an existing line to merge a product into. A line matches when its quantity has the
        // same sign, its product matches, and, unless the receipt has a global discount, its
        // stored discounts and gross unit price also match. completion is called exactly once,
        // with the first match or with null.
        val receipt = get(receiptId)

        model.receiptLineProvider.find(receiptId).forEach {
            // Reset for each line, because an action found for one line must not change the
            // requirement checked against the next.
            var requiredPercentDiscount : BigDecimal? = (percentDiscount ?: BigDecimal.ZERO)

            var requiredAmountDiscount : BigDecimal? = (amountDiscount ?: BigDecimal.ZERO)
            val productPrice = (product as? ProductCatalogItemEntity)?.price

            // A free product that belongs to an action skips every line, so it never merges and
            // always gets its own line.
            if (freeProductRelatedToId != null && hasAction == true)
                return@forEach

            val action = getActionForLine(it)
            if (action != null)
            {
                // Only an action that is not tied to a payment method, and whose partner equals
                // the receipt's partner, replaces the requested discount. Two null partners count
                // as equal, and a missing receipt compares against null. A fixed-amount action is
                // scaled by the line's quantity; for example, 2 per unit on 3 units requires 6.
                if (action.paymentMethodId == null && action.partnerId == receipt?.partnerId)
                {
                    when(action.actionType)
                    {
                        ActionType.PERCENTAGE_ACTION -> requiredPercentDiscount = action.amount
                        ActionType.FIXED_AMOUNT_ACTION -> requiredAmountDiscount = action.amount?.multiply(it.journalEntryItem?.quantity)
                        else -> {}
                    }
                }
            }

            // Lines with opposite quantity signs never merge, so a negative quantity always stays
            // on its own line.
            if(it.journalEntryItem?.quantity?.signum() != quantity?.signum())
                return@forEach

            // With a receipt-wide discount only the product has to match
            if (receipt != null && receipt.hasGlobalDiscount())
            {
                if (it.journalEntryItem?.productId == product._id)
                {
                    return completion(it)
                }
            }
            else if (
                it.journalEntryItem?.productId == product._id &&
                (it.journalEntryAmountDiscount?.grossAmount ?: BigDecimal.ZERO) .compareTo( (requiredAmountDiscount)?.negate()) == 0 &&
                (it.journalEntryPercentDiscount?.percentage ?: BigDecimal.ZERO).compareTo( (requiredPercentDiscount)?.negate()) == 0 &&
                it.grossUnitPrice == productPrice
            )
            {
                // Stored discount entries are negative. For example, a line with a percent
                // discount of -10 matches a requested 10, because -10 compares equal to the
                // negated requirement.
                return completion(it)
            }
        }
        return completion(null)
    }

    /**
     * Chooses among the currently active actions in range; the matching rule is ActionChecker's
     * own.
     */
    private fun getActionForLine(receiptLine: ReceiptLineEntity) : ActionEntity?
    {
        return ActionChecker(this.model, null).findBestActionForReceiptLine(model.actionProvider.findActiveActionsInRange(), receiptLine)
    }

    private fun getReceiptLineWithItem(
        receiptId: EntityId,
        description: String?,
        rateIncVat: BigDecimal?,
        vat: List<VAT>? = null,
        amountDiscount: BigDecimal? = null,
        percentDiscount: BigDecimal? = null,
        taxExemptReason: String? = null,
        feeName: String? = null,
        fee: BigDecimal? = null,
        productClassifiation: String? = null,
        productCode: String? = null,
        completion: (ReceiptLineEntity?) -> Unit
    )
    {
        // Generic items merge only when description, net rate, gross rate and VATs match.
        // Discounts are compared only when the receipt has no global discount. The first matching
        // line wins.
        val requiredAmountDiscount : BigDecimal = (amountDiscount ?: BigDecimal.ZERO)
        val requiredPercentDiscount : BigDecimal = (percentDiscount ?: BigDecimal.ZERO)
        val receipt = get(receiptId)

        model.receiptLineProvider.find(receiptId).forEach {
            if (receipt != null && receipt.hasGlobalDiscount())
            {
                if (findEqualGenericItemWithReceiptDiscount(it, description, rateIncVat, vat, taxExemptReason))
                {
                    return completion(it)
                }
            }
            else if (findEqualGenericItem(it, description, rateIncVat, vat, requiredAmountDiscount, requiredPercentDiscount, taxExemptReason))
            {
                return completion(it)
            }
        }
        return completion(null)
    }

    /**
     * Every VAT on the line must appear by id in the requested list, otherwise the match fails at
     * once. The matched rates are summed, and the VAT group comes from the last matched VAT that
     * has one, falling back to the default group.
     */
    private fun findEqualGenericItemWithReceiptDiscount(receiptLine : ReceiptLineEntity, description: String?, rateIncVat: BigDecimal?, vats : List<VAT>?, taxExemptReason: String?) : Boolean
    {
        var requiredRate = BigDecimal.ZERO
        var vatGroup = model.vatGroupManager.getDefaultVatGroup()
        receiptLine.journalEntryVats?.forEach {
            val vatToUse: VAT? = vats?.firstOrNull { vat -> it.getVat(model)?.id == vat.id }
            if (vatToUse == null) return false

            requiredRate = requiredRate.add(vatToUse.rate)
            vatToUse.getVatGroup(model)?.also { vatGroup = it }
        }

        // The stored net rate must equal the requested gross converted with the summed rate, the
        // stored base rate must equal the gross, and both VAT lists must have the same length, so
        // extra requested VATs prevent a match.
        if (  receiptLine.journalEntryItem?.description == description &&
            receiptLine.journalEntryItem?.rate == rateIncVat?.let { vatGroup.grossToNet(it, requiredRate) } &&
            receiptLine.journalEntryItem?.baseRate == rateIncVat &&
            receiptLine.journalEntryVats?.size == vats?.size
        )
        {
            return true
        }
        return false
    }

    /**
     * Same VAT matching as the receipt-discount variant, but the net rate is compared with
     * compareTo, so scale is ignored. Lines merge only when neither the line nor the request has
     * an amount discount, and their percent discounts are equal.
     */
    private fun findEqualGenericItem(receiptLine : ReceiptLineEntity, description: String?, rateIncVat: BigDecimal?, vats : List<VAT>?, requiredAmountDiscount : BigDecimal, requiredPercentDiscount : BigDecimal, taxExemptReason: String?) : Boolean
    {
        var requiredRate = BigDecimal.ZERO
        var vatGroup = model.vatGroupManager.getDefaultVatGroup()
        receiptLine.journalEntryVats?.forEach {
            val vatToUse: VAT? = vats?.firstOrNull { vat -> it.getVat(model)?.id == vat.id } ?: return false

            requiredRate = requiredRate.add(vatToUse!!.rate)
            vatToUse.getVatGroup(model)?.also { vatGroup = it }
        }

        // Negated back to positive values, so that they compare directly with the requested
        // discounts. For example, a stored -10 becomes 10.
        val originalAmountDiscount = receiptLine.journalEntryAmountDiscount?.grossAmount?.negate() ?: BigDecimal.ZERO
        val originalPercentDiscount = receiptLine.journalEntryPercentDiscount?.percentage?.negate() ?: BigDecimal.ZERO
        val grossToNet = rateIncVat?.let { vatGroup.grossToNet(it, requiredRate) }

        if (  receiptLine.journalEntryItem?.description == description &&
                receiptLine.journalEntryItem?.rate?.compareTo(grossToNet) == 0 &&
                (receiptLine.journalEntryItem?.baseRate == rateIncVat) &&
                (originalAmountDiscount).compareTo(BigDecimal.ZERO) == 0 &&
                (requiredAmountDiscount).compareTo(BigDecimal.ZERO) == 0 &&
                originalPercentDiscount.compareTo(requiredPercentDiscount) == 0
        )
        {
            return true
        }
        return false
    }

    /**
     * Each of these getters queries its adapter on the calling thread; the tip list is copied out
     * of the returned sequence.
     */
    fun getPayments(receiptId: EntityId): List<PaymentJournalEntryEntity>  = PaymentJournalEntryAdapter().findPaymentsOfReceipt(receiptId)

    fun getTipsByReceiptId(receiptId: EntityId): List<JournalEntryEntity>  = JournalEntryAdapter().findActiveJournalsByReceiptId(receiptId, JournalEntryType.TIP).toList()

    fun getUnreturnedPayments(receiptId: EntityId): List<PaymentJournalEntryEntity>  = PaymentJournalEntryAdapter().findUnreturnedPaymentsOfReceipt(receiptId)

    fun getPaymentRoundings(receiptId: EntityId): List<PaymentRoundingJournalEntryEntity>  = PaymentRoundingJournalEntryAdapter().findPaymentRoundingsOfReceipt(receiptId)


    /**
     * completion is called with null right after withTransaction returns; it does not report the
     * transaction's outcome.
     */
    fun setFiscalized(_id: EntityId, fiscalized: Boolean, completion: ((ECRError?) -> Unit)? = null)
    {
        model.ledgerSyncService.withTransaction {
            SetFiscalizedTransactionCallback(_id, fiscalized)(it)
        }
        completion?.invoke(null)
    }

    fun setFiscalizable(_id: EntityId, fiscalizable: Boolean)
    {
        model.ledgerSyncService.withTransaction {
            SetFiscalizableTransactionCallback(_id, fiscalizable)(it)
        }
    }

    /**
     * Matches only receipts whose fiscalized field is exactly false; receipts without the field
     * are not included.
     */
    fun findUnfiscalizedReceipts(): Sequence<ReceiptEntity> = ReceiptAdapter().find(Document("fiscalized", false))

    /**
     * The key is written as a string template that yields a literal dollar sign before the
     * operator name, giving Mongo's $and, $ne, $or and $exists. The filter keeps RECEIPT-type
     * receipts that are not marked fiscalized, where a missing field also counts. It also requires
     * closed to be true or missing, and fiscalizable to be true or missing.
     */
    fun findUnfiscalizedClosedReceipts(): Sequence<ReceiptEntity> = ReceiptAdapter().find(
        Document(
            "${"$"}and", listOf(
                Document("fiscalized", Document("${"$"}ne", true)),
                Document("receiptType", "RECEIPT"),
                Document("${"$"}or", listOf(
                    Document("closed", true),
                    Document("closed", Document("${"$"}exists", false))
                )),
                Document("${"$"}or", listOf(
                    Document("fiscalizable", true),
                    Document("fiscalizable", Document("${"$"}exists", false))
                ))
            )
        )
    )

    /**
     * Same as findUnfiscalizedClosedReceipts without the fiscalizable condition.
     * getUnfiscalizedReceiptsCount walks this set.
     */
    fun findNonFiscalizedReceipts(): Sequence<ReceiptEntity> = ReceiptAdapter().find(
        Document(
            "${"$"}and", listOf(
                Document("fiscalized", Document("${"$"}ne", true)),
                Document("receiptType", "RECEIPT"),
                Document("${"$"}or", listOf(
                    Document("closed", true),
                    Document("closed", Document("${"$"}exists", false))
                ))
            )
        )
    )


    /**
     * Returns one receipt that is explicitly unfiscalized, not switched off by fiscOff equal to 1,
     * already has a closed number, and is fiscalizable or has no fiscalizable field. The adapter
     * applies its own query timeout.
     */
    fun findOneUnfiscalizedReceipt(): ReceiptEntity? = ReceiptAdapter().findOneWithTimeOut(Document("fiscalized", false)
        .append("fisc_meta.fiscOff", Document("${"$"}ne", 1))
        .append("closedReceiptNumber",Document("${"$"}exists",true))

        .append("${"$"}or", arrayListOf(
            Document("fiscalizable",true),
            Document("fiscalizable",Document("${"$"}exists", false)
        ))
    ))



    /**
     * Closed receipts with a tip that are fiscalizable or have no fiscalizable field, collected
     * into a list.
     */
    fun findReceiptsWithTip(): List<ReceiptEntity> {
        return ReceiptAdapter().find(
            Document("tip", true).append("closed", true).append("\$or", arrayListOf(Document("fiscalizable", true), Document("fiscalizable", Document("\$exists", false))))
        ).toList()
    }

    /**
     * Last closed receipt of this POS and establishment within the current reset period. The
     * filter argument names the field the adapter sorts or filters by, either index or closedAt.
     */
    private fun getLastClosedReceiptByFitler(filter : String) =
        ReceiptAdapter().findOneLastClosed(
            model.configService.config.establishment.posMark,
            model.configService.config.establishment.establishmentMark,
            receiptNumberBuilder.getLastResetDate(),
            receiptNumberBuilder.getNextResetDate(),
            filter)

    /**
     * Lookup order: a reset request returns 0. With no closed receipt in the period, it returns
     * one less than the manual start, but only if no receipt exists at all, and 0 otherwise. When
     * the last receipt has an index equal to the configured start index, it returns one less than
     * the manual start. When it has no index, a start date later than its close time does the
     * same. In all other cases the stored closed sequence number is returned, or 0.
     */
    @Synchronized
    @VisibleForTesting
    /**
     * Get the last closed receipt sequence number in reset period. 0 if it
     * doesn't exist.
     */
    internal fun getLastClosedReceiptSequenceNumberInResetPeriod(resetReceiptCounter: Boolean): Int {
        Log.d("ReceiptProvider", "getLastClosedReceiptSequenceNumberInResetPeriod ")
        // Receipts with an index are preferred. Only when the last one has none is the lookup
        // repeated by closedAt.
        var lastReceipt = getLastClosedReceiptByFitler("index")
        if ( lastReceipt?.index == null) {
            lastReceipt = getLastClosedReceiptByFitler("closedAt")
        }

        val manualReceiptNumberInitial = model.configService.config.receipts.manualReceiptNumberStart
        val manualReceiptNumberStartDate = model.configService.config.receipts.manualReceiptNumberStartDate
        val manualReceiptStartIndex = model.configService.config.receipts.manualReceiptStartIndex

        return if ( resetReceiptCounter ) {
            0
        } else if (lastReceipt == null) {
            val anyReceipt = ReceiptAdapter().findLastReceiptBySequenceNumber()
            if (anyReceipt == null && manualReceiptNumberInitial != null) {
                manualReceiptNumberInitial - 1
            } else {
                0
            }
        } else if (lastReceipt.index != null) {
            // first try sequence numbers
            val lastReceiptIndex = lastReceipt.index!!.toInt()

            if (manualReceiptStartIndex != null) {
                // For example, with a manual start of 100 and a start index of 7, a last receipt
                // with index 7 gives 99. Any other index gives its stored closed sequence number.
                val index = if (manualReceiptStartIndex.toInt() == lastReceiptIndex) {
                    if (manualReceiptNumberInitial != null) manualReceiptNumberInitial - 1 else null
                } else {
                    lastReceipt.closedSequenceNumber?.toInt() ?: 0
                }
                if (index != null) return index
            }
            lastReceipt.closedSequenceNumber ?: 0
        } else {
            // backup location with dates
            lastReceipt.closedAt?.let {
                // The start date is compared with the close time in epoch milliseconds. For
                // example, a start date after the last receipt's close with a manual start of 100
                // gives 99.
                if (manualReceiptNumberStartDate != null) {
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

    /**
     * Training counterpart of the closed-sequence lookup: 0 on reset, otherwise the most recent
     * training receipt closed in the period, or 0 when there is none.
     */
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

        // Proforma receipts always have their own sequence. Training receipts are left out only
        // while training sequence numbers are in use.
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

        // The newest matching receipt by creation time decides the number, whatever its type
        // otherwise is.
        val mostRecent = ReceiptAdapter().findOne(
            documentFilter, Document("createdAt", -1)
        )
        Log.d("ReceiptProvider", "Last receipt number ${mostRecent?.openReceiptNumber}")
        // No receipt at all gives 0 straight away, without consulting the shared preferences.
        if (mostRecent == null) {
            return 0
        } else if (mostRecent.openReceiptSequenceNumber != null) {
            return mostRecent.openReceiptSequenceNumber!!
        } else if (mostRecent.openReceiptNumber != null) {
            // Older receipts without a stored sequence number are parsed from their open number.
            // For example, 42 gives 42; text that does not parse is logged and falls through to
            // the preferences.
            try {
                return Integer.parseInt(mostRecent.openReceiptNumber!!)
            } catch (e: NumberFormatException) {
                Log.e("ReceiptProvider", "Open receipt number format exception ${e.message}")
            }
        }

        // Last fallback: the stored next value minus one. The stored key matches the
        // PREFS_OPEN_RECEIPT_SEQUENCE constant, and a missing value gives 0.
        val prefs = model.getSharedPreferences(model.applicationContext.packageName, Context.MODE_PRIVATE)
        val next = prefs.getInt("PREFS_OPEN_RECEIPT_SEQUENCE", 1)

        return next - 1
    }

    /**
     * Continues from the newest proforma created since the last reset, or from all proformas when
     * there is no reset date. It returns 1 when none is found or the newest has no sequence
     * number. For example, a newest proforma numbered 4 gives 5.
     */
    private fun nextProformaNumber(): Int {
        val lastReset = receiptNumberBuilder.getLastResetDate()
        val documentFilter = Document("receiptType", "PROFORMA")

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
     * Same rule as nextProformaNumber, applied to TRAINING receipts.
     */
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
    fun setFiscMeta(_id: EntityId, newFiscMeta: Map<String, Any>?, completion: ((ECRError?) -> Unit)? = null) {
        // A null map returns immediately, and completion is not called in that case.
        if (newFiscMeta == null) {
            return
        }
        model.ledgerSyncService.withTransaction(SetFiscMetaTransactionCallback(_id, this, newFiscMeta, completion))
    }

    /**
     * Sets Softpos metadata to receipt.
     * @param _id A [ReceiptEntity] Entity identity.
     * @param softpos_meta Softpos metadata sent back from Softpos services
     * @param completion Completion may be called if operation succeeds or fails.
     */
    fun setSoftPosMeta(_id: EntityId, softpos_meta: Map<String, Any>?, completion: ((SoftPosError?) -> Unit)? = null) {
        // Same early return as setFiscMeta; completion is not called for null metadata.
        if (softpos_meta == null) {
            return
        }
        model.ledgerSyncService.withTransaction(SetSoftPosMetaAction(_id, softpos_meta, completion))
    }

    /**
     * Sets Receipt Type on the receipt.
     * @param id A [ReceiptEntity] Entity identity.
     * @param receiptType ReceiptType on the receipt
     * @param completion Completion may be called if operation succeeds or fails.
     */
    fun setReceiptType(id: EntityId, receiptType: ReceiptEntity.Companion.ReceiptType?, completion: ((ECRError?) -> Unit)? = null
    ) {
        // A null receiptType is passed to the action as is.
        model.ledgerSyncService.withTransaction(SetReceiptTypeAction(id, receiptType, completion))
    }


    /**
     * Sets the Date of Payment for the receipt.
     * @param id A [ReceiptEntity] Entity identity.
     * @param dateOfPayment Date of payment
     * @param completion Completion may be called if operation succeeds or fails.
     */
    fun setDateOfPayment(
        id: EntityId, dateOfPayment: Date?, completion: ((ECRError?) -> Unit)? = null
    ) {
        // A null date is passed on as is.
        model.ledgerSyncService.withTransaction(
            SetDateOfPaymentTransactionCallback(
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
        // Runs on model.handler. The checks run in order, permission, then open shift, then a
        // non-empty list, and the first that fails posts its error to the caller's looper. When
        // all pass, ReturnGoodsOrderTransaction receives the looper and the completion.
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        model.handler.post {
            when {
                !model.userService.currentUserHasPermission(AppPermission.RETURN_GOODS) -> Handler(looper).post {
                    completion.invoke(null, Error(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))
                }
                !model.cashRegisterService.isCurrentShiftOpen -> Handler(looper).post {
                    completion.invoke(null, Error(model.baseContext.resources.getString(R.string.error_cannot_do_because_shift_is_closed)))
                }
                currentList.isEmpty() -> Handler(looper).post {
                    completion.invoke(null, Error(model.baseContext.resources.getString(R.string.error_return_of_goods_has_failed)))
                }
                else -> model.ledgerSyncService.withTransaction(ReturnGoodsOrderTransaction(this, currentList, looper, completion))
            }
        }
    }

    /**
     * Asynchronously gets the list of receipts with returned goods for the given receiptId.
     */
    fun getReceiptsWithReturnedGoods(id: EntityId, completion: (List<ReceiptEntity>) -> Unit) {
        // Matches returns whose cancelled field is null or missing, which is Mongo's meaning of a
        // null match, and whose discarded field is false. Results are posted to the caller's
        // looper.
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
        // Same filter as getReceiptsWithReturnedGoods, queried on the calling thread, stopping at
        // the first match.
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
        // All the work runs on model.handler; the captured looper is passed down so that
        // sendReceiptViaEmail can report back.
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        model.handler.post {
            sendReceiptViaEmail(looper, email, receiptId, completion, isCopy, headerText, footerText, mainReceipt, footerReceipt, logo, qrCodeLink)
        }
    }

    fun initialize() {

    }

    private fun sendReceiptViaEmail(looper: Looper,
                                    recipientEmail: String,
                                    receiptId: EntityId,
                                    completion: (Error?) -> Unit,
                                    isCopy: Boolean,
                                    headerText: String,
                                    footerText: String,
                                    mainReceipt: String?,
                                    footerReceipt: String?,
                                    logo: String?,
                                    qrCodeLink: String?) {
        // The caller's looper is captured by publishReceiptViaEmail before the work moves to model.handler, so every
        // completion callback runs on the calling thread. Threads without a looper fall back to
        // the main looper.
        run {
            // Each failure posts its own error and leaves the run block through return@run, so no
            // transaction is started.
            val ecrPublisherPubkey = model.configService.config.general.ecrPublisherPubkey
            if(ecrPublisherPubkey == null){
                Handler(looper).post {
                    completion(Error(model.applicationContext.getString(R.string.error_publish_receipt_email_missing_pubkey)))
                }
                return@run
            }
            // The configured key is Base64 text, decoded without line wrapping; decoding errors
            // end the call with the invalid key message.
            val publicBytes = try {
                Base64.decode(ecrPublisherPubkey.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            } catch (e: Exception) {
                Log.e("ReceiptProvider", "Can't decode ECR Publisher's public key: $e")
                Handler(looper).post {
                    completion(Error(model.applicationContext.getString(R.string.error_publish_receipt_email_invalid_pubkey)))
                }
                return@run
            }
            // The recipient's address is only handed on in encrypted form
            val encryptedEmail = try {
                // The key bytes are read as an X.509-encoded RSA public key. The encrypted address
                // is Base64-encoded without wrapping into a string. Any exception here reports the
                // same invalid key error.
                val keySpec = X509EncodedKeySpec(publicBytes)
                val keyFactory  = KeyFactory.getInstance("RSA")
                val rsaPublicKey = keyFactory.generatePublic(keySpec)
                val encryptedEmailBytes = Base64.encode(MasterKey.encrypt(recipientEmail.toByteArray(Charsets.UTF_8), rsaPublicKey), Base64.NO_WRAP)
                String(encryptedEmailBytes, Charsets.UTF_8);
            } catch (e: Exception) {
                Log.e("ReceiptProvider", "Can't encrypt email using ECR Publisher's public key: $e")
                Handler(looper).post {
                    completion(Error(model.applicationContext.getString(R.string.error_publish_receipt_email_invalid_pubkey)))
                }
                return@run
            }

            val sourceReceipt = this.get(receiptId)
            // The company name comes from the receipt's fiscalization metadata, then from the
            // configured company name, and finally falls back to a dash. A missing receipt does
            // not stop publishing; sourceReceipt is passed on as null.
            val companyName : Any = sourceReceipt?.fisc_meta?.get("companyName") ?: model.configService.config.company.name ?: "-"
            val adapter = ReceiptAdapter()

            model.ledgerSyncService.withTransaction(
                PublishReceiptEmailTransactionAction(
                    isCopy,
                    headerText,
                    footerText,
                    mainReceipt,
                    footerReceipt,
                    logo,
                    qrCodeLink,
                    sourceReceipt,
                    companyName,
                    adapter,
                    receiptId,
                    encryptedEmail))
            // Success is reported once withTransaction has returned, independent of the
            // transaction's own result.
            Handler(looper).post {
                completion(null)
            }
        }
    }

    /**
     * Creates the split-bill receipt in the given transaction and copies the selected lines onto
     * it once the transaction completes; completion receives the new receipt.
     */
    private fun createReceiptFromSelectedItemsDispatch(transaction: MongoDBTransaction,
                                                       selectedGoods: List<ReceiptLineEntity>,
                                                       percentDiscount: BigDecimal?,
                                                       completion: (ReceiptEntity?, Error?) -> Unit) {
        // Captures the looper of the thread that runs it, hands it to SplitBillTransactionAction,
        // and reloads the new receipt by id before calling completion.
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        SplitBillTransactionAction(this, percentDiscount, selectedGoods, looper) { receiptId, error ->
            completion(receiptId?.let { get(it) }, error)
        }(transaction)
    }

    fun createSplitBillOrderWithItems(selectedGoods: List<ReceiptLineEntity>,
                                      percentDiscount: BigDecimal?,
                                      completion: (receiptId: EntityId?, Error?) -> Unit) {
        // Runs on model.handler. It refuses when the shift is closed or nothing is selected, and
        // reports the new receipt's id or the error on the caller's looper.
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        model.handler.post {
            if (model.cashRegisterService.isCurrentShiftOpen) {
                if (selectedGoods.isNotEmpty()) {
                    model.ledgerSyncService.withTransaction { transaction ->
                        createReceiptFromSelectedItemsDispatch(transaction, selectedGoods, percentDiscount) { receipt, error ->
                            if(error == null){
                                 Handler(looper).post {
                                     completion((receipt?._id) ,null)
                                 }
                            }else{
                                Handler(looper).post {
                                    completion(null,error)
                                }
                            }
                        }
                    }
                }
                else{
                    Handler(looper).post {
                        completion(null,
                                Error(model.baseContext.resources.getString(R.string.error_split_bill_has_failed)))
                    }
                }
            } else {
                Handler(looper).post {
                    completion(null,
                            Error(model.baseContext.resources.getString(R.string.error_cannot_do_because_shift_is_closed)))
                }
            }
        }
    }


    fun addForeignCurrencyCashTransactions(receiptId: EntityId, acceptedCash: BigDecimal, amountInForeignCurrency: BigDecimal, foreignCurrencyCode:String, returnAmountInBaseCurrency: BigDecimal, completion: (ECRError?) -> Unit) {
        // Moves cash between the base-currency cash account and a cash account for the foreign
        // currency. Completion runs synchronously on the calling thread.
        val baseCurrencyCode = model.configService.config.currency.baseCurrencyCode
        if (!baseCurrencyCode.isNullOrBlank()) {
            val cashPaymentType = CashPaymentType(model)
            val accountFromCashPayment = PaymentJournalEntryEntity.getAccountFromPaymentTypeId(cashPaymentType.id)
            // The foreign-currency account is the cash account followed by a colon and the
            // currency code. For example, cash and EUR would give cash:EUR.
            val accountWithFCCode  = "$accountFromCashPayment:$foreignCurrencyCode"
            // The accepted cash and the amount given back are added and booked negatively. For
            // example, 20 accepted and 5 returned withdraw -25.
            val cashAmount = acceptedCash + returnAmountInBaseCurrency;
            val negAmount = - (cashAmount);
            val looper = Looper.myLooper() ?: Looper.getMainLooper()
            model.ledgerSyncService.withTransaction { transaction ->
                // take the accepted cash off the cash account in base currency
                WithdrawCashInBaseCurrencyAction(receiptId, accountFromCashPayment, baseCurrencyCode, negAmount)(transaction)
            }
            // Holds the base-currency value of amountInForeignCurrency. If the conversion fails,
            // the withdrawal above has already run in its own transaction, and only the error is
            // reported.
            val acceptedCashInForeignCurrency = model.currenciesManager.calculateAmountInBaseCurrency(amountInForeignCurrency, foreignCurrencyCode)
            if(acceptedCashInForeignCurrency == null){
                Log.e("ReportProvider", "Accepted cash in foreign currency was null")
                completion(CurrencyError(model.baseContext.resources.getString(R.string.error_foreign_currency_amount_unavailable)))
            }
            else{
                // Books both the base value and the foreign amount on the foreign-currency
                // account.
                model.ledgerSyncService.withTransaction { transaction ->
                    // book the cash on the foreign currency account
                    BookCashOnForeignCurrencyAccountAction(receiptId, accountWithFCCode,
                        baseCurrencyCode, acceptedCashInForeignCurrency, foreignCurrencyCode, amountInForeignCurrency)(transaction)
                }
                completion(null)
            }
        }
        else{
            Log.e("ReportProvider", "base currency code was not available")
            completion(CurrencyError(model.baseContext.resources.getString(R.string.error_base_currency_code_unavailable)))
        }
    }

    /**
     * Builds a filter document only; nothing is queried here.
     */
    fun getProformaInvoicesTimeRangeFilter(startDate: Date, endDate: Date, showClosedReceiptsOnly: Boolean): Document {
        val adapter = ReceiptAdapter()
        return adapter.appendCreationTimeConstraints(adapter.getProformaInvoicesFilter(showClosedReceiptsOnly),
            startDate, endDate)
    }

    /**
     * A null or empty partner name leaves the filter without a partner constraint.
     */
    fun getProformaInvoicesPartnersFilter(partnerName: String?, showClosedReceiptsOnly: Boolean): Document {
        val adapter = ReceiptAdapter()
        val pipeline = adapter.getProformaInvoicesFilter(showClosedReceiptsOnly);
        // Add constraint on partner name
        return if (partnerName != null && partnerName.isNotEmpty()) {
            adapter.appendClientConstraint(pipeline, partnerName)
        } else {
            pipeline
        }
    }

    /**
     * Creates an ORDER receipt in one transaction, taking the next open sequence number and
     * copying the proforma's description, totals and partner data, linked back through proformaId.
     * Each proforma line is then copied into a new line. completion fires when the last line's
     * update callback has run, so a proforma with no lines or no id never calls it.
     */
    fun createOrderFromProforma(proformaInvoice: ReceiptEntity, completion: (EntityId) -> Unit) {
        model.ledgerSyncService.withTransaction { transaction ->
            val receiptSn = nextOpenReceiptSequenceNumber()
            val receipt = ReceiptEntity()
            val receiptId = EntityId()
            receipt._id = receiptId
            receipt.receiptType = ReceiptEntity.Companion.ReceiptType.ORDER
            receipt.openReceiptNumber = receiptSn.toString()
            receipt.openReceiptSequenceNumber = receiptSn
            receipt.description = proformaInvoice.description
            receipt.closed = false
            receipt.discarded = false
            receipt.price = proformaInvoice.price
            receipt.discounts = proformaInvoice.discounts
            receipt.vat = proformaInvoice.vat
            receipt.createdAt = Date()
            receipt.baseCurrency = model.configService.config.currency.baseCurrencyCode
            receipt.proformaId = proformaInvoice._id
            receipt.hasPartner = proformaInvoice.hasPartner
            receipt.partnerAddrress = proformaInvoice.partnerAddrress
            receipt.partnerCity = proformaInvoice.partnerCity
            receipt.partnerCompanyId = proformaInvoice.partnerCompanyId
            receipt.partnerId = proformaInvoice.partnerId
            receipt.partnerName = proformaInvoice.partnerName
            receipt.partnerVatId = proformaInvoice.partnerVatId
            receipt.partnerZipCode = proformaInvoice.partnerZipCode
            receipt.name = model.userService.currentUser?.name
            ReceiptAdapter().withUpsertor(transaction, receiptId) { upsertor ->
                ReceiptProviderCreateOrderFromProforma(receipt, proformaInvoice)(upsertor)
            }
            if (proformaInvoice._id != null) {
                val proformaLines = model.receiptLineProvider.find(proformaInvoice._id!!)
                // counts down the lines still being copied
                var pendingLines = proformaLines.size;
                proformaLines.forEach { proformaLine: ReceiptLineEntity ->
                    val receiptLine = ReceiptLineEntity(receiptId = receiptId)
                    receiptLine._id = EntityId()
                    // The stored discount entries are negative, so the amount discount is negated
                    // back to a positive gross amount; the percentage is passed on exactly as
                    // stored.
                    model.receiptLineProvider.updateLine(receiptLine,
                        description = proformaLine.description,
                        quantity = proformaLine.quantity,
                        grossUnitPrice = proformaLine.grossUnitPrice,
                        newVats = model.receiptLineProvider.getReceiptLineVats(proformaLine),
                        grossAmountDiscount = proformaLine.journalEntryAmountDiscount?.grossAmount?.let { -it },
                        percentDiscount = proformaLine.journalEntryPercentDiscount?.let { it.percentage },
                        productId = proformaLine.journalEntryItem?.let { it.productId },
                        weightProductDecimalCount = proformaLine.weightProductDecimalCount,
                        ingredients = proformaLine.journalEntryItem?.ingredients,
                        completion = {
                            pendingLines--
                            if (pendingLines == 0) {
                                completion(receiptId)
                            }
                        })
                }
            }
        }
    }

    fun setPaymentResponseData(receipt: ReceiptEntity, paymentResponse: PaymentResponseData?, completion: (EntityId) -> Unit) {
        // The passed receipt object is changed in memory as well as in storage. The upsertor
        // callback also receives a flag that is true when the response is null.
        model.ledgerSyncService.withTransaction { transaction ->
            receipt.paymentResponseData = paymentResponse
            val receiptId = receipt._id
            if (receiptId != null) {
                ReceiptAdapter().withUpsertor(transaction, receiptId) { upsertor ->
                    SetPaymentResponseUpsertorCallback(paymentResponse, paymentResponse == null)(upsertor)
                }
                // Called inside the transaction block on the current thread; a receipt without an
                // id never calls completion.
                completion(receiptId)
            }
        }
    }


    /**
     * Saves a journal entry in the given transaction under its own id; an entry without an id is
     * not written.
     */
    private fun MongoDBTransaction.insert(entity: JournalEntryEntity) {
        // The entry and its execute call happen inside the caller's transaction, keyed by the
        // entry's id.
        entity._id?.let { id ->
            JournalEntryAdapter().withUpsertor(this, id) { upsertor ->
                JournalEntryAdapter().save(upsertor, entity)
                upsertor.execute()
            }
        }
    }

    /**
     * Pairs a result with an optional error, so that addPaymentSynchronouslyWithResponse can
     * return a callback's outcome as a value.
     */
    data class Response<T>(val result: T, val error: Error?)

}
