/*
 * Drives the program's settings screen under Robolectric the way a user would, tapping through its
 * tabs and dialogs, and then checks what was stored in the shared model's config, shared
 * preferences, user service, partner adapter, or the backup archive written to Downloads. Every
 * test starts with settings(), and openTab and dialog then reach fragments by tab title and by
 * fragment tag. The later checks poll with idleMainUntil instead of reading once. The companion
 * sets up the back office once for the whole class, and its two invoice type codes are the rows
 * the invoice types tab shows. The backUp helper goes from the Backup button through the folder
 * picker to the password dialog, and two tests inspect what it writes.
 */
package com.torratix.ecr.cro.settings

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.Fragment
import com.torratix.ecr.cro.ProgramTest
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.StartTestSupport
import com.torratix.ecr.cro.StartTestSupport.synced
import com.torratix.ecr.cro.StartTestSupport.settings
import com.torratix.ecr.cro.StartTestSupport.openTab
import com.torratix.ecr.cro.StartTestSupport.dialog
import com.torratix.ecr.cro.StartTestSupport.idleMainUntil
import com.torratix.ecr.cro.StartTestSupport.model
import com.torratix.ecr.cro.screenSettings.paymentMethods.PaymentMethodsFragmentCro
import com.torratix.ecr.cro.screenSettings.vatgroups.AddConsumptionTaxFragmentCro
import com.torratix.ecr.cro.screenSettings.vatgroups.VatGroupsFragmentCro
import com.torratix.ecr.screenSettings.paymentMethods.PaymentMethodDialogFragment
import com.torratix.ecr.screenSettings.cashregister.AddHeaderFooterDialogFragment
import com.torratix.ecr.SharedPreferencesUtils
import com.torratix.ecr.views.Numpad
import com.torratix.ecr.cro.screenSettings.userList.UserDialogFragmentCro
import com.torratix.ecr.screenSettings.userList.NewUserPinDialogFragment
import com.google.android.material.textfield.TextInputLayout
import android.app.AlertDialog
import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.robolectric.Shadows.shadowOf
import com.torratix.ecr.cro.screenSettings.backup.BackupFragmentCro
import com.torratix.ecr.screenSettings.backup.CreateBackupDialogFragment
import org.robolectric.shadows.ShadowAlertDialog
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.userBreak.UserTimeTrackingAdapter
import com.torratix.ecrmodel.entity.partners.PartnerAdapter
import com.torratix.ecr.cro.screenSettings.partners.PartnersDialogFragmentCro
import com.torratix.ecr.screenSettings.partners.PartnersDataTable
import org.bson.BsonBinary
import org.bson.Document
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.File
import java.nio.file.Files
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import org.junit.BeforeClass
import org.junit.Test

/** The settings jobs, from the drawer's settings button through the screen's tabs and dialogs. */
class SettingsJobsTest : ProgramTest() {
    companion object {
        @BeforeClass @JvmStatic fun backOffice() {
            // The codes are registered in this order, and the invoice tab test expects its first
            // two rows in the same order.
            StartTestSupport.startBackOffice().apply { registerInvoiceTypeCode("380", "Račun"); registerInvoiceTypeCode("386", "Račun za predujam") }
        }
    }

    @Test
    fun aConsumptionTaxAndAPaymentMethodAreAddedAndAnInvoiceTypeSwitchedOn() {
        val settings = settings()
        val general = openTab(settings, "General")
        val vats = openTab(general, "Vat groups") as VatGroupsFragmentCro
        vats.requireView().findViewById<View>(R.id.createNewVatFab).performClick()
        // The dialog is found by its fragment tag under the VAT groups fragment.
        val tax = dialog<AddConsumptionTaxFragmentCro>(vats, "VatGroupsFragmentAddConsumptionTaxFragmentCro")
        "200".forEach { tax.requireView().findViewById<EditText>(R.id.consumptionTaxPercentage).append(it.toString()) }
        tax.requireView().findViewById<View>(R.id.confirmButton).performClick()
        // A null view means the dialog has been dismissed, so the confirm went through before the
        // config is polled.
        idleMainUntil { tax.view == null }
        // compareTo is used because BigDecimal.equals also compares scale: 0.02 and 0.020 are not
        // equal by equals but compare as 0. The wait ends only when a VAT labelled "PNP 2…" has
        // rate 0.02, the value expected from the typed "200".
        idleMainUntil { model.configService.config.vats.findConfigurables().any { it.label?.startsWith("PNP 2") == true && it.rate?.compareTo(BigDecimal("0.02")) == 0 } }

        val methods = openTab(general, "Payment methods") as PaymentMethodsFragmentCro
        methods.requireView().findViewById<View>(R.id.createNewPaymentMethodFab).performClick()
        val method = dialog<PaymentMethodDialogFragment>(methods, "${PaymentMethodsFragmentCro.TAG}PAYMENT_METHOD_DIALOG_FRAGMENT_CRO")
        method.requireView().findViewById<EditText>(R.id.paymentMethodNameInputEditText).setText("Bon")
        method.requireView().findViewById<View>(R.id.confirmButton).performClick()
        idleMainUntil { method.view == null }
        // The new method is looked up by its name "Bon" in the config.
        idleMainUntil { model.configService.config.paymentMethods.getPaymentMethods().any { it.name == "Bon" } }

        // the invoice types the back office holds (fetched at the start); the one switched on is saved
        val invoices = openTab(general, settings.getString(R.string.payment_type_name_Bank_transfer))
        // This tab's title comes from a string resource, not a literal like the other tabs.
        val types = invoices.requireView().findViewById<RecyclerView>(R.id.rvInvoiceTypes)
        val rows = (0 until 2).map { position ->
            var row: View? = null
            // A RecyclerView binds holders only for rows near the visible window, and
            // findViewHolderForAdapterPosition returns null for unbound rows. So each position is
            // scrolled to and polled until its row exists.
            idleMainUntil { types.scrollToPosition(position); row = types.findViewHolderForAdapterPosition(position)?.itemView; row != null }
            row!!
        }
        // Each row reads as "code description", in adapter order.
        assertEquals(listOf("380 Račun", "386 Račun za predujam"),
            rows.map { "${it.findViewById<TextView>(R.id.tvCode).text} ${it.findViewById<TextView>(R.id.tvDesc).text}" })
        // Row 1 is code 386. The wait below expects defaultInvoiceTypeCodes to be exactly that
        // row's text, so after the save only row 1 is switched on.
        rows[1].findViewById<View>(R.id.switchVisible).performClick()
        invoices.requireView().findViewById<View>(R.id.btnSaveInvoiceTypes).performClick()
        idleMainUntil { model.configService.config.fiscalization.defaultInvoiceTypeCodes == "386 Račun za predujam" }

        // the receipt header's two lines are deleted and saved: no header is stored
        val preferences = settings.requireContext().applicationContext
        // The header is set to two lines split by a newline, so two presses of deleteLastLine
        // below remove all of it.
        SharedPreferencesUtils.setReceiptHeaderToSharedPreference(preferences, "Obrt Lipa\nIlica 1")
        val cashRegister = openTab(general, "Cash register")
        cashRegister.requireView().findViewById<View>(R.id.addHeader).performClick()
        val header = dialog<AddHeaderFooterDialogFragment>(cashRegister, "CashRegisterSettingsFragmentAddHeaderFooterDialogFragment")
        repeat(2) { header.requireView().findViewById<View>(R.id.deleteLastLine).performClick() }
        header.requireView().findViewById<View>(R.id.saveHeaderFooter).performClick()
        idleMainUntil { header.view == null }
        // An empty string, not a leftover line, is what the save is expected to store.
        assertEquals("", SharedPreferencesUtils.getReceiptHeaderFromSharedPreference(preferences))
    }

    /**
     * Sets each field by id in the order given. An id that is not in the view makes findViewById
     * return null, and setText then throws.
     */
    private fun type(screen: Fragment, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> screen.requireView().findViewById<EditText>(id).setText(text) }

    @Test
    fun theCompanyRefusesAMalformedOibAndTakesAGoodOneThenAUserIsAddedWithAPinAndAPartnerEdited() {
        val settings = settings()
        // a supplier the back office syncs, edited at the end
        val partner = EntityId()
        // The partner is inserted the way sync replays it, with its id wrapped as BsonBinary.
        model.storageService.replayData(PartnerAdapter.COLLECTION, BsonBinary(partner.toByteArray()), Document("name", "Ana Horvat")
            .append("companyId", "12345678903").append("isSupplier", true).append("clientType", "RESIDENTIAL"))
        val company = openTab(settings, "Company")
        val establishment = openTab(company, "Company")
        establishment.requireView().findViewById<View>(R.id.vatPayerSwitch).performClick()
        // With the VAT payer switch on, the IBAN field is expected to show the hint_iban hint.
        assertEquals(establishment.getString(R.string.hint_iban),
            establishment.requireView().findViewById<EditText>(R.id.ibanEditText).hint?.toString())
        type(establishment, R.id.companyNameEditText to "Obrt Lipa", R.id.addressLine1EditText to "Ilica 1",
            R.id.cityEditText to "Zagreb", R.id.zipPostalCodeEditText to "10000", R.id.vatIdEditText to "1234567890")
        establishment.requireView().findViewById<View>(R.id.saveCompanyConfig).performClick()
        // A ten-digit vatId puts an error on its input layout, and no confirm dialog opens
        // (checked next).
        assertNotNull(establishment.requireView().findViewById<TextInputLayout>(R.id.vatIdTextView).error)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        type(establishment, R.id.vatIdEditText to "12345678903")
        establishment.requireView().findViewById<View>(R.id.saveCompanyConfig).performClick()
        // An eleven-digit vatId passes, and the save then asks for confirmation. The company is
        // stored only after its positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMainUntil { model.configService.config.company.vatId == "12345678903" }
        assertEquals("Obrt Lipa", model.configService.config.company.name)

        val users = openTab(company, "Users")
        users.requireView().findViewById<View>(R.id.createNewUserFab).performClick()
        val user = dialog<UserDialogFragmentCro>(users, "UserListFragmentUserDialogFragment")
        type(user, R.id.usernameInputEditText to "Ivo", R.id.oibInputEditText to "69356287189", R.id.printNameInputEditText to "Ivo I.")
        user.requireView().findViewById<View>(R.id.buttonNext).performClick()
        val pin = dialog<NewUserPinDialogFragment>(user, "UserDialogFragmentNewUserPinDialog")
        "13571357".forEach { pin.requireView().findViewById<Numpad>(R.id.pinNumpad).onKeyPressed(it.toString()) }
        idleMainUntil(clockStepMillis = 100) { user.view == null }
        val ivo = model.userService.getUserFromUserName("Ivo")!!
        assertTrue(model.userService.verifyPin("1357", ivo.pin))
        // The OIB typed in the dialog ends up on the user's croatiaLocalization.
        assertEquals("69356287189", ivo.croatiaLocalization?.oib)

        // a partner's Edit shows its OIB; a changed address is stored with one Save
        val partners = openTab(company, company.getString(R.string.settings_partners))
        // recyclerView is nullable here and is expected to be set once the tab's view exists.
        val rows = partners.requireView().findViewById<PartnersDataTable>(R.id.dataTablePartners).recyclerView!!
        idleMainUntil { rows.findViewHolderForAdapterPosition(0) != null }
        // Opens row 0's action menu and picks the item titled with the Edit string.
        StartTestSupport.popupAction(rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.actionsButton)) {
            it.title == company.getString(R.string.button_edit) }
        val edit = dialog<PartnersDialogFragmentCro>(partners, "PartnersFragmentPartnersDialogFragment")
        assertEquals("12345678903", edit.requireView().findViewById<EditText>(R.id.companyIdText).text.toString())
        type(edit, R.id.address1Text to "Ilica 2")
        edit.requireView().findViewById<View>(R.id.confirmButton).performClick()
        // Both conditions must hold: the address is stored and the dialog has closed, which shows
        // that one Save was enough.
        idleMainUntil { PartnerAdapter().findPartnerById(partner)?.addressLine1 == "Ilica 2" && edit.view == null }
    }

    /** Backs up with the password lozinka12, the device's Downloads (its media store) writing the archive to [downloads]. */
    private fun backUp(downloads: OutputStream): BackupFragmentCro {
        val settings = settings()
        // Anything the backup writes to this Downloads content URI goes into [downloads], so a
        // test can read the archive or make the writes fail.
        shadowOf(settings.requireContext().contentResolver)
            .registerOutputStream(Uri.parse("content://media/external/downloads/1"), downloads)
        val backup = openTab(openTab(settings, "Device"), "Backup") as BackupFragmentCro
        backup.requireView().findViewById<View>(R.id.btnBackItUp).performClick()
        // the user picks the folder in the system's document tree picker
        val activity = backup.requireActivity()
        var pick: Intent? = null
        // The picker intent is captured inside the poll, because the backup starts it only after
        // the button's work has run.
        idleMainUntil { shadowOf(activity).nextStartedActivityForResult?.intent?.also { pick = it } != null }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick!!.action)
        // A tree URI is returned as the user's folder choice with RESULT_OK, and this opens the
        // password dialog.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ABackups")))
        val passwordDialog = dialog<CreateBackupDialogFragment>(backup, "BackupFragmentBackupFileDetailsDialogFragment")
        repeat(2) {
            type(passwordDialog, R.id.etPassword to "lozinka12")
            passwordDialog.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        }
        return backup
    }

    @Test
    fun aBackupIsZippedWithItsPassword() {
        val downloads = ByteArrayOutputStream()
        backUp(downloads)
        // The archive is complete only when the result dialog shows and bytes have reached the
        // stream, so both are awaited.
        idleMainUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true && downloads.size() > 0 }

        // the archive opens with the password only, and holds the collections: the administrator among the users
        val archive = File.createTempFile("backup", ".zip").apply { writeBytes(downloads.toByteArray()) }
        assertTrue(ZipFile(archive).isEncrypted)
        val out = Files.createTempDirectory("restore").toFile()
        // A password differing in one character is refused with ZipException.
        assertThrows(ZipException::class.java) { ZipFile(archive, "lozinka13".toCharArray()).extractAll(out.path) }
        ZipFile(archive, "lozinka12".toCharArray()).extractAll(out.path)
        // The administrator's pin config key is "<admin id>:pin", and finding it in a configitems
        // file shows the users' config was included.
        assertTrue(out.walk().any { it.isFile && it.name.startsWith("configitems") && it.readText().contains("$admin:pin") })
    }

    @Test
    fun aBackupThatDownloadsCannotTakeIsNotReportedAsCreated() {
        // Every write throws, as when Downloads runs out of space.
        val backup = backUp(object : OutputStream() { override fun write(b: Int) { throw IOException("No space left on device") } })
        idleMainUntil { backup.progressDialog?.isShowing == false }
        // The main looper is run once more so any dialog posted after the progress dialog closes
        // is shown before the title is read.
        StartTestSupport.idleMain()
        assertNotEquals(backup.getString(R.string.backup_title_backup_created), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title?.toString())
    }

    /** The administrator that StartTestSupport.logIn signs in. */
    private val admin = EntityId("a1b2c3d4e5f60718").toHexString()

    /** The administrator clocks in, then starts [interval] (a lunch or other); returns the time tracking once both are stored. */
    private fun clockedInThen(interval: UserTimeTrackingAdapter.(String) -> Unit): UserTimeTrackingAdapter {
        // The settings screen is opened first, as in the other tests, before tracking is built on
        // the shared model.
        settings()
        val tracking = UserTimeTrackingAdapter(model)
        tracking.clockIn(admin)
        idleMainUntil { tracking.isUserClockedIn(admin) != null }
        // [interval] has the adapter as its receiver, so callers pass lunchIn or otherIn and this
        // helper does not need to know which.
        tracking.interval(admin)
        // This check returns non-null for either kind of interval, so the same wait covers both
        // tests.
        idleMainUntil { tracking.isLunchBreakOtherInProgress(admin) != null }
        return tracking
    }

    @Test
    fun aLunchStartedAfterClockingInIsTheLunchInProgress() {
        assertNotNull(clockedInThen { lunchIn(it) }.isLunchInProgress(admin)?.lunchStart)
    }

    @Test
    fun anOtherIntervalStartedAfterClockingInIsTheOneInProgress() {
        assertNotNull(clockedInThen { otherIn(it) }.isOtherInProgress(admin)?.otherStart)
    }

    @Test
    fun aFirstReceiptNumberPastTheIntegerRangeIsNotTakenAndTheSaveGoesOn() {
        val cashRegister = openTab(openTab(settings(), "General"), "Cash register")
        // 99999999999 is larger than Int.MAX_VALUE (2147483647), so it cannot be taken as the
        // first receipt number.
        type(cashRegister, R.id.cashRegisterManualReceiptNumberStartEditText to "99999999999")
        // The cash popup switch is toggled so the test can show the rest of the form was still
        // saved.
        val popup = cashRegister.requireView().findViewById<android.widget.CompoundButton>(R.id.cashPopupSwitch).apply { performClick() }
        cashRegister.requireView().findViewById<View>(R.id.saveCashRegister).performClick()
        assertNull(model.configService.config.receipts.manualReceiptNumberStart)
        // The stored flag matching the switch shows the save continued after the number was
        // dropped.
        assertEquals(popup.isChecked, model.configService.config.businessOptions.cashPopupEnable)
    }
}
