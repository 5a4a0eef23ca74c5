/*
 * Robolectric tests of the fiscalization settings, run against one back office started once for
 * the whole class. The first test imports a PKCS12 certificate through the document picker, sees a
 * wrong password refused, then exports the certificate to the cloud. The second checks the export
 * dialog's password rules. The third sets MER as the fiscalization provider after MER checks its
 * login. The helpers open the screen through the settings tabs, put the device's licence and
 * storage state in place, open the export dialog, and answer the folder picker. They then read the
 * copy the back office keeps under the licence and decrypt it back to a key. device must run
 * before an export, because the stored copy is looked up by the licence it writes.
 */
package com.torratix.ecr.cro.fisc

import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.torratix.ecr.cro.ProgramTest
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.StartTestSupport
import com.torratix.ecr.cro.StartTestSupport.idleMainUntil
import com.torratix.ecr.cro.StartTestSupport.model
import com.torratix.ecr.cro.StartTestSupport.synced
import com.torratix.ecr.cro.StartTestSupport.settings
import com.torratix.ecr.cro.StartTestSupport.openTab
import com.torratix.ecr.cro.StartTestSupport.dialog
import com.torratix.ecr.cro.fiscalization.FiscalizerCro
import com.torratix.ecr.cro.screenSettings.fiscalization.FiscalizationFragmentCro
import com.torratix.ecr.views.snacks.SnackManager
import backoffice.BackOffice
import backoffice.CertificateCloud
import com.google.android.material.textfield.TextInputLayout
import com.torratix.ecr.cro.screenSettings.fiscalization.ExportCertCloudDialogFragment
import com.torratix.ecr.cro.fiscalization.Pkcs12KeyStoreLoader
import android.content.DialogInterface
import android.widget.AutoCompleteTextView
import com.torratix.ecr.cro.screenSettings.fiscalization2.Fiscalization2FragmentCro
import com.torratix.ecr.cro.screenSettings.fiscalization2.Fiscalization2Prefs
import com.torratix.ecrmodel.config.entities.InformationProviderType
import mer.MerServiceStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.ByteArrayInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The fiscalization settings, from the drawer's settings button through the company tab's fiscalization screens. */
class FiscalizationSettingsTest : ProgramTest() {
    companion object {
        private const val LICENCE = "licence-7"
        private lateinit var office: BackOffice
        @BeforeClass @JvmStatic fun backOffice() { office = StartTestSupport.startBackOffice() }
    }

    /**
     * Returns null while no snack is shown. The tests poll this text for success and error
     * messages.
     */
    private fun snackText(): String? = SnackManager.activeSnackView?.findViewById<TextView>(R.id.snackView)?.text?.toString()

    /** The company tab's fiscalization screen, open in settings. */
    private fun fiscalizationScreen(): FiscalizationFragmentCro {
        val settings = settings()
        // Opens the company tab, then its fiscalization tab, both found by their localized labels.
        // The cast fails if the tab holds a different fragment.
        return openTab(openTab(settings, settings.getString(R.string.settings_tab_company)),
            settings.getString(R.string.fiscalization_label)) as FiscalizationFragmentCro
    }

    /**
     * The device's licence as the onboarding wizard left it; its shared storage; the app known by its uid, which holds
     * no all-files access (it asks for none).
     */
    private fun device(activity: Activity) {
        // commit writes synchronously, so the licence is stored before the export reads it.
        activity.getSharedPreferences("SHARED_PREFERENCES", 0).edit().putString("LICENSE_ID", LICENCE).commit()
        ShadowEnvironment.addExternalDir("emulated")
        // Maps the app's uid to its package so the app-ops lookup below resolves for this app.
        shadowOf(activity.packageManager).setPackagesForUid(activity.applicationInfo.uid, activity.packageName)
        // MODE_DEFAULT for all-files access means the app is not granted it.
        shadowOf(activity.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            activity.applicationInfo.uid, activity.packageName, AppOpsManager.MODE_DEFAULT)
    }

    /** The export dialog the screen's cloud export button opens. */
    private fun exportDialog(screen: FiscalizationFragmentCro): View {
        // Clicking opens the dialog through a fragment transaction, so the test polls by tag until
        // its view exists.
        screen.requireView().findViewById<View>(R.id.exportCertificateCloud).performClick()
        var export: ExportCertCloudDialogFragment? = null
        idleMainUntil {
            export = screen.parentFragmentManager.findFragmentByTag("export_cloud_request") as? ExportCertCloudDialogFragment
            export?.view != null
        }
        return export!!.requireView()
    }

    /**
     * setText replaces the field's whole content, so each call overwrites the previous attempt.
     */
    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** The user picks a folder in the system's folder picker, where the program writes a copy before sending it. */
    private fun pickFolderAndAwaitExport(activity: Activity): String {
        var tree: Intent? = null
        // also stores the intent while the condition checks it, so the poll ends on the first
        // activity started for a result.
        idleMainUntil { shadowOf(activity).nextStartedActivityForResult?.intent?.also { tree = it } != null }
        assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", tree!!.action)
        // Answers the picker with a tree URI in external storage, as a user choosing a folder
        // would.
        shadowOf(activity).receiveResult(tree, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ACertificates")))
        idleMainUntil(clockStepMillis = 100) { snackText() == activity.getString(R.string.lbl_export_certificate_success) }
        // Returns the copy the back office now keeps under the licence. The non-null assertion
        // fails if the export did not reach it.
        return CertificateCloud.of(office).certificateOf(LICENCE)!!
    }

    /** The private key of the PKCS12 in [exported], which the program decrypts and opens with [password]. */
    private fun keyOf(screen: FiscalizationFragmentCro, exported: String, password: String): Any? {
        // The presenter decrypts the exported text with the password into PKCS12 bytes. These are
        // loaded with the same password, and the key is read under the first alias.
        val store = Pkcs12KeyStoreLoader.loadPkcs12(screen.presenterCro.decryptBouncy(exported, password)!!, password.toCharArray())
        return store.getKey(store.aliases().nextElement(), password.toCharArray())
    }

    @Test
    fun aCertificateIsImportedWithItsPasswordAfterAWrongOneIsRefusedThenExportedToTheCloud() {
        val fiscalization = fiscalizationScreen()
        val view = fiscalization.requireView()
        val activity = fiscalization.requireActivity()
        // Before any import, the status shows that no certificate is imported.
        assertEquals(activity.getString(R.string.fiscalization_certificate_not_imported), view.findViewById<TextView>(R.id.certStatus).text.toString())

        // the user picks the .p12 file in the system's document picker
        val certificate = FiscalizationTest.Certificate(FiscalizationTest.COMPANY_OIB)
        val file = Uri.parse("content://com.android.providers.downloads.documents/document/7")
        // Registers the certificate bytes under the document URI, so reading that URI through the
        // content resolver returns them.
        shadowOf(activity.contentResolver).registerInputStream(file, ByteArrayInputStream(certificate.bytes))
        view.findViewById<View>(R.id.importCertificateButton).performClick()
        var pick: Intent? = null
        idleMainUntil { shadowOf(activity).nextStartedActivityForResult?.intent?.also { pick = it } != null }
        // The picker must ask for a PKCS12 document. Action and MIME type are compared as one
        // pair.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT to "application/x-pkcs12", pick!!.action to pick!!.type)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(file))
        idleMainUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

        // a wrong password is refused in the dialog and nothing is stored
        dialog.findViewById<EditText>(R.id.editCertPass).setText(certificate.password + "x")
        dialog.findViewById<View>(R.id.saveCertPassButton).performClick()
        idleMainUntil(clockStepMillis = 100) { snackText() == activity.getString(R.string.fiscalization_wrong_pass_error) }
        // After a refusal the dialog stays open for another try, and the service still holds no
        // certificate.
        assertTrue(dialog.isShowing)
        assertFalse(model.fiscalizationService.hasCertificate())

        // the right one: the certificate is stored with its password, so the fiscal service signs with its key, and the
        // screen shows its owner's OIB and validity
        dialog.findViewById<EditText>(R.id.editCertPass).setText(certificate.password)
        dialog.findViewById<View>(R.id.saveCertPassButton).performClick()
        idleMainUntil(clockStepMillis = 100) { !dialog.isShowing }
        // The stored bytes and password are exactly the imported ones, and the fiscalizer gets the
        // certificate's own private key from them.
        assertArrayEquals(certificate.bytes, model.fiscalizationService.getCertificate())
        assertEquals(certificate.password, model.fiscalizationService.getCertificatePassword())
        val fiscalizer = model.fiscalizationService.fiscalizer as FiscalizerCro
        assertEquals(certificate.privateKey, fiscalizer.getPrivateKey(model.fiscalizationService.getCertificate()!!,
            model.fiscalizationService.getCertificatePassword()!!.toCharArray()))
        val status = view.findViewById<TextView>(R.id.certStatus).text.toString()
        // The certificate's expiry is expected one day from now, shown as dd.MM.yyyy.
        val validTo = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis() + 86_400_000L))
        assertTrue(status, status.startsWith(activity.getString(R.string.fiscalization_certificate_imported)))
        // The status starts with the imported label and contains both the owner's OIB and that
        // expiry date.
        assertTrue(status, status.contains(FiscalizationTest.COMPANY_OIB) && status.contains(validTo))

        // exported to the cloud under the device's licence, protected by the certificate's password: the back office
        // keeps it, and it opens with that password to the same key
        device(activity)
        val export = exportDialog(fiscalization)
        assertEquals(activity.getString(R.string.fiscalization_certificate_password_hint),
            export.findViewById<EditText>(R.id.certificatePassword).hint?.toString())
        export.type(R.id.certificatePassword, certificate.password)
        export.findViewById<View>(R.id.confirmExport).performClick()
        // The copy kept by the back office opens with the certificate's own password to the same
        // key.
        assertEquals(certificate.privateKey, keyOf(fiscalization, pickFolderAndAwaitExport(activity), certificate.password))
    }

    @Test
    fun theExportTakesTheCertificatesPasswordOrAnAdministratorsConfirmedNewOneOf13To30Characters() {
        val fiscalization = fiscalizationScreen()
        val activity = fiscalization.requireActivity()
        device(activity)
        val export = exportDialog(fiscalization)
        val confirm = export.findViewById<View>(R.id.confirmExport)
        fun refusedWith(message: Int) = idleMainUntil(clockStepMillis = 100) { snackText() == activity.getString(message) }
        // With the password empty, the error shows on the field itself and not as a snack.
        confirm.performClick()
        assertEquals(activity.getString(R.string.error_field_empty), export.findViewById<TextInputLayout>(R.id.passwordInputLayout).error)
        // Any password is refused while no certificate is stored.
        export.type(R.id.certificatePassword, "lozinka")
        confirm.performClick()
        refusedWith(R.string.certificate_not_imported)

        val certificate = FiscalizationTest.Certificate(FiscalizationTest.COMPANY_OIB)
        var stored = false
        // The callback gets null on success. The test waits for it before going on.
        model.fiscalizationService.storeCertificate(certificate.bytes, certificate.password) { stored = it == null }
        idleMainUntil { stored }
        // Once a certificate is stored, a password other than its own is refused.
        export.type(R.id.certificatePassword, certificate.password + "x")
        confirm.performClick()
        refusedWith(R.string.wrong_cert_password_missmatch)

        // an administrator may give the copy a new password: 13 to 30 characters, typed twice alike
        export.findViewById<CompoundButton>(R.id.changePasswordSwitch).isChecked = true
        // 12 and 31 characters fall just outside 13 to 30, so both get the length error even when
        // the two fields match.
        for (short in listOf("a".repeat(12), "a".repeat(31))) {
            export.type(R.id.certificatePassword, short)
            export.type(R.id.confirmCertPassword, short)
            confirm.performClick()
            assertEquals(activity.getString(R.string.msg_password_lenght), export.findViewById<TextInputLayout>(R.id.passwordInputLayout).error)
        }
        // Only the first field changes to 13 characters. The confirmation still holds 31, so the
        // mismatch snack shows and nothing reaches the back office.
        export.type(R.id.certificatePassword, "a".repeat(13))
        confirm.performClick()
        refusedWith(R.string.msg_password_missmatch)
        assertNull(CertificateCloud.of(office).certificateOf(LICENCE))
        // Both fields now hold the same 13 characters, so the export goes through, and the copy
        // opens with the new password rather than the certificate's own.
        export.type(R.id.confirmCertPassword, "a".repeat(13))
        confirm.performClick()
        assertEquals(certificate.privateKey, keyOf(fiscalization, pickFolderAndAwaitExport(activity), "a".repeat(13)))
    }

    @Test
    fun merIsChosenWithItsLoginWhichMerChecksBeforeItIsSaved() {
        // MER will accept only this user and password for the company OIB. Any other password is
        // refused.
        MerServiceStandIn.of(office).registerAccount(FiscalizationTest.COMPANY_OIB, "firma", "tajna-firme")
        val settings = settings()
        // The company's OIB and VAT-payer flag are synced before the 2.0 tab is opened.
        synced("company", "vat_id", FiscalizationTest.COMPANY_OIB)
        synced("company", "vat_payer", true)
        val screen = openTab(openTab(settings, settings.getString(R.string.settings_tab_company)),
            settings.getString(R.string.fiscalization2_0_label)) as Fiscalization2FragmentCro
        val view = screen.requireView()
        val activity = screen.requireActivity()
        val status = view.findViewById<TextView>(R.id.providerStatus)
        // The provider status stays hidden while no provider is set.
        assertEquals(View.GONE, status.visibility)

        /** The user picks MER in the provider list, types the login in the dialog that opens and confirms it. */
        fun chooseMer(user: String, password: String) {
            // Remembers the last dialog so the wait below accepts only a newly shown one.
            val previous = ShadowDialog.getLatestDialog()
            val list = view.findViewById<AutoCompleteTextView>(R.id.spinnerDropDown)
            list.showDropDown()
            StartTestSupport.idleMain()
            // Selects the list's second entry, which the test takes to be MER. performCompletion
            // then applies the selection as a user tap would.
            list.listSelection = 1
            StartTestSupport.idleMain()
            list.performCompletion()
            idleMainUntil { ShadowDialog.getLatestDialog().let { it !== previous && it?.isShowing == true } }
            val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            dialog.findViewById<EditText>(R.id.inputUsername)!!.setText(user)
            dialog.findViewById<EditText>(R.id.inputPassword)!!.setText(password)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }

        // a wrong password: MER refuses it, nothing is saved and the provider stays none
        chooseMer("firma", "kriva-lozinka")
        idleMainUntil(clockStepMillis = 100) { snackText() == activity.getString(R.string.fiscalization_wrong_credentials_error) }
        // A refused login leaves both stored credentials null and the provider NONE.
        assertEquals(null to null, Fiscalization2Prefs.getMerCredentials(activity))
        assertEquals(InformationProviderType.NONE, model.configService.config.fiscalization.fiscalisationProvider)
        assertEquals(View.GONE, status.visibility)

        // the right one: saved, MER is the provider, and the screen shows the logged-in user
        chooseMer("firma", "tajna-firme")
        // A saved login makes the status visible, which ends the wait.
        idleMainUntil(clockStepMillis = 100) { status.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.saved), snackText())
        assertEquals("firma" to "tajna-firme", Fiscalization2Prefs.getMerCredentials(activity))
        assertEquals(InformationProviderType.MER, model.configService.config.fiscalization.fiscalisationProvider)
        // The status names the logged-in user, and the change-password button appears.
        assertEquals(activity.getString(R.string.eracun_logged_ok, "firma"), status.text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.btnChangeMerPassword).visibility)
    }
}
