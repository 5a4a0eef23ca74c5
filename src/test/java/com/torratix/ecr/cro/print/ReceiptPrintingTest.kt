package com.torratix.ecr.cro.print

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.app.AlertDialog
import android.view.View
import com.torratix.ecr.MainActivity
import com.torratix.ecr.cro.MainActivityCro
import com.torratix.ecr.cro.ProgramTest
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.StartTestSupport
import com.torratix.ecr.cro.StartTestSupport.synced
import com.torratix.ecr.cro.StartTestSupport.idleMainUntil
import com.torratix.ecr.cro.StartTestSupport.model
import com.torratix.ecr.print.GenericPrintingJobs
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.config.sections.EstablishmentConfigSection
import com.torratix.ecrmodel.config.sections.PaymentMethodsConfigSection
import com.torratix.ecrmodel.config.sections.VatsConfigSection
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.printer.PrinterDiscoveryEntity
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.fiscalization.FiscalizationWarning
import com.torratix.ecrmodel.paymentMethods.types.CashPaymentType
import com.torratix.ecrmodel.print.BluetoothPrinterDiscovery
import com.torratix.ecrmodel.print.DiscoveryCallback
import com.torratix.ecrmodel.print.EcrPrintService
import com.torratix.ecrmodel.print.EcrPrintServiceImpl
import com.torratix.ecrmodel.print.PrinterConfigurations
import com.torratix.ecrmodel.print.PrinterConnectionType
import com.torratix.ecrmodel.print.jobs.CashRegisterBalancePrintData
import devicestubs.escpos.EscPosPrinterStandIn
import org.bson.Document
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.math.BigDecimal
import java.util.Date
import kotlin.concurrent.thread

/** A network printer on loopback, made primary, prints the receipt the program closes and the shift's report. */
@Config(qualifiers = "w800dp-h1280dp")
class ReceiptPrintingTest : ProgramTest() {
    private val printer = EscPosPrinterStandIn.start()

    @After
    fun stop() {
        printer.close()
    }

    /** Android creates a bound service and hands its binder to the caller; under Robolectric the test plays that part. */
    private fun systemBindsPrintService() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(EcrPrintServiceImpl::class.java).create().get()
        val intent = Intent(app, EcrPrintServiceImpl::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, EcrPrintServiceImpl::class.java), service.onBind(intent))
    }

    /** As the discovery dialog saves a chosen printer and the printers table makes it primary. */
    private fun addPrimaryNetworkPrinter(address: String): PrinterEntity {
        var saved = false
        model.printerProvider.add(PrinterEntity(name = "Bar", configuration = PrinterConfigurations.ESC_POS_80MM,
            connectionType = PrinterConnectionType.NETWORK.getId(), networkAddress = address)) { ok, _ -> saved = ok }
        idleMainUntil { saved }
        var listed: List<PrinterEntity> = emptyList()
        model.printerProvider.getAll { listed = it }
        idleMainUntil { listed.isNotEmpty() }
        var primary = false
        model.printerProvider.setAsPrimary(listed.single { it.networkAddress == address }) { primary = it }
        idleMainUntil { primary }
        return model.printerProvider.getPrimaryPrinter()!!
    }

    /** A config item as the back office's config sync replays it. */
    /** A receipt with one line paid in cash, closed as the charge dialog's receipt flow closes it. */
    private fun closeReceipt(activity: MainActivity): EntityId {
        synced(EstablishmentConfigSection.SECTION_ID, EstablishmentConfigSection.KEY_ESTABLISHMENT_MARK, "PP1")
        synced(EstablishmentConfigSection.SECTION_ID, EstablishmentConfigSection.KEY_POS_MARK, "1")
        val cashId = "c0ffee0000000001"
        synced(PaymentMethodsConfigSection.SECTION_ID, "$cashId:${PaymentMethod.KEY_NAME}", "Gotovina")
        synced(PaymentMethodsConfigSection.SECTION_ID, "$cashId:${PaymentMethod.KEY_TYPE}", CashPaymentType.ID)
        synced(PaymentMethodsConfigSection.SECTION_ID, "$cashId:${PaymentMethod.KEY_ACTIVE}", true)
        val cash = model.configService.config.paymentMethods.getPaymentMethod(cashId)!!
        var receiptId: EntityId? = null
        model.receiptProvider.getNewReceipt { receiptId = it?._id }
        idleMainUntil { receiptId != null }
        val vatId = "0a7000000000025a"
        mapOf(VAT.KEY_LABEL to "PDV 25%", VAT.KEY_TYPE to VAT.VatType.NET_BASED_PERCENTAGE.name, VAT.KEY_RATE to "0.25",
            VAT.KEY_ACTIVE to true, VAT.KEY_VAT_GROUP to "CROVAT").forEach { (k, v) -> synced(VatsConfigSection.SECTION_ID, "$vatId:$k", v) }
        // a catalog product without a product code, as the back office syncs it
        val espresso = EntityId()
        model.storageService.replayData(CatalogItemAdapter.COLLECTION, espresso.toByteArray(), Document("type", 2).append("name", "Espresso")
            .append("price", 1.5).append("vatId", vatId).append("isProductForSale", true).append("deleted", false))
        var added = false
        model.receiptProvider.addProduct(receiptId!!, model.productProvider.getProductById(espresso)!!, BigDecimal("2")) { added = it }
        idleMainUntil { added }
        var paid = false
        model.receiptProvider.addPayment(receiptId!!, BigDecimal("3.00"), cash, "EUR") { _, e ->
            assertTrue("$e", e == null); paid = true
        }
        idleMainUntil { paid }
        var closed = false
        model.receiptProvider.close(receiptId!!, model.userService.currentUser!!, "EUR") { error ->
            activity.tryToPrintReceipt(error, receiptId!!, "EUR")
            assertTrue("$error", error == null || error is FiscalizationWarning); closed = true
        }
        idleMainUntil(30_000) { closed }
        return receiptId!!
    }

    /** The program started with its print service bound and the stand-in printer added as the primary network printer. */
    private fun startWithThePrimaryPrinter(): MainActivityCro {
        systemBindsPrintService()
        val activity = StartTestSupport.startMain()
        idleMainUntil { model.printServiceConnection.isConnected() }
        addPrimaryNetworkPrinter(printer.address)
        return activity
    }

    /** Statistics → shift report → the shift → print → "Print full report" (or [button]), as a user asks for it. */
    private fun printShiftReport(activity: MainActivityCro, button: Int = AlertDialog.BUTTON_POSITIVE) {
        val shiftReport = StartTestSupport.openShiftReport(activity)
        shiftReport.requireView().findViewById<View>(R.id.btnPrint).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    }

    @Test
    fun aClosedReceiptPrintsOnThePrimaryNetworkPrinter() {
        val activity = startWithThePrimaryPrinter()
        var opened = false
        model.cashRegisterService.openShift { _, _ -> opened = true }
        idleMainUntil { opened }
        closeReceipt(activity)
        idleMainUntil(30_000) { printer.jobs().isNotEmpty() }
        // printed once: the service's success reply takes the job off the queue the binder resends every second
        val settled = System.currentTimeMillis() + 2500
        idleMainUntil { System.currentTimeMillis() > settled }
        val text = EscPosPrinterStandIn.printedText(printer.jobs().single())
        // the method's name, the line, the total and the VAT recap (base 2,40 and 0,60 VAT in 3,00) of the closed receipt, under its number
        assertTrue(text, Regex("""Način plaćanja:\s+Gotovina""").containsMatchIn(text))
        assertTrue(text, Regex("""Broj računa:\s+1/PP1/1""").containsMatchIn(text))
        assertTrue(text, Regex("""Espresso\s+2 x 1,50 €\s+3,00 €""").containsMatchIn(text))
        assertTrue(text, Regex("""UKUPNO\s+3,00 €""").containsMatchIn(text))
        assertTrue(text, Regex("""PDV 25%\s+2,40 €\s+0,60 €""").containsMatchIn(text))

        // the shift's full report: the sales per user name the seller under a name label; the product without a code by its name alone
        printShiftReport(activity)
        idleMainUntil(30_000) { printer.jobs().size == 2 }
        val report = EscPosPrinterStandIn.printedText(printer.jobs()[1])
        assertTrue(report, Regex("""Promet po korisnicima\s+Naziv:\s+Ana\b""").containsMatchIn(report))
        assertTrue(report, report.contains("Espresso") && !report.contains("null"))

        // "Print per VAT group": the shift's net, tax and gross in cents
        printShiftReport(activity, AlertDialog.BUTTON_NEUTRAL)
        idleMainUntil(30_000) { printer.jobs().size == 3 }
        val vats = EscPosPrinterStandIn.printedText(printer.jobs()[2])
        assertTrue(vats, Regex("""Neto\s+2,40 €\s+Porez\s+0,60 €\s+Bruto\s+3,00 €""").containsMatchIn(vats))
    }

    @Test
    fun theCashRegisterBalanceCountsEveryDepositOfTheRange() {
        val activity = startWithThePrimaryPrinter()
        repeat(11) {
            var saved = false
            model.reportProvider.cashDeposit(false, false, BigDecimal.ONE) { ok, _ -> saved = ok == true }
            idleMainUntil { saved }
        }
        val end = Date(System.currentTimeMillis() + 60_000)
        PrintingBroadcasts.printCashRegisterBalanceReport(activity, Date(0), end)
        idleMainUntil(30_000) { printer.jobs().isNotEmpty() }
        val text = EscPosPrinterStandIn.printedText(printer.jobs().first())
        assertTrue(text, Regex("""Polozi\s+11,00 €""").containsMatchIn(text))

        // the shift balance's print data is made at once, not after a notification that never comes
        var data: CashRegisterBalancePrintData? = null
        thread(isDaemon = true) { data = CashRegisterBalancePrintData.create(model, Date(0), end, 0, 20) }
        idleMainUntil { data != null }
        assertEquals(11, data!!.depositReports.size)
    }

    /** The print service's answer to one job, as its callers' reply messenger gets it. */
    private fun printOn(service: EcrPrintServiceImpl, printerEntity: PrinterEntity): Int {
        var result: Int? = null
        val reply = Messenger(Handler(Looper.getMainLooper()) { result = it.what; true })
        service.messenger.send(Message.obtain(null, EcrPrintService.PRINT).apply {
            data.putSerializable(EcrPrintService.EXTRA_JOB, GenericPrintingJobs.createTestJob(printerEntity, service))
            replyTo = reply
        })
        idleMainUntil(30_000) { result != null }
        return result!!
    }

    private fun networkPrinter(address: String, configuration: PrinterConfigurations) = PrinterEntity(EntityId(), "P",
        configuration, connectionType = PrinterConnectionType.NETWORK.getId(), networkAddress = address)

    @Test
    fun aNetworkPrinterGetsItsCodePageTextFeedAndCutAndAnUnreachableOneIsReportedAsAnError() {
        idleMainUntil(30_000) { model.isPkiInitialized() } // the program's start has finished
        val service = Robolectric.buildService(EcrPrintServiceImpl::class.java).create().get()
        val esc = 0x1B.toByte(); val gs = 0x1D.toByte()

        // a printer with a cutter: reset, Kanji off, code page 45 (windows-1250), the text in that code page, a 10-line feed, a cut
        assertEquals(EcrPrintService.SuccessCodes.RESULT_SUCCESS.id, printOn(service, networkPrinter(printer.address, PrinterConfigurations.ESC_POS_80MM)))
        idleMainUntil { printer.jobs().size == 1 }
        val cut = printer.jobs()[0]
        assertArrayEquals(byteArrayOf(esc, 0x40, 0x1C, 0x2E, esc, 0x74, 45), cut.copyOfRange(0, 7))
        assertArrayEquals(byteArrayOf(esc, 0x64, 10, gs, 0x56, 1), cut.copyOfRange(cut.size - 6, cut.size))
        assertTrue(EscPosPrinterStandIn.printedText(cut).contains("Čč-Ćć-Đđ"))

        // one without a cutter gets no cut after the feed
        assertEquals(EcrPrintService.SuccessCodes.RESULT_SUCCESS.id, printOn(service, networkPrinter(printer.address, PrinterConfigurations.NONE)))
        idleMainUntil { printer.jobs().size == 2 }
        val noCut = printer.jobs()[1]
        assertArrayEquals(byteArrayOf(esc, 0x64, 10), noCut.copyOfRange(noCut.size - 3, noCut.size))

        // nothing listens at the printer's address: the job is answered with a network error, not as printed
        val gone = printer.address
        printer.close()
        val error = printOn(service, networkPrinter(gone, PrinterConfigurations.ESC_POS_80MM))
        assertTrue("$error", error == EcrPrintService.SuccessCodes.NETWORK_SOCKET_ERROR.id || error == EcrPrintService.SuccessCodes.NETWORK_CONNECTION_ERROR.id)
    }

    @Test
    fun aPairedPrinterOfTheUncategorizedPrinterClassIsFound() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("RPP02N")
        // major class 0x1F00 (uncategorized), full device class 0x1F1C
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass::class.java, ClassParameter.from(Int::class.javaPrimitiveType, 0x1F1C)))
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))
        var found: Set<PrinterDiscoveryEntity>? = null
        val discovery = thread(isDaemon = true) {
            try {
                BluetoothPrinterDiscovery(object : DiscoveryCallback {
                    override fun reportPrinters(foundPrinters: Set<PrinterDiscoveryEntity>) { found = foundPrinters.toSet() }
                    override fun reportError(errorCode: Int) {}
                    override fun onStart() {}
                    override fun onFinish() {}
                }, mutableListOf()).run()
            } catch (e: InterruptedException) {}
        }
        idleMainUntil { found != null }
        discovery.interrupt()
        assertEquals(listOf("00:11:22:33:44:55"), found!!.map { it.printerEntity.btAddress })
    }
}
