/*
 * Runs two self-rescheduling polling loops on the fiscalization thread's handler. One picks
 * unfiscalized receipts and the other picks unfiscalized tip journal entries. Each item goes to
 * the fiscalizer, and the result is written back to the receipt provider or, for tips, through a
 * ledger transaction. Receipt fiscalization goes through fiscalize, which uses the payment method
 * types, partner, client and company type, VAT status and a year-or-config switch to choose the
 * regular path, the MER invoice path, or marking the receipt as not fiscalizable. Main-thread
 * calls are moved onto the fiscalization thread, and their completions are posted back to the main
 * looper. The certificate and its encrypted password are kept in the fiscalization config as
 * base64 text.
 */
package com.torratix.ecrmodel.fiscalization

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.Service
import com.torratix.ecrmodel.config.entities.InformationProviderType
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.TipJournalEntryEntity
import com.torratix.ecrmodel.entity.partners.ClientType
import com.torratix.ecrmodel.entity.partners.CompanyType
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.utils.MasterKey
import org.bson.Document
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date

/**
 * Both runners and the public entry points share the handler, the fiscalizer reference and the
 * backoff counter time. initialize must run before start.
 */
class FiscalizationService : Service {

    companion object {
        const val TAG = "FiscalizationService"
        /**
         * The tip runner skips any tip whose stored attempt count is above this limit. Tips of a
         * receipt that is not fiscalizable get their count set to exactly this value.
         */
        const val MAX_TIP_ATTEMPT = 10
        /**
         * Returned by findPaymentMethodType when a receipt's payment types differ. It differs from
         * BANK_TRANSFER, so such receipts take the regular fiscalization path.
         */
        const val MULTIPLE_PAYMENT_METHODS = "multiplePaymentMethods"
        /**
         * Compared case-sensitively with the single payment type of a receipt to detect
         * bank-transfer receipts.
         */
        const val BANK_TRANSFER: String = "Bank transfer"
        /**
         * Calendar year from which shouldShowFiscalization2Flag returns true whatever the config
         * flag says. The year comes from the device clock.
         */
        const val FISCALIZATION_2_YEAR = 2026
    }

    /**
     * While this is null, fiscalize and fiscalizeTip answer with a ConnectionWarning, and the
     * runners back off using time.
     */
    var fiscalizer: Fiscalizer? = null
    /**
     * Bound by initialize to the fiscalization thread's looper. Runners and main-thread requests
     * are all posted here, so they run one at a time on that thread.
     */
    lateinit var handler: Handler
    /**
     * Set by start and cleared by stop. Each runner checks it first, so a run that was already
     * queued, or that a late completion posts, ends without rescheduling.
     */
    private var _isStarted: Boolean = false
    val isStarted: Boolean
        get() {
            return (_isStarted)
        }
    /**
     * Idle interval of 10 000 ms for the receipt loop. It is used when nothing is found, when a
     * receipt must wait, or after a failure.
     */
    var syncDelayMillis: Long = 10000
    var syncDelayMillisTips: Long = 10000
    /**
     * Backoff cap of 201 000 ms; time stops doubling once it is no longer below this.
     */
    var maxDelayMills: Long = 1000 * 201
    /**
     * Backoff step used while no fiscalizer is set, doubled after each wait. Starting at 100 for
     * one runner, the waits are 100, 200, 400 … 102 400 ms, after which time is 204 800. Because
     * both runners double the same counter, each runner gets fewer waits.
     */
    var time: Long = 100

    constructor(model: Model) : super(model) {}

    /**
     * Must precede start. handler is lateinit, so posting to it earlier throws
     * UninitializedPropertyAccessException.
     */
    fun initialize() {
        handler = Handler(model.fiscThread.looper)
    }

    fun start() {
        // A second start does not post the runners again, which would otherwise double the
        // polling.
        if (_isStarted) {
            return
        }
        _isStarted = true
        handler.post(syncRunner)
        handler.post(syncTipRunner)
    }

    /**
     * Removes only pending posts. A later completion may post a runner again, but that run returns
     * at once because the flag is now false.
     */
    fun stop() {
        _isStarted = false
        handler.removeCallbacks(syncRunner)
        handler.removeCallbacks(syncTipRunner)
    }

    /**
     * Handles at most one receipt per run. After a success it reposts itself in 100 ms so a
     * backlog drains quickly; in the other branches it waits syncDelayMillis.
     */
    private val syncRunner = object : Runnable {
        override fun run() {
            if (!_isStarted) {
                return
            }

            val r = model.receiptProvider.findOneUnfiscalizedReceipt()
            if (r == null) {
                handler.postDelayed(this, syncDelayMillis)
                return
            }

            // A stored error containing this text keeps the receipt waiting. The check repeats
            // every syncDelayMillis, so fiscalization resumes once no such error is stored for the
            // receipt.
            if (r._id != null) {
                for (e in model.fiscalizationErrorProvider.getFiscalizationErrorsOfReceipt(r._id!!)) {
                    if (e.content?.contains("Payments not matching receipt total") == true) {
                        handler.postDelayed(this, syncDelayMillis)
                        return
                    }
                }
            }

            // Once time reaches the cap, this falls through. fiscalize then reports a
            // ConnectionWarning, which the else branch below turns into an ordinary
            // syncDelayMillis wait.
            if (fiscalizer == null && time < maxDelayMills) {
                handler.postDelayed(this, time)
                time *= 2
                return
            }

            // Only an explicit false skips the receipt; a null fiscalizable goes on to fiscalize.
            if (r.fiscalizable == false) {
                handler.postDelayed(this, syncDelayMillis)
                return
            }

            // A missing closing number becomes an empty string, and a missing close date becomes
            // the current time.
            fiscalize(r, r.closedReceiptNumber ?: "", r.closedAt ?: Date()) { fiscMeta, err ->
                when {
                    // Both cases store the returned metadata. A test-mode warning records the
                    // receipt as not fiscalized, and any other success records it as fiscalized.
                    err == null || err is FiscalizationTestModeWarning -> {
                        if (r._id != null) {
                            model.receiptProvider.setFiscMeta(r._id!!, fiscMeta)
                            model.receiptProvider.setFiscalized(r._id!!, when (err) {
                                is FiscalizationTestModeWarning -> {
                                    false
                                }
                                else -> {
                                    true
                                }
                            })
                        }
                        handler.postDelayed(this, 100)
                    }
                    err is FiscalizationTurnedOffWarning || err is CardFiscalizationTurnedOffWarning -> {
                        // The turned-off answers from fiscalize carry a Document with fiscOff 1.
                        // If the receipt already has that value, nothing is written; otherwise the
                        // metadata is saved once and the receipt is marked not fiscalized.
                        if (r.fisc_meta?.get("fiscOff") == 1) {
                            handler.postDelayed(this, syncDelayMillis)
                            return@fiscalize
                        }

                        if (r._id != null) {
                            model.receiptProvider.setFiscMeta(r._id!!, fiscMeta)
                            model.receiptProvider.setFiscalized(r._id!!, false)
                        }
                        handler.postDelayed(this, syncDelayMillis)
                        return@fiscalize
                    }
                    else -> {
                        // Other results, such as a ConnectionWarning, a FiscalizationError or a
                        // plain Error, write nothing and retry after syncDelayMillis.
                        handler.postDelayed(this, syncDelayMillis)
                    }
                }
            }
        }
    }

    /**
     * Takes one unfiscalized tip entry and resolves its receipt and tip payment method. It then
     * calls the fiscalizer directly on this thread rather than through the fiscalizeTip wrapper.
     * The attempt counter is updated inside a ledger transaction through an upsertor.
     */
    private val syncTipRunner = object : Runnable {
        override fun run() {
            if (!_isStarted) {
                return
            }

            // An entry that is not a TipJournalEntryEntity is treated as no entry, because the
            // safe cast yields null.
            val j =
                JournalEntryAdapter().findOneUnfiscalizedTip() as? TipJournalEntryEntity
            if (j == null) {
                handler.postDelayed(this, syncDelayMillisTips)
                return
            }

            Log.d(TAG, "JOURNAL TO FISCALIZE " + j._id)

            val r: ReceiptEntity? =
                if (j.receiptId != null) model.receiptProvider.get(j.receiptId!!) else null
            if (r == null) {
                handler.postDelayed(this, syncDelayMillisTips)
                return
            }

            // Uses the same shared backoff counter as the receipt loop.
            if (fiscalizer == null && time < maxDelayMills) {
                handler.postDelayed(this, time)
                time *= 2
                return
            }

            if (r.fiscalizable == false) {
                // The next run is posted before the transaction, but it cannot start until this
                // run ends, since both use this handler's thread.
                handler.postDelayed(this, syncDelayMillisTips)
                model.ledgerSyncService.withTransaction { t ->
                    if (j._id != null) {
                        JournalEntryAdapter().withUpsertor(t, j._id!!) { upsertor ->
                            JournalEntryAdapter().setFiscalizationAttempt(upsertor, MAX_TIP_ATTEMPT)
                            upsertor.execute()
                        }
                    }
                }
                return
            }

            val method: PaymentMethod? = if (j.tipPaymentMethodId != null) model.configService
                .config.paymentMethods?.getPaymentMethod(j.tipPaymentMethodId!!)
            else null
            if (method == null) {
                handler.postDelayed(this, syncDelayMillisTips)
                return
            }

            // Only counts above the limit stop attempts. With MAX_TIP_ATTEMPT at 10, a count of 10
            // still proceeds, while 11 is skipped.
            if (j.fiscalizationAttempt != null && j.fiscalizationAttempt!! > MAX_TIP_ATTEMPT) {
                handler.postDelayed(this, syncDelayMillisTips)
                return
            }

            val amount = j.tipAmount
            if (amount == null) {
                handler.postDelayed(this, syncDelayMillisTips)
                return
            }

            // Reached after backoff has ended while the fiscalizer is still null; the tip simply
            // waits the tip interval.
            if (fiscalizer == null) {
                handler.postDelayed(this, syncDelayMillisTips)
                return
            }

            // The callback uses only err; the returned metadata and XML are not stored.
            fiscalizer?.fiscalizeTip(
                r, r.closedReceiptNumber,
                r.closedAt, getCertificate(), amount,
                method
            ) { fiscMeta, err, xML ->
                when {
                    // Records the tip as fiscalized, or as not fiscalized on a test-mode warning.
                    // The attempt count is written as the stored value, or 2 when none is stored.
                    err == null || err is FiscalizationTestModeWarning -> {
                        model.ledgerSyncService.withTransaction { t ->
                            if (j._id != null) {
                                JournalEntryAdapter().withUpsertor(t, j._id!!) { upsertor ->
                                    JournalEntryAdapter().setTipFiscalized(upsertor, when (err) {
                                        is FiscalizationTestModeWarning -> false
                                        else -> true
                                    })
                                    JournalEntryAdapter().setFiscalizationAttempt(
                                        upsertor,
                                        j.fiscalizationAttempt ?: 2
                                    )
                                    upsertor.execute()
                                }
                            }
                        }
                        handler.postDelayed(this, 100)
                    }
                    (err is FiscalizationTurnedOffWarning || err is CardFiscalizationTurnedOffWarning) &&
                        r.fisc_meta?.get("fiscOff") != 1 -> {
                        // Taken only when the receipt's fisc_meta lacks fiscOff 1; otherwise a
                        // turned-off result falls to the else branch. The count goes up by one,
                        // but with no stored count plus(1) yields null, so null is written.
                        model.ledgerSyncService.withTransaction { t ->
                            if (j._id != null) {
                                JournalEntryAdapter().withUpsertor(t, j._id!!) { upsertor ->
                                    JournalEntryAdapter().setTipFiscalized(upsertor, false)
                                    JournalEntryAdapter().setFiscalizationAttempt(
                                        upsertor,
                                        j.fiscalizationAttempt?.plus(1)
                                    )
                                    upsertor.execute()
                                }
                            }
                        }
                        handler.postDelayed(this, syncDelayMillisTips)
                        return@fiscalizeTip
                    }
                    else -> {
                        // A FiscalizationError raises the count, starting from 0 when it is
                        // absent: null becomes 1, and 10 becomes 11, after which the limit check
                        // skips the entry. Other errors leave the count unchanged.
                        if (err is FiscalizationError) {
                            model.ledgerSyncService.withTransaction { t ->
                                if (j._id != null) {
                                    JournalEntryAdapter().withUpsertor(t, j._id!!) { upsertor ->
                                        JournalEntryAdapter().setTipFiscalized(upsertor, false)
                                        JournalEntryAdapter().setFiscalizationAttempt(
                                            upsertor,
                                            (j.fiscalizationAttempt ?: 0) + 1
                                        )
                                        upsertor.execute()
                                    }
                                }
                            }
                            handler.postDelayed(this, syncDelayMillisTips)
                            return@fiscalizeTip
                        }
                        handler.postDelayed(this, syncDelayMillisTips)
                    }
                }
            }
        }
    }

    /**
     * Fiscalize a given receipt. When called from the main thread the work runs on the fiscalization
     * thread and completion is posted back to the caller's looper.
     */
    fun fiscalize(
        receipt: ReceiptEntity, receiptNumber: String,
        closeDate: Date, completion: ((Document?, Error?) -> Unit)? = null
    ) {
        // This check runs before any thread hop, so completion is called at once on the caller's
        // thread and nothing is marked.
        if (fiscalizer == null) {
            completion?.invoke(null, ConnectionWarning(model.applicationContext.getString(R.string.warning_fiscalization_postponed)))
            return
        }

        // Read on the calling thread and captured by both the main-thread branch and the direct
        // branch.
        val vatPayer = model.configService.config.company?.isVatPayer == true
        val isDomesticBusiness = receipt.clientType == ClientType.BUSINESS && receipt.companyType == CompanyType.DOMESTIC
        val isForeignBusiness = receipt.clientType == ClientType.BUSINESS && receipt.companyType == CompanyType.FOREIGN

        // The same decision tree runs on the handler's thread, and each answer is posted back
        // through Handler(callbackLooper), which here is the main looper. The code after this
        // block runs the tree directly, calling completion from the fiscalizer callback without a
        // hop.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            val currentLooper = Looper.myLooper()
            val callbackLooper = (if (currentLooper != null) currentLooper else Looper.getMainLooper())
            handler.post {
                try {
                    // Throws when the receipt has no id, has no payments, or has a payment whose
                    // method or type is missing. The catch below reports any of these as a
                    // certificate error.
                    val paymentMethodType = findPaymentMethodType(receipt)
                    // Partner receipts paid by bank transfer follow the fiscalization 2 rules only
                    // when the year-or-config switch is on.
                    if (receipt.hasPartner == true && paymentMethodType == BANK_TRANSFER && shouldShowFiscalization2Flag()) {
                        // VAT payer with a domestic business client: only the MER provider handles
                        // this. With any other provider the receipt is marked not fiscalizable and
                        // answered with a plain Error, which the receipt loop treats as a
                        // retryable failure.
                        if (requiresFiscalization2(receipt, vatPayer)) {
                            when (model.configService.config?.fiscalization?.fiscalisationProvider) {
                                InformationProviderType.MER -> {
                                    fiscalizer?.fiscalizeMerInvoice(receipt, receiptNumber, closeDate) { fiscMeta, err ->
                                        Handler(callbackLooper).post { completion?.invoke(fiscMeta, err) }
                                    }
                                }
                                else -> {
                                    Handler(callbackLooper).post {
                                        // In this branch the mark is made on the callback looper
                                        // inside the posted block. In the non-VAT branch below, it
                                        // is made on the handler thread before posting.
                                        receipt._id?.let { model.receiptProvider.setFiscalizable(it, false) }
                                        completion?.invoke(null, Error(model.applicationContext.getString(R.string.selected_provider_others)))
                                    }
                                }
                            }
                        } else {
                            // Non-VAT payer with a domestic business client is marked not
                            // fiscalizable and answered as turned off. A foreign business client
                            // gets the same answer but is not marked.
                            if (!vatPayer && isDomesticBusiness) {
                                receipt._id?.let {
                                    model.receiptProvider.setFiscalizable(it, false)
                                }
                                Handler(callbackLooper).post {
                                    completion?.invoke(
                                        Document("fiscOff", 1),
                                        FiscalizationTurnedOffWarning(
                                            model.applicationContext.getString(
                                                R.string.warning_fiscalization_turned_off
                                            ))
                                    )
                                }
                                return@post
                            } else if (isForeignBusiness) {
                                Handler(callbackLooper).post {
                                    completion?.invoke(
                                        Document("fiscOff", 1),
                                        FiscalizationTurnedOffWarning(
                                            model.applicationContext.getString(
                                                R.string.warning_fiscalization_turned_off
                                            ))
                                    )
                                }
                                return@post
                            }

                            // Remaining partner bank-transfer receipts, such as a VAT payer's
                            // private client, use the regular fiscalizer.
                            fiscalizer?.fiscalize(
                                receipt, receiptNumber, closeDate,
                                getCertificate()
                            ) { fiscMeta, err ->
                                Handler(callbackLooper).post { completion?.invoke(fiscMeta, err) }
                            }
                        }
                    } else if (paymentMethodType != BANK_TRANSFER) {
                        // Any other single type, and MULTIPLE_PAYMENT_METHODS, uses the regular
                        // path whether or not there is a partner.
                        fiscalizer?.fiscalize(
                            receipt, receiptNumber, closeDate,
                            getCertificate()
                        ) { fiscMeta, err ->
                            Handler(callbackLooper).post { completion?.invoke(fiscMeta, err) }
                        }
                    } else {
                        // A bank transfer without a partner, or with a partner while the switch is
                        // off, is marked not fiscalizable and answered as turned off.
                        receipt._id?.let {
                            model.receiptProvider.setFiscalizable(it, false)
                        }
                        Handler(callbackLooper).post {
                            completion?.invoke(
                                Document("fiscOff", 1),
                                FiscalizationTurnedOffWarning(
                                    model.applicationContext.getString(
                                        R.string.warning_fiscalization_turned_off
                                    ))
                            )
                        }
                    }
                } catch (exception: Exception) {
                    // Only exceptions thrown while this block runs are caught; failures the
                    // fiscalizer reports later arrive through its callback instead.
                    android.util.Log.e(
                        TAG, exception.toString()
                    )
                    Handler(callbackLooper).post {
                        completion?.invoke(
                            null,
                            FiscalizationError(
                                model.applicationContext.getString(
                                    R.string.fiscalization_certificate_error
                                )
                            )
                        )
                    }
                }
            }
            return
        }

        // Same decision tree as the posted block, with completion called synchronously or from the
        // fiscalizer callback.
        try {
            val paymentMethodType = findPaymentMethodType(receipt)
            if (receipt.hasPartner == true && paymentMethodType == BANK_TRANSFER && shouldShowFiscalization2Flag()) {
                if (requiresFiscalization2(receipt, vatPayer)) {
                    when (model.configService.config?.fiscalization?.fiscalisationProvider) {
                        InformationProviderType.MER -> {
                            fiscalizer?.fiscalizeMerInvoice(receipt, receiptNumber, closeDate) { fiscMeta, err ->
                                completion?.invoke(fiscMeta, err)
                            }
                        }
                        else -> {
                            receipt._id?.let { model.receiptProvider.setFiscalizable(it, false) }
                            completion?.invoke(
                                null,
                                Error(model.applicationContext.getString(R.string.selected_provider_others))
                            )
                        }
                    }
                } else {
                    if (!vatPayer && isDomesticBusiness) {
                        receipt._id?.let {
                            model.receiptProvider.setFiscalizable(it, false)
                        }
                        completion?.invoke(
                            Document("fiscOff", 1),
                            FiscalizationTurnedOffWarning(model.applicationContext.getString(R.string.warning_fiscalization_turned_off))
                        )
                        return
                    }

                    // Foreign business clients are answered as turned off but keep their
                    // fiscalizable value.
                    if (isForeignBusiness) {
                        completion?.invoke(
                            Document("fiscOff", 1),
                            FiscalizationTurnedOffWarning(model.applicationContext.getString(R.string.warning_fiscalization_turned_off))
                        )
                        return
                    }

                    fiscalizer?.fiscalize(receipt, receiptNumber, closeDate, getCertificate()) { fiscMeta, err ->
                        completion?.invoke(fiscMeta, err)
                    }
                }
            } else if (paymentMethodType != BANK_TRANSFER) {
                fiscalizer?.fiscalize(receipt, receiptNumber, closeDate, getCertificate()) { fiscMeta, err ->
                    completion?.invoke(fiscMeta, err)
                }
            } else {
                receipt._id?.let {
                    model.receiptProvider.setFiscalizable(it, false)
                }
                completion?.invoke(
                    Document("fiscOff", 1),
                    FiscalizationTurnedOffWarning(model.applicationContext.getString(R.string.warning_fiscalization_turned_off))
                )
                return
            }
        } catch (exception: Exception) {
            android.util.Log.e(TAG, exception.toString())
            completion?.invoke(
                null,
                FiscalizationError(model.applicationContext.getString(R.string.fiscalization_certificate_error))
            )
        }
    }

    /**
     * Fiscalize tip.
     */
    fun fiscalizeTip(
        receipt: ReceiptEntity,
        receiptNumber: String,
        closeDate: Date,
        tipAmount: BigDecimal,
        paymentMethod: PaymentMethod,
        completion: ((Document?, Error?, String?) -> Unit)? = null
    ) {
        // Same early answer as fiscalize, with null in place of the XML.
        if (fiscalizer == null) {
            completion?.invoke(
                null,
                ConnectionWarning(model.applicationContext.getString(R.string.warning_fiscalization_postponed)),
                null
            )
            return
        }

        // Main-thread calls run on the handler's thread and return through the main looper; other
        // callers run the fiscalizer directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            val currentLooper = Looper.myLooper()
            val callbackLooper = (if (currentLooper != null) currentLooper else Looper.getMainLooper())
            handler.post {
                // Only synchronous exceptions are caught; they are reported as a certificate error
                // with no XML.
                try {
                    fiscalizer?.fiscalizeTip(receipt, receiptNumber,
                        closeDate, getCertificate(), tipAmount,
                        paymentMethod) { fiscMeta, err, xML ->
                        Handler(callbackLooper).post {
                            completion?.invoke(
                                fiscMeta, err,
                                xML
                            )
                        }
                    }
                } catch (exception: Exception) {
                    android.util.Log.e(
                        TAG,
                        exception.toString()
                    )
                    Handler(callbackLooper).post {
                        completion?.invoke(
                            null,
                            FiscalizationError(
                                model.applicationContext.getString(
                                    R.string.fiscalization_certificate_error
                                )
                            ),
                            null
                        )
                    }
                }
            }
            return
        }

        try {
            fiscalizer?.fiscalizeTip(receipt, receiptNumber,
                closeDate, getCertificate(), tipAmount,
                paymentMethod) { fiscMeta, err, xML ->
                completion?.invoke(fiscMeta, err, xML)
            }
        } catch (exception: Exception) {
            android.util.Log.e(
                TAG,
                exception.toString()
            )
            completion?.invoke(
                null,
                FiscalizationError(
                    model.applicationContext.getString(
                        R.string.fiscalization_certificate_error
                    )
                ),
                null
            )
        }
    }

    /**
     * Also false when the stored value is empty or fails base64 decoding, because getCertificate
     * returns null in those cases.
     */
    fun hasCertificate(): Boolean {
        return getCertificate() != null
    }

    fun getCertificatePassword(): String? {
        // The stored form is base64 (NO_WRAP) of MasterKey-encrypted UTF-8 bytes, as written by
        // storeCertificate and storeCertificateFromFile; this reverses it.
        val pass = model.configService.config?.fiscalization?.certificatePassword ?: return null

        var decPass: String? = null
        try {
            decPass = MasterKey.decrypt(
                android.util.Base64.decode(
                    pass.toByteArray(),
                    android.util.Base64.NO_WRAP
                )
            ).toString(Charsets.UTF_8)
        } catch (e: Exception) {
            // A decode or decrypt failure is logged and yields null, the same result as a missing
            // password.
            android.util.Log.e(
                TAG,
                "Can't get certificate password: " + e
            )
        }

        return decPass
    }

    fun getCertificate(): ByteArray? {
        val certStr =
            model.configService.config?.fiscalization?.certificate
        // A missing or empty value means no certificate.
        if (certStr == null || certStr.length == 0) {
            return null
        }

        var data: ByteArray? = null
        try {
            // Android's Base64.decode throws IllegalArgumentException on malformed input, which is
            // logged here and gives null.
            data = Base64.decode(
                certStr,
                Base64.NO_WRAP
            )
        } catch (e: Exception) {
            Log.e(
                TAG,
                "Can't get certificate: " + e
            )
        }

        return data
    }

    /**
     * Stores the encrypted certificate password (and PAC code, if given), then the certificate
     * itself encoded to base64.
     */
    fun storeCertificate(
        bytes: ByteArray, pass: String,
        pacCode: String? = null, completion: ((FiscalizationError?) -> Unit)? = null
    ) {
        // The password (and PAC) is written first. storeCertificateLocally writes the certificate
        // only after that write reports no error, so a failed first step leaves the certificate
        // unwritten.
        val values = mutableMapOf(
            "cert_password" to Base64.encode(
                MasterKey.encrypt(
                    pass.toByteArray(Charsets.UTF_8)
                ),
                Base64.NO_WRAP
            ).toString(Charsets.UTF_8)
        )

        // A null or empty PAC sends no pac value.
        if (pacCode != null && pacCode.isNotEmpty()) {
            values["pac"] = Base64.encode(
                MasterKey.encrypt(pacCode.toByteArray(Charsets.UTF_8)),
                Base64.NO_WRAP
            ).toString(Charsets.UTF_8)
        }

        model.configService.config?.fiscalization?.setValues("WRITE_FISCALIZATION", values)
        { err ->
            if (err != null) {
                // The config error's message becomes the FiscalizationError text, and the chain
                // stops.
                completion?.invoke(
                    FiscalizationError(err.message)
                )
                return@setValues
            }

            storeCertificateLocally(bytes, completion)
        }
    }

    /**
     * Writes only the certificate under the same WRITE_FISCALIZATION key. It is internal, so it is
     * reachable within the module.
     */
    internal fun storeCertificateLocally(
        bytes: ByteArray,
        completion: ((FiscalizationError?) -> Unit)? = null
    ) {
        val values = mutableMapOf(
            "cert" to Base64.encode(
                bytes,
                Base64.NO_WRAP
            ).toString(Charsets.UTF_8)
        )

        model.configService.config?.fiscalization?.setValues("WRITE_FISCALIZATION", values)
        { err ->
            if (err != null) {
                completion?.invoke(
                    FiscalizationError(err.message)
                )
                return@setValues
            }

            completion?.invoke(null)
        }
    }

    /**
     * Writes certificate, password and optional PAC in one call, using the setValues overload
     * without the WRITE_FISCALIZATION argument. Completion gets null on success.
     */
    fun storeCertificateFromFile(
        bytes: ByteArray,
        pass: String, pacCode: String? = null,
        completion: ((FiscalizationError?) -> Unit)? = null
    ) {
        val values = mutableMapOf(
            "cert" to Base64.encode(
                bytes,
                Base64.NO_WRAP
            ).toString(Charsets.UTF_8),
            "cert_password" to Base64.encode(
                MasterKey.encrypt(
                    pass.toByteArray(Charsets.UTF_8)
                ),
                Base64.NO_WRAP
            ).toString(Charsets.UTF_8)
        )

        if (pacCode != null && pacCode.isNotEmpty()) {
            values["pac"] = Base64.encode(
                MasterKey.encrypt(pacCode.toByteArray(Charsets.UTF_8)),
                Base64.NO_WRAP
            ).toString(Charsets.UTF_8)
        }

        model.configService.config?.fiscalization?.setValues(values)
        { err ->
            if (err != null) {
                completion?.invoke(
                    FiscalizationError(err.message)
                )
                return@setValues
            }

            completion?.invoke(null)
        }
    }

    /**
     * Empties cert and cert_password and turns fiscalizationOn off. Afterwards getCertificate
     * returns null, because an empty string counts as missing. The callback logs whatever it
     * receives at error level, and the caller gets no completion.
     */
    fun resetCertificate() {
        model.configService.config?.fiscalization?.setValues(mapOf<String, Any?>(
            "cert" to "",
            "cert_password" to "",
            "fiscalizationOn" to false
        )
        )
        { err ->
            Log.e(
                TAG,
                err.toString()
            )
        }
    }

    // Returns the payment method type shared by all payments of the receipt,
    // or MULTIPLE_PAYMENT_METHODS when the types differ.
    @Throws(NullPointerException::class, IllegalArgumentException::class)
    private fun findPaymentMethodType(receipt: ReceiptEntity): String {
        // Throws NullPointerException when the receipt has no id.
        val payments = model.receiptProvider.getPayments(
            receipt._id!!
        )
        // A receipt without payments throws here; the callers in fiscalize catch it.
        if (payments.isEmpty()) {
            throw NullPointerException()
        }

        var lastTypeHistory: String? = null
        var aTypeChanged = false

        // For example, types Card and Card return Card. Card then Bank transfer sets the flag on
        // the second payment, the next pass breaks, and MULTIPLE_PAYMENT_METHODS is returned.
        for (payment in payments) {
            if (aTypeChanged) break

            // Throws when a payment has no method id or its method is not in the config.
            val paymentMethod = model.configService
                .config.paymentMethods?.getPaymentMethod(
                    payment.paymentMethodId!!
                )!!

            val type = paymentMethod.type!!
            // The comparison is case-sensitive, since ignoreCase is false.
            if ((lastTypeHistory != null) && !type.equals(lastTypeHistory, false)
            ) {
                aTypeChanged = true
            }
            lastTypeHistory = type
        }

        if (lastTypeHistory == null) {
            throw IllegalArgumentException()
        }

        return (if (aTypeChanged) MULTIPLE_PAYMENT_METHODS else lastTypeHistory)
    }

    private fun requiresFiscalization2(receipt: ReceiptEntity, isVatPayer: Boolean): Boolean {
        // True only for a VAT payer whose receipt client is a domestic business.
        return isVatPayer && receipt.clientType == ClientType.BUSINESS && receipt.companyType == CompanyType.DOMESTIC
    }

    private fun shouldShowFiscalization2Flag(): Boolean {
        val configuredFlag = model.configService.config?.fiscalization?.fiscalization2Enabled
        // The config flag can enable this before the year threshold; from that year on, the device
        // clock alone turns it on.
        return Calendar.getInstance().get(Calendar.YEAR) >= FISCALIZATION_2_YEAR ||
            configuredFlag == true
    }
}
