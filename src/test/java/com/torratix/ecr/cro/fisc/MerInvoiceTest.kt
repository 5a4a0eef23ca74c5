/*
 * Tests sending invoices to MER: a MER service is built on the back office, which starts once per
 * class, with a company account and a partner account. Each test syncs a company that uses MER
 * through FiscalizationTest.syncCompany and usually saves the company's MER credentials.
 * closeInvoice then inserts a partner and a product, takes a receipt through product, partner,
 * optional note, invoice type, payment and close, and returns the close's error. Results are read
 * from the receipt's fisc_meta through meta, or downloaded as the partner through MerBasicApi.
 */
package com.torratix.ecr.cro.fisc

import com.torratix.ecr.Application
import com.torratix.ecr.cro.DevicePing
import com.torratix.ecr.cro.ProgramTest
import com.torratix.ecr.cro.StartTestSupport
import com.torratix.ecr.cro.StartTestSupport.idleMainUntil
import com.torratix.ecr.cro.StartTestSupport.model
import com.torratix.ecr.cro.StartTestSupport.synced
import com.torratix.ecr.cro.fiscalization.providers.mer.MerBasicApi
import com.torratix.ecr.cro.screenSettings.fiscalization2.Fiscalization2Prefs
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemType
import com.torratix.ecrmodel.entity.partners.PartnerAdapter
import com.torratix.ecrmodel.entity.partners.ClientType
import com.torratix.ecrmodel.entity.partners.CompanyType
import com.torratix.ecrmodel.entity.receipt.CroatiaReceiptEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptAdapter
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.fiscalization.ConnectionWarning
import com.torratix.ecrmodel.fiscalization.FiscalizationTurnedOffWarning
import com.torratix.ecrmodel.fiscalization.MerRecipientNotFoundWarning
import mer.MerServiceStandIn
import org.bson.BsonBinary
import org.bson.Document
import org.bson.types.Decimal128
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.math.BigDecimal

/** MER e-invoices: a bank-transfer invoice to a domestic company, closed, sent to the MER stand-in and followed. */
class MerInvoiceTest : ProgramTest() {
    companion object {
        /**
         * The same company OIB as in FiscalizationTest, registered here as a MER account.
         */
        private const val COMPANY_OIB = FiscalizationTest.COMPANY_OIB
        /**
         * Registered as a MER account, so the service can deliver invoices to it.
         */
        private const val PARTNER_OIB = "55512345672"
        /**
         * Never registered, so sending to it finds no recipient.
         */
        private const val UNKNOWN_OIB = "44400011120"
        private const val BANK_ID = "ba0c000000000001"
        private lateinit var mer: MerServiceStandIn

        @BeforeClass
        @JvmStatic
        fun backOffice() {
            // The MER service is bound to the back office that StartTestSupport starts.
            mer = MerServiceStandIn.of(StartTestSupport.startBackOffice())
            mer.registerAccount(COMPANY_OIB, "firma", "tajna-firme")
            mer.registerAccount(PARTNER_OIB, "partner", "tajna-partnera")
        }
    }

    /** What the back office syncs: a fiscalizing, VAT-paying company on MER, with a bank-transfer method. */
    private fun syncCompany() {
        // A bank transfer method under BANK_ID, which closeInvoice pays with.
        FiscalizationTest.syncCompany(BANK_ID, "Virman", "Bank transfer")
        synced("company", "name", "Firma d.o.o.")
        // Makes MER the provider; the last test switches it to FINA.
        synced("fiscalization", "fiscalisationProvider", "MER")
    }

    /**
     * Inserts a domestic business client whose OIB serves as both companyId and vatId. Each call
     * creates a new partner id.
     */
    private fun partner(oib: String, name: String): EntityId = EntityId().also {
        model.storageService.replayData(PartnerAdapter.COLLECTION, BsonBinary(it.toByteArray()), Document("name", name)
            .append("companyId", oib).append("vatId", oib).append("isClient", true).append("addressLine1", "Ilica 1")
            .append("city", "Zagreb").append("zipCode", "10000").append("clientType", ClientType.BUSINESS.name)
            .append("companyType", CompanyType.DOMESTIC.name).append("deleted", false))
    }

    /**
     * A 125.00 product with CROVAT25. The price is stored as BSON Decimal128.
     */
    private fun product(): EntityId = EntityId().also {
        model.storageService.replayData(CatalogItemAdapter.COLLECTION, BsonBinary(it.toByteArray()),
            Document("type", CatalogItemType.PRODUCT.value).append("name", "Savjetovanje").append("price", Decimal128(BigDecimal("125.00")))
                .append("vatId", "CROVAT25").append("productClassification", "62.02 Savjetovanje").append("isProductForSale", true)
                .append("isVolatilePrice", false).append("deleted", false))
    }

    /** An invoice of one product to the partner with [partnerOib] (with the receipt's [note]), paid by bank transfer and closed; its close's answer. */
    private fun closeInvoice(partnerOib: String = PARTNER_OIB, note: String? = null): Pair<EntityId, Error?> {
        val partnerId = partner(partnerOib, "Kupac $partnerOib d.o.o.")
        val productId = product()
        var receipt: ReceiptEntity? = null
        model.receiptProvider.getNewReceipt { receipt = it }
        idleMainUntil { receipt != null }
        val id = receipt!!._id!!
        var added = false
        model.receiptProvider.addProduct(id, model.productProvider.getProductById(productId)!!, BigDecimal.ONE) { added = true }
        idleMainUntil { added }
        var partnered = false
        model.receiptProvider.updatePartnerToReceipt(id, partnerId, "Kupac $partnerOib d.o.o.", "Ilica 1", "10000", "Zagreb",
            partnerOib, partnerOib, true, ClientType.BUSINESS, CompanyType.DOMESTIC) { partnered = true }
        // Waits until the callback has run and the stored receipt also shows hasPartner.
        idleMainUntil { partnered && model.receiptProvider.get(id)?.hasPartner == true }
        // Starts true when there is no note, so the next wait passes at once.
        var noted = note == null
        note?.let { model.receiptProvider.addNoteToReceipt(id, it) { noted = true } }
        idleMainUntil { noted }
        // the invoice type picked in the bank transfer dialog, stored as the dialog stores it
        var typed = false
        model.receiptProvider.addCroatianReceiptEntityToReceipt(id, CroatiaReceiptEntity(invoiceTypeCode = "384 Ispravljeni račun")) { typed = true }
        idleMainUntil { typed }
        var paid = false
        val currency = model.configService.config.currency.baseCurrencyCode!!
        // Pays exactly the receipt's computed total, whatever the VAT makes it.
        val total = model.receiptProvider.get(id)!!.total
        model.receiptProvider.addPayment(id, total, model.configService.config.paymentMethods.getPaymentMethod(BANK_ID)!!, currency) { _, _ -> paid = true }
        idleMainUntil { paid }
        var closed = false
        var error: Error? = null
        model.receiptProvider.close(id, model.userService.getCurrentUser()!!, currency) { closed = true; error = it }
        // The close includes the send to MER, so the wait is up to 30 000 ms.
        idleMainUntil(30_000) { closed }
        return id to error
    }

    /**
     * orEmpty gives an empty map when fisc_meta is null, so a missing key reads as null.
     */
    private fun meta(id: EntityId) = ReceiptAdapter().findOne(id.toByteArray())!!.fisc_meta.orEmpty()

    @Test
    fun anInvoiceIsSentToMerKeepsItsElectronicIdAndItsStatusIsFollowed() {
        StartTestSupport.startMain()
        syncCompany()
        Fiscalization2Prefs.saveMerCredentials(model.applicationContext, "firma", "tajna-firme")
        val (id, error) = closeInvoice()
        assertNull(error)
        val receipt = ReceiptAdapter().findOne(id.toByteArray())!!
        assertEquals(true, receipt.fiscalized)
        // The electronic id is stored as a Long; any other type makes this cast throw.
        val electronicId = receipt.fisc_meta?.get("merElectronicId") as Long
        // Right after the send, the service reports status 30 for the document.
        assertEquals(30, mer.statusOf(electronicId))
        // the partner's software downloads the invoice from its inbox; the program's polling sees it delivered
        val baseUrl = (model.applicationContext as Application).merBaseUrl
        // Downloads as the partner, with its credentials and the software id "partner-app".
        val download = MerBasicApi.receive(baseUrl, MerBasicApi.Auth("partner", "tajna-partnera", PARTNER_OIB, "partner-app"), electronicId)
        assertTrue("${download.error}", download.body?.contains(receipt.closedReceiptNumber!!) == true)
        // Takes the text between the first <cbc:InvoiceTypeCode> and the next "<".
        assertEquals("384", download.body!!.substringAfter("<cbc:InvoiceTypeCode>").substringBefore("<"))
        // Waits up to 60 s for the program's status polling to store DELIVERED and a delivery
        // time.
        idleMainUntil(60_000) { meta(id)["merState"] == "DELIVERED" && meta(id)["merDeliveredAt"] != null }
        // After delivery, the stored status id is 40, and the electronic id is kept.
        assertEquals(40, meta(id)["merStatusId"])
        assertEquals(electronicId, meta(id)["merElectronicId"])
    }

    @Test
    fun aNoteOfTwoLinesReachesTheRecipientAsWritten() {
        StartTestSupport.startMain()
        syncCompany()
        Fiscalization2Prefs.saveMerCredentials(model.applicationContext, "firma", "tajna-firme")
        // The note has a line break, which must reach the recipient as written.
        val (id, error) = closeInvoice(note = "Isporuka u skladište\nPlaćanje u roku 8 dana")
        assertNull(error)
        val baseUrl = (model.applicationContext as Application).merBaseUrl
        val download = MerBasicApi.receive(baseUrl, MerBasicApi.Auth("partner", "tajna-partnera", PARTNER_OIB, "partner-app"), meta(id)["merElectronicId"] as Long)
        // Takes the text between the first <cbc:Note> and its closing tag.
        assertEquals("Isporuka u skladište\nPlaćanje u roku 8 dana", download.body!!.substringAfter("<cbc:Note>").substringBefore("</cbc:Note>"))
    }

    @Test
    fun aWrongLoginAndAnUnknownRecipientTurnFiscalizationOffAndOfflineNothingIsSent() {
        StartTestSupport.startMain()
        syncCompany()
        val context = model.applicationContext
        // A wrong password for the company's account.
        Fiscalization2Prefs.saveMerCredentials(context, "firma", "kriva-lozinka")
        val (refused, loginError) = closeInvoice()
        // A refused login turns fiscalization off, records "Credentials" as the last error and
        // marks the send as non-retryable.
        assertTrue("$loginError", loginError is FiscalizationTurnedOffWarning)
        assertEquals("Credentials", meta(refused)["merLastError"])
        assertEquals("SEND_FAILED_NONRETRYABLE", meta(refused)["merState"])

        Fiscalization2Prefs.saveMerCredentials(context, "firma", "tajna-firme")
        // The invoice goes to the unregistered OIB.
        val (unknown, recipientError) = closeInvoice(UNKNOWN_OIB)
        assertTrue("$recipientError", recipientError is MerRecipientNotFoundWarning)
        assertEquals("RECIPIENT_NOT_FOUND_IN_MER", meta(unknown)["merState"])
        // The receipt is marked not fiscalizable.
        assertEquals(false, ReceiptAdapter().findOne(unknown.toByteArray())!!.fiscalizable)

        // The program then treats the device as offline.
        DevicePing.reachable = false
        val (offline, offlineError) = closeInvoice()
        // The offline close ends with a ConnectionWarning and the OFFLINE state.
        assertTrue("$offlineError", offlineError is ConnectionWarning)
        assertEquals("OFFLINE", meta(offline)["merState"])
        // No electronic id was stored, since nothing reached MER.
        assertNull(meta(offline)["merElectronicId"])
    }

    @Test
    fun anInvoiceTheQueueMeetsUnderAnotherProviderLeavesTheQueue() {
        StartTestSupport.startMain()
        syncCompany()
        Fiscalization2Prefs.saveMerCredentials(model.applicationContext, "firma", "tajna-firme")
        // closed offline, the invoice waits in the fiscalization service's queue; the provider is then set to FINA
        DevicePing.reachable = false
        val (id, error) = closeInvoice()
        assertTrue("$error", error is ConnectionWarning)
        // The provider changes while the invoice is still queued.
        synced("fiscalization", "fiscalisationProvider", "FINA")
        // the queue meets it on the fiscalization thread and marks it not fiscalizable, as the close does
        idleMainUntil(60_000, clockStepMillis = 1_000) { ReceiptAdapter().findOne(id.toByteArray())!!.fiscalizable == false }
    }
}
