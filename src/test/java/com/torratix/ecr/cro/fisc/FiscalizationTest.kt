/*
 * Tests Croatian fiscalization of closed receipts end to end against a local HTTPS fiscal service,
 * which is started once per class and which the program reaches through a system property. The
 * companion syncs the company data and imports a certificate, Certificate builds the PKCS12 file,
 * and closeReceipt takes a receipt through new, item, payment and close, waiting on each
 * asynchronous callback with idleMainUntil. The tests then check the JIR and ZKI kept in
 * fisc_meta, later fiscalization from the closed and electronic receipts screens, the tip queue,
 * and refusals by the service. Each test starts the main activity and syncs the company before it
 * closes receipts.
 */
package com.torratix.ecr.cro.fisc

import android.app.AlertDialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.ListPopupWindow
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.torratix.ecr.cro.MainActivityCro
import com.torratix.ecr.cro.ProgramTest
import com.torratix.ecr.cro.R
import com.torratix.ecr.screenStatistics.closedReceipts.tip.TipDialogFragment
import com.torratix.ecr.views.datatable.RowActionsView
import com.torratix.ecrmodel.fiscalization.ConnectionWarning
import com.torratix.ecr.cro.StartTestSupport
import com.torratix.ecr.cro.StartTestSupport.synced
import com.torratix.ecr.cro.StartTestSupport.idleMainUntil
import com.torratix.ecr.cro.StartTestSupport.model
import com.torratix.ecr.cro.fiscalization.FiscalService
import com.torratix.ecr.cro.fiscalization.FiscalizerCro
import com.torratix.ecr.cro.fiscalization.ImportCertificateResult
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.sections.GeneralConfigSection
import com.torratix.ecrmodel.fiscalization.FiscalizationError
import com.torratix.ecrmodel.entity.journalentry.TipJournalEntryEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptAdapter
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import fiscal.FiscalServiceStandIn
import org.bson.BsonBinary
import org.bson.Document
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.security.MessageDigest
import java.security.Signature
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/** Croatian fiscalization of a closed receipt against the fiscal service stand-in on loopback. */
@Config(qualifiers = "w800dp-h1280dp")
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS on both ends: the stand-in's JDK HTTPS server can't run beside Conscrypt
class FiscalizationTest : ProgramTest() {
    companion object {
        /**
         * The company's vat_id, the CN of the company's certificates and the first part of the ZKI
         * text; MerInvoiceTest reuses it.
         */
        const val COMPANY_OIB = "12345678903"
        /**
         * Synced as the admin user's OIB, and used as the CN of a certificate for the wrong OIB in
         * the refusal test.
         */
        const val CASHIER_OIB = "69123456782"
        /**
         * Parsed into an EntityId and written back as hex to build the users key, so the key has
         * the same form EntityId itself produces.
         */
        private const val ADMIN_ID = "a1b2c3d4e5f60718"
        /**
         * The default payment method id of syncCompany, and the method closeReceipt and the tip
         * tests pay with.
         */
        private const val CASH_ID = "c0ffee0000000001"
        /**
         * Set only in startFiscalService, so any use before that throws.
         */
        lateinit var fiscalService: FiscalServiceStandIn

        /** The fiscal service stand-in, with the program's fiscal URL pointed at it; stopped by [stopFiscalService]. */
        @BeforeClass
        @JvmStatic
        fun startFiscalService() {
            fiscalService = FiscalServiceStandIn().start()
            // FiscalService takes its server URL from this property; the tests switch it to an
            // unresolvable host to force a connection failure, then switch it back to this URL.
            System.setProperty(FiscalService.SERVER_PROPERTY, fiscalService.url())
        }

        @AfterClass
        @JvmStatic
        fun stopFiscalService() {
            // Cleared before the server stops, so later test classes in the same JVM do not
            // inherit a URL that points at a stopped server.
            System.clearProperty(FiscalService.SERVER_PROPERTY)
            fiscalService.stop()
        }

        /** What the back office syncs for a fiscalizing company: its ids, company, premises, cashier's OIB, VAT and a payment method. */
        fun syncCompany(paymentId: String = CASH_ID, payment: String = "Gotovina", type: String = "Cash") {
            synced(GeneralConfigSection.SECTION_ID, GeneralConfigSection.KEY_COMPANY_ID, "c0ffee01")
            synced(GeneralConfigSection.SECTION_ID, GeneralConfigSection.KEY_ESTABLISHMENT_ID, "e57ab101")
            synced("company", "vat_id", COMPANY_OIB)
            synced("company", "vat_payer", true)
            synced("establishment", "establishment_mark", "POS1")
            synced("establishment", "pos_mark", "1")
            synced("fiscalization", "fiscalizationOn", true)
            synced("users", "${EntityId(ADMIN_ID).toHexString()}:oib", CASHIER_OIB)
            // VAT CROVAT25: 25% gross-based. closeReceipt's 10.00 item uses it.
            synced("vats", "CROVAT25:label", "PDV 25%")
            synced("vats", "CROVAT25:rate", "0.25")
            synced("vats", "CROVAT25:type", "GROSS_BASED_PERCENTAGE")
            synced("vats", "CROVAT25:active", true)
            // Payment method fields are keyed "<id>:<field>"; MerInvoiceTest passes its bank
            // transfer method through these parameters.
            synced("paymentmethods", "$paymentId:name", payment)
            synced("paymentmethods", "$paymentId:type", type)
            synced("paymentmethods", "$paymentId:active", true)
        }

        /** The certificate import of the fiscalization settings: validated by the fiscalizer, then stored with its password. */
        fun importCertificate(certificate: Certificate) {
            // The cast throws unless the configured fiscalizer is the Croatian one.
            val fiscalizer = model.fiscalizationService.fiscalizer as FiscalizerCro
            val result = fiscalizer.validateImportCertificate(certificate.bytes, certificate.password)
            assertTrue("$result", result is ImportCertificateResult.Success)
            // A non-null sentinel. It tells "callback not yet run" apart from "callback ran with
            // null", which means success.
            var stored: FiscalizationError? = FiscalizationError("pending")
            model.fiscalizationService.storeCertificate(certificate.bytes, certificate.password) { stored = it }
            idleMainUntil { stored?.message != "pending" }
            assertNull(stored)
            // The store finishes asynchronously, so the test waits until the password can be read
            // back.
            idleMainUntil { model.fiscalizationService.getCertificatePassword() == certificate.password }
            val info = (result as ImportCertificateResult.Success).info
            // Saves the certificate's display name: its subject CN, or its alias when it has no
            // CN. commit() writes synchronously, before the test goes on.
            model.applicationContext.getSharedPreferences("SHARED_PREFERENCES", 0).edit()
                .putString("CERTIFICATE_NAME", info.subjectCN ?: info.alias).commit()
        }
    }

    /**
     * A self-signed PKCS12 fiscal certificate for [oib], its password made here; with [keyOfTheCertificate] false the
     * key it holds is another than the one the certificate names.
     */
    class Certificate(oib: String, keyOfTheCertificate: Boolean = true) {
        /**
         * A new random password for each certificate. It protects both the key entry and the
         * keystore file.
         */
        val password = UUID.randomUUID().toString()
        val privateKey: PrivateKey
        val bytes: ByteArray

        init {
            // The public key of this pair goes into the certificate, and its private key signs the
            // certificate.
            val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            // With keyOfTheCertificate false, a second pair's private key is stored, so signatures
            // made with it do not verify against the certificate's public key.
            privateKey = if (keyOfTheCertificate) keys.private
                else KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
            // The same name serves as subject and issuer, which makes the certificate self-signed.
            val name = X500Name("CN=$oib, O=Test d.o.o., C=HR")
            val now = System.currentTimeMillis()
            // The serial is the current millis. The certificate is valid from one minute ago to 86
            // 400 000 ms (24 h) from now, so it is valid as soon as it is built.
            val certificate: X509Certificate = JcaX509CertificateConverter().getCertificate(
                JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - 60_000), Date(now + 86_400_000L), name, keys.public)
                    .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private)))
            // load(null, null) initialises an empty keystore, which setKeyEntry needs first.
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            // A single entry under the alias "fiscal", whose chain is only this certificate.
            store.setKeyEntry("fiscal", privateKey, password.toCharArray(), arrayOf(certificate))
            // The keystore is serialised with the same password; these bytes are what
            // importCertificate hands to the fiscalizer.
            bytes = ByteArrayOutputStream().also { store.store(it, password.toCharArray()) }.toByteArray()
        }
    }

    /** A receipt of one 10.00 item paid in cash, closed through the receipt provider; the close's error, if any. */
    private fun closeReceipt(): Pair<EntityId, Error?> {
        var receipt: ReceiptEntity? = null
        // Each step calls the provider and then waits for its callback. Steps are never
        // overlapped, and each one works on the id the new receipt got.
        model.receiptProvider.getNewReceipt { receipt = it }
        idleMainUntil { receipt != null }
        val id = receipt!!._id!!
        var added = false
        // One item at 10.00 with CROVAT25 makes the total 10.00, the amount expectedZki
        // hard-codes.
        model.receiptProvider.addItem(id, "Kava", BigDecimal.ONE, BigDecimal("10.00"), listOf(model.configService.config.vats.getVat("CROVAT25")!!)) { added = true }
        idleMainUntil { added }
        var paid = false
        val currency = model.configService.config.currency.baseCurrencyCode!!
        // Pays exactly 10.00 in the base currency with the cash method from syncCompany.
        model.receiptProvider.addPayment(id, BigDecimal("10.00"), model.configService.config.paymentMethods.getPaymentMethod(CASH_ID)!!, currency) { _, _ -> paid = true }
        idleMainUntil { paid }
        var closed = false
        var error: Error? = null
        // The close's callback gets null on success; the tests below expect a ConnectionWarning or
        // a refusal message otherwise.
        model.receiptProvider.close(id, model.userService.getCurrentUser()!!, currency) { closed = true; error = it }
        // The close waits for the fiscal service's answer, so the wait is up to 30 000 ms instead
        // of the default.
        idleMainUntil(30_000) { closed }
        // The id is returned even on error, so tests can inspect the unclosed or unfiscalized
        // receipt.
        return id to error
    }

    @Test
    fun aClosedReceiptIsFiscalizedAndKeepsItsJirOrLaterFromTheClosedReceipts() {
        val activity = StartTestSupport.startMain()
        syncCompany()
        val certificate = Certificate(COMPANY_OIB)
        importCertificate(certificate)
        val (id, error) = closeReceipt()
        assertEquals(null, error)
        // Reads the stored document through a new ReceiptAdapter, so the assertions see what was
        // persisted.
        val stored = ReceiptAdapter().findOne(id.toByteArray())!!
        // The fik kept in fisc_meta must be the last JIR the service issued.
        assertEquals(fiscalService.issuedJirs().last(), stored.fisc_meta?.get("fik"))
        assertEquals(true, stored.fiscalized)
        // The ZKI is recomputed locally from the certificate's private key and the stored close
        // time and number.
        assertEquals(expectedZki(certificate.privateKey, stored), stored.fisc_meta?.get("issuerProtectionCode"))

        // the service's host can't be found: the receipt is closed unfiscalized; once it can, the user fiscalizes it
        System.setProperty(FiscalService.SERVER_PROPERTY, "https://fiscal.invalid")
        // The host cannot be resolved, so the close must end with a ConnectionWarning and leave
        // the receipt unfiscalized.
        val (late, lateError) = closeReceipt()
        // Restored before the UI steps, so the fiscalize action reaches the service.
        System.setProperty(FiscalService.SERVER_PROPERTY, fiscalService.url())
        assertTrue("$lateError", lateError is ConnectionWarning)
        assertEquals(false, model.receiptProvider[late]!!.fiscalized)
        val closedReceipts = StartTestSupport.openClosedReceipts(activity)
        val table = closedReceipts.getClosedReceiptsDataTable()
        var actions: RowActionsView<*>? = null
        // Polls until the row of the late receipt is bound. While indexOfFirst gives -1 or the
        // holder is not laid out, actions stays null and the wait goes on.
        idleMainUntil {
            val row = table.adapter.currentList.orEmpty().indexOfFirst { it._id == late }
            actions = table.recyclerView?.findViewHolderForAdapterPosition(row)?.itemView?.let { allViews(it) }
                ?.filterIsInstance<RowActionsView<*>>()?.firstOrNull()
            actions != null
        }
        actions!!.findViewById<View>(R.id.actionsButton).performClick()
        // Reads the private popupMenu field by reflection, so renaming that field in
        // RowActionsView breaks this test.
        val menu = (RowActionsView::class.java.getDeclaredField("popupMenu").apply { isAccessible = true }.get(actions) as ListPopupWindow).listView!!
        // Picks the menu item by its title, not by its position, so other items can be added or
        // reordered.
        val fiscalize = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).title == activity.getString(R.string.btn_fiscalize) }
        // The row view is built through the adapter and clicked; the test relies on that click
        // reaching the fiscalize action.
        menu.adapter.getView(fiscalize, null, menu).performClick()
        // Success shows only as the stored flag turning true, within 30 s.
        idleMainUntil(30_000) { model.receiptProvider[late]!!.fiscalized == true }
        assertEquals(fiscalService.issuedJirs().last(), model.receiptProvider[late]!!.fisc_meta?.get("fik"))
    }

    @Test
    fun fiscalizeAllOnTheElectronicReceiptsSendsEachReceiptWithItsCloseTime() {
        val activity = StartTestSupport.startMain()
        syncCompany()
        importCertificate(Certificate(COMPANY_OIB))
        System.setProperty(FiscalService.SERVER_PROPERTY, "https://fiscal.invalid")
        val (late, _) = closeReceipt()
        System.setProperty(FiscalService.SERVER_PROPERTY, fiscalService.url())
        // Turned on before Fiscalize all runs; the request texts checked below are read back from
        // fiscalizationErrorProvider.
        synced("fiscalization", "saveFiscalizationMessages", true)
        val closedAt = model.receiptProvider[late]!!.closedAt!!
        // Waits until more than 1.1 s have passed since the close. A request stamped with the send
        // time would then differ from the close time in its seconds.
        idleMainUntil { System.currentTimeMillis() > closedAt.time + 1_100 }
        val electronic = openElectronicReceipts(activity)
        fiscalizeAll(electronic)
        idleMainUntil(30_000) { model.receiptProvider[late]!!.fiscalized == true }
        // the request the service took names the receipt's close time as its issue time
        val sent = model.fiscalizationErrorProvider.getFiscalizationErrorsOfReceipt(late).mapNotNull { it.request }.toList()
        // The pattern gives day.month.year, a literal T, then hours:minutes:seconds. The
        // "DatVrijeme>" and "<" around it match only the whole element content.
        val issued = "DatVrijeme>" + SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss", Locale.US).format(closedAt) + "<"
        // Fails on an empty list as well as on any request that lacks the close time.
        assertTrue(sent.joinToString(), sent.isNotEmpty() && sent.all { it.contains(issued) })
    }

    @Test
    fun fiscalizeAllBesideAReceiptWithoutANumberFinishesAndStartsTheBackgroundFiscalizationAgain() {
        val activity = StartTestSupport.startMain()
        syncCompany()
        importCertificate(Certificate(COMPANY_OIB))
        // one receipt closed unfiscalized, and one the back office holds without a number or a close time
        System.setProperty(FiscalService.SERVER_PROPERTY, "https://fiscal.invalid")
        closeReceipt()
        System.setProperty(FiscalService.SERVER_PROPERTY, fiscalService.url())
        // Inserts a closed, unfiscalized receipt document with neither closedReceiptNumber nor
        // closedAt, beside the normally closed one.
        model.storageService.replayData(ReceiptAdapter.COLLECTION, BsonBinary(EntityId().toByteArray()),
            Document("receiptType", "RECEIPT").append("closed", true).append("fiscalized", false))
        val electronic = openElectronicReceipts(activity)
        val confirm = fiscalizeAll(electronic)
        // the run ends: its dialog and progress close, and the background fiscalization runs again
        idleMainUntil(30_000) { !confirm.isShowing && model.fiscalizationService.isStarted }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBarLayout).visibility)
    }

    @Test
    fun aTipForAReceiptWithoutACloseTimeLeavesNoProgressShowing() {
        val activity = StartTestSupport.startMain()
        syncCompany()
        // a receipt the back office holds with its number but without a close time
        val id = EntityId()
        // Unlike the previous test, this document has a number but no closedAt.
        model.storageService.replayData(ReceiptAdapter.COLLECTION, BsonBinary(id.toByteArray()),
            Document("receiptType", "RECEIPT").append("closed", true).append("closedReceiptNumber", "7/POS1/1"))
        val electronic = openElectronicReceipts(activity)
        // the tip dialog's answer for it: 2.00 in cash
        electronic.parentFragmentManager.setFragmentResult(TipDialogFragment.REQUEST_CODE, Bundle().apply {
            putSerializable(TipDialogFragment.RESULT_AMOUNT_KEY, BigDecimal("2.00"))
            putSerializable(TipDialogFragment.RESULT_PAYMENT_KEY, model.configService.config.paymentMethods.getPaymentMethod(CASH_ID))
            putSerializable(TipDialogFragment.RESULT_RECEIPT_ID, id)
        })
        // Lets the main looper run the result listener before the progress overlay is checked.
        StartTestSupport.idleMain()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBarLayout).visibility)
    }

    /** Opens the statistics' electronic receipts tab and hands back its screen. */
    private fun openElectronicReceipts(activity: MainActivityCro): Fragment {
        val statistics = StartTestSupport.openStatistics(activity)
        val tab = statistics.arrayListOfScreens.indexOfFirst { it.identifier == "closed_electronic_receipts" }
        statistics.requireView().findViewById<ViewPager2>(R.id.pager).currentItem = tab
        // The fragment is created lazily by the pager, so the wait lasts until its view exists.
        return statistics.arrayListOfScreens[tab].fragment.also { electronic -> idleMainUntil { electronic.view != null } }
    }

    /** Taps Fiscalize all on [electronic] and confirms it; hands back the confirmation dialog. */
    private fun fiscalizeAll(electronic: Fragment): AlertDialog {
        electronic.requireView().findViewById<View>(R.id.fiscalizeAll).performClick()
        // The latest dialog is taken to be the confirmation that the Fiscalize all click opened.
        // It is returned so callers can check isShowing.
        return (ShadowDialog.getLatestDialog() as AlertDialog).also { it.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
    }

    private fun allViews(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(allViews(v.getChildAt(i)))
    }

    @Test
    fun aTipIsFiscalizedAtOnceOrLaterByTheQueueWhichKeepsOneTheServiceRefuses() {
        StartTestSupport.startMain()
        syncCompany()
        importCertificate(Certificate(COMPANY_OIB))
        val (id, _) = closeReceipt()
        val receipt = ReceiptAdapter().findOne(id.toByteArray())!!
        val cash = model.configService.config.paymentMethods.getPaymentMethod(CASH_ID)!!
        var answered = false
        var error: Error? = null
        // Fiscalizes a 2.00 tip directly for the closed receipt, with its number and close time.
        // Only the callback's error argument is kept.
        model.fiscalizationService.fiscalizeTip(receipt, receipt.closedReceiptNumber!!, receipt.closedAt!!, BigDecimal("2.00"), cash) { _, err, _ ->
            answered = true
            error = err
        }
        idleMainUntil(30_000) { answered }
        assertEquals(null, error)
        // The service records each tip amount as a string, so "2.00" must keep both decimals.
        assertEquals("2.00", fiscalService.recordedTips().last())
        // a tip saved unfiscalized, as the closed receipts screen saves one the service did not take, waits in the
        // fiscalization service's queue, which sends it
        var tipId: EntityId? = null
        // Saved with the fiscalized flag false, so it is left to the fiscalization service's
        // queue.
        model.receiptProvider.saveTipJournalToReceipt(receipt, BigDecimal("3.00"), cash, false) { tipId = it }
        idleMainUntil { tipId != null }
        // Waits up to 60 000 ms, with clock steps of 1 000 ms, for the queue to send the tip.
        idleMainUntil(60_000, clockStepMillis = 1_000) {
            (model.receiptProvider.getTipsByReceiptId(id).firstOrNull { it._id == tipId } as? TipJournalEntryEntity)?.tipFiscalized == true
        }
        assertEquals("3.00", fiscalService.recordedTips().last())
        // one the service refuses stays in the queue, its attempt counted and the answer recorded
        importCertificate(Certificate(COMPANY_OIB, keyOfTheCertificate = false))
        var refusedId: EntityId? = null
        model.receiptProvider.saveTipJournalToReceipt(receipt, BigDecimal("4.00"), cash, false) { refusedId = it }
        idleMainUntil { refusedId != null }
        fun refused() = model.receiptProvider.getTipsByReceiptId(id).first { it._id == refusedId } as TipJournalEntryEntity
        // fiscalizationAttempt reaching 1 shows that the queue has tried the refused tip once.
        idleMainUntil(60_000, clockStepMillis = 1_000) { refused().fiscalizationAttempt == 1 }
        assertEquals(false, refused().tipFiscalized)
        idleMainUntil { model.fiscalizationErrorProvider.getFiscalizationErrorsOfReceipt(id).any { it.content?.startsWith("s004:") == true } }
        // The last recorded tip is still 3.00: the refused 4.00 was never recorded by the service.
        assertEquals("3.00", fiscalService.recordedTips().last())
    }

    /** The protection code ZKI: MD5 of the issuer's RSA-SHA1 signature of OIB, time, receipt number parts and total. */
    private fun expectedZki(key: PrivateKey, receipt: ReceiptEntity): String {
        // Here the time has a space between date and time, unlike the request's 'T' form.
        val time = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(receipt.closedAt!!)
        // Example: number "7/POS1/1" gives "12345678903" + time + "7POS11" + "10.00".
        val text = COMPANY_OIB + time + receipt.closedReceiptNumber!!.replace("/", "") + "10.00"
        val signature = Signature.getInstance("SHA1withRSA").apply { initSign(key); update(text.toByteArray()) }.sign()
        // Lower-case hex with two digits per byte gives 32 characters for MD5's 16 bytes.
        return MessageDigest.getInstance("MD5").digest(signature).joinToString("") { "%02x".format(it) }
    }

    @Test
    fun theServiceRefusesASignatureTheCertificateDoesNotVerifyAndACertificateOfAnotherOib() {
        StartTestSupport.startMain()
        syncCompany()
        val jirs = fiscalService.issuedJirs().size
        importCertificate(Certificate(COMPANY_OIB, keyOfTheCertificate = false))
        val (unsigned, signatureError) = closeReceipt()
        // The certificate's stored key does not match it, and the service's answer is expected to
        // start with "s004:".
        assertTrue("$signatureError", signatureError?.message?.startsWith("s004:") == true)
        importCertificate(Certificate(CASHIER_OIB))
        val (foreign, oibError) = closeReceipt()
        // A certificate with the cashier's OIB as its CN, unlike the company's, gets an answer
        // starting with "s005:".
        assertTrue("$oibError", oibError?.message?.startsWith("s005:") == true)
        // neither receipt is closed, and the service's answer is kept with each
        for (id in listOf(unsigned, foreign)) {
            // No closedReceiptNumber in storage shows that the close did not complete.
            assertEquals(null, ReceiptAdapter().findOne(id.toByteArray())!!.closedReceiptNumber)
        }
        for ((id, code) in listOf(unsigned to "s004:", foreign to "s005:")) {
            // The answers are stored asynchronously, so each one is waited for.
            idleMainUntil { model.fiscalizationErrorProvider.getFiscalizationErrorsOfReceipt(id).any { it.content?.startsWith(code) == true } }
        }
        assertEquals(jirs, fiscalService.issuedJirs().size)
    }
}
