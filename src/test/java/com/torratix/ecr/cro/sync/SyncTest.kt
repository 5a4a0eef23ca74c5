package com.torratix.ecr.cro.sync

import backoffice.BackOffice
import com.torratix.ecr.cro.ProgramTest
import com.torratix.ecr.cro.StartTestSupport
import com.torratix.ecr.cro.StartTestSupport.synced
import com.torratix.ecr.cro.StartTestSupport.idleMainUntil
import com.torratix.ecr.cro.StartTestSupport.model
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.messages.MessagesAdapter
import com.torratix.ecrmodel.entity.partners.PartnerAdapter
import com.torratix.ecrmodel.storage.MongoDBOperation
import com.torratix.ecrmodel.storage.MongoDBTransaction
import com.torratix.ecrmodel.config.sections.EstablishmentConfigSection
import com.torratix.ecrmodel.paymentMethods.types.CashPaymentType
import com.torratix.ecrmodel.sync.InboundSyncService
import com.torratix.ecrmodel.sync.Realms
import org.bson.BsonBinary
import org.bson.Document
import org.bson.types.Binary
import org.bson.types.Decimal128
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.math.BigDecimal

/** Sync with the back office over its WebSocket: what the back office puts into a realm reaches the device. */
class SyncTest : ProgramTest() {
    companion object {
        lateinit var office: BackOffice

        @BeforeClass
        @JvmStatic
        fun backOffice() {
            office = StartTestSupport.startBackOffice()
        }
    }

    @After
    fun acceptWebSocket() { office.sync().setRefuseWebSocket(false) }

    @Test
    fun aProductPutIntoTheCatalogRealmReachesTheDevice() {
        StartTestSupport.startMain()
        idleMainUntil(30_000) { model.messengerService.isWebSocketOpen }
        putProductAndSeeItArrive("Espresso")
        // a back-office notification that carries a body but no subject reaches it too
        notifyAndSeeItArrive("Nova cijena kave")
    }

    /** After many failed WebSocket connections the program switches its realms to HTTP; the catalog and notifications come that way too. */
    @Test
    fun overHttpTheCatalogStillReachesTheDevice() {
        office.sync().setRefuseWebSocket(true)
        StartTestSupport.startMain()
        model.stopService(false)
        model.forceHttpSync()
        model.startService(false)
        putProductAndSeeItArrive("Cappuccino")
        assertTrue(office.requests().any { it.endsWith("/realm/catalog/queue") })
        notifyAndSeeItArrive("Nova cijena čaja")
    }

    /** A partners full frame whose file status the back office answers with an error fails, and the frames after it still arrive. */
    @Test
    fun aFullFrameWhoseStatusFailsLetsLaterFramesThrough() {
        StartTestSupport.startMain()
        idleMainUntil(30_000) { model.messengerService.isWebSocketOpen }
        putPartnersFullFileFrame(status = "/files/missing/status", file = "/files/missing", askedFor = "/files/missing/status")
        putProductAndSeeItArrive("Macchiato")
    }

    /** A partners full frame whose file the back office answers with an error leaves the partners the device holds. */
    @Test
    fun aFullFrameWhoseFileFailsKeepsTheRealm() {
        StartTestSupport.startMain()
        idleMainUntil(30_000) { model.messengerService.isWebSocketOpen }
        val partner = EntityId()
        model.storageService.replayData(PartnerAdapter.COLLECTION, BsonBinary(partner.toByteArray()), Document("name", "Ana Horvat"))
        // the status answers 200 (a path the back office serves), the file 404
        putPartnersFullFileFrame(status = "/config/invoice-type-codes", file = "/files/missing", askedFor = "/files/missing")
        putProductAndSeeItArrive("Americano")
        assertEquals("Ana Horvat", PartnerAdapter().findPartnerById(partner)?.name)
    }

    private fun putPartnersFullFileFrame(status: String, file: String, askedFor: String) {
        office.sync().message(model.ecrPki.identityId.toString(), Realms.PARTNER.realm.id, InboundSyncService.FRAME_TYPE_FULL_FILE_V2,
            JSONObject().put(InboundSyncService.FN_FILE_URI, file).put(InboundSyncService.FN_FILE_STATUS_URI, status).toString())
        // the device has taken the frame up once it asks for the file's status or the file
        idleMainUntil(30_000, clockStepMillis = 1_000) { office.requests().any { it.endsWith(askedFor) } }
    }

    private fun notifyAndSeeItArrive(body: String) {
        office.sync().message(model.ecrPki.identityId.toString(), Realms.MESSAGES.realm.id, 5,
            JSONObject().put("msg_type", "NOTIFICATION").put("body", body).toString())
        idleMainUntil(30_000, clockStepMillis = 1_000) { MessagesAdapter().findAllUnreadMessages().any { it.body == body } }
    }

    private fun putProductAndSeeItArrive(name: String) {
        val id = EntityId()
        val transaction = MongoDBTransaction()
        transaction.addOperation(MongoDBOperation(transaction.id, System.currentTimeMillis(), CatalogItemAdapter.COLLECTION,
            Binary(id.toByteArray()), Document("_set", Document(CatalogItemAdapter.FNName, name)
                .append(CatalogItemAdapter.FNType, 2).append(CatalogItemAdapter.FNPrice, Decimal128(BigDecimal("1.50"))))))
        office.sync().put(Realms.CATALOG.realm.id, transaction.toJson())
        idleMainUntil(30_000, clockStepMillis = 1_000) { CatalogItemAdapter().findAllProducts().any { it.name == name } }
        assertEquals(BigDecimal("1.50"), CatalogItemAdapter().findAllProducts().single { it.name == name }.price)
    }

    @Test
    fun aReceiptClosedOnTheDeviceReachesTheBackOffice() {
        StartTestSupport.startMain()
        val currency = model.configService.config.currency.baseCurrencyCode!!
        // the establishment's marks and the cash payment method, as the back office syncs them
        synced(EstablishmentConfigSection.SECTION_ID, EstablishmentConfigSection.KEY_ESTABLISHMENT_MARK, "POS1")
        synced(EstablishmentConfigSection.SECTION_ID, EstablishmentConfigSection.KEY_POS_MARK, "1")
        val methodId = EntityId().toHexString()
        synced(model.configService.config.paymentMethods.sectionId, "$methodId:name", "Gotovina")
        synced(model.configService.config.paymentMethods.sectionId, "$methodId:type", CashPaymentType(model).id)
        val cash = model.configService.config.paymentMethods.getActivePaymentMethods().first()
        var receiptId: EntityId? = null
        model.receiptProvider.getNewReceipt { receiptId = it?._id }
        idleMainUntil { receiptId != null }
        var added = false
        model.receiptProvider.addItem(receiptId!!, "Espresso", BigDecimal.ONE, BigDecimal("1.50"), null) { added = it }
        idleMainUntil { added }
        var paid = false
        model.receiptProvider.addPayment(receiptId!!, BigDecimal("1.50"), cash, currency) { _, error -> paid = error == null }
        idleMainUntil { paid }
        var closed = false
        model.receiptProvider.close(receiptId!!, model.userService.currentUser!!, currency) { closed = true }
        idleMainUntil { closed }

        // the ledger realm's outbound queue hands the closed receipt to the back office
        fun closedReceiptSent() = office.sync().received(Realms.LEDGER.realm.id)
            .flatMap { MongoDBTransaction.fromJson(it)!!.operations }
            .filter { it.collection == "receipts" && (it.pkey as Binary).data.contentEquals(receiptId!!.toByteArray()) }
            .map { it.action["_set"] as Document }
            .firstOrNull { it["closed"] == true }
        idleMainUntil(30_000, clockStepMillis = 1_000) { closedReceiptSent() != null }
        assertEquals("1/POS1/1", closedReceiptSent()!!["closedReceiptNumber"])
    }
}
