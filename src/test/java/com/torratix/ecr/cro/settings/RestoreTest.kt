/*
 * Drives the backup tab's restore end to end under Robolectric: a backup is made through the
 * pickers and the password dialog, then restored, and the back office is checked for the restore
 * it received. The helpers run in order: backupTab opens the tab, backUp captures the archive the
 * device writes to Downloads, restore puts that archive behind a picked document and answers both
 * pickers, and type fills the password dialog. The shared preference flag read by restoring tracks
 * the restore's progress. Payment methods serve as the data that shows whether a restore took
 * effect. DeviceMediaStore replaces the media store provider once, so the restore's
 * delete-then-write of its Downloads copy goes through.
 */
package com.torratix.ecr.cro.settings

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.provider.MediaStore
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import backoffice.BackOffice
import backoffice.Restores
import com.torratix.ecr.cro.ProgramTest
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.StartTestSupport
import com.torratix.ecr.cro.StartTestSupport.idleMainUntil
import com.torratix.ecr.cro.StartTestSupport.model
import com.torratix.ecr.cro.StartTestSupport.synced
import com.torratix.ecr.cro.StartTestSupport.settings
import com.torratix.ecr.cro.StartTestSupport.openTab
import com.torratix.ecr.cro.StartTestSupport.dialog
import com.torratix.ecr.cro.screenSettings.backup.BackupFragmentCro
import com.torratix.ecr.screenSettings.backup.CreateBackupDialogFragment
import com.torratix.ecr.screenSettings.backup.RestoreBackupDialogFragment
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.fiscalizationError.FiscalizationErrorEntity
import com.torratix.ecrmodel.fiscalization.FiscalizationError
import com.torratix.ecrmodel.storage.MongoDBManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Collections
import java.util.Date

/** The backup tab's restore: the archive goes to the back office, which later tells the device to replay it. */
class RestoreTest : ProgramTest() {
    companion object {
        /**
         * Set once before any test runs and shared by both tests, so requests from the first test
         * are still on record when the second runs.
         */
        lateinit var office: BackOffice
        @BeforeClass @JvmStatic fun backOffice() { office = StartTestSupport.startBackOffice() }
    }

    /** Settings, Device, Backup: the backup tab of the main screen. */
    private fun backupTab(): BackupFragmentCro = openTab(openTab(settings(), "Device"), "Backup") as BackupFragmentCro

    /** The next picker the tab opens, answered with [uri] as the user's choice; returns the picker's action. */
    private fun pick(tab: Fragment, uri: String): String {
        val activity = tab.requireActivity()
        // Captured inside the wait, so the intent that was found is the same one that is answered
        // and whose action is returned.
        var intent: Intent? = null
        // Reading nextStartedActivityForResult consumes the recorded start, so the intent is
        // stored as soon as it is seen rather than read a second time.
        idleMainUntil { shadowOf(activity).nextStartedActivityForResult?.intent?.also { intent = it } != null }
        // Stands for the user confirming the picker: RESULT_OK with the chosen URI as the result's
        // data.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
        // Not null here, because the wait above ends only once an intent was captured. Callers use
        // the action to check which kind of picker was opened.
        return intent!!.action!!
    }

    /** The archive the backup button makes with [password], as the device's Downloads receives it. */
    private fun backUp(tab: BackupFragmentCro, password: String): ByteArray {
        // Stands in for the file in Downloads; the registration below routes whatever the program
        // writes to that URI into this buffer.
        val downloads = ByteArrayOutputStream()
        // Only a write to this exact URI lands in the buffer; output sent to any other URI is not
        // captured.
        shadowOf(tab.requireContext().contentResolver)
            .registerOutputStream(Uri.parse("content://media/external/downloads/1"), downloads)
        // Starts the backup. The folder picker comes first, so pick has to be answered before the
        // password dialog exists.
        tab.requireView().findViewById<View>(R.id.btnBackItUp).performClick()
        pick(tab, "content://com.android.externalstorage.documents/tree/primary%3ABackups")
        // Found by the fragment tag the tab shows it under; the restore's password dialog uses the
        // same tag.
        val passwordDialog = dialog<CreateBackupDialogFragment>(tab, "BackupFragmentBackupFileDetailsDialogFragment")
        repeat(2) {
            passwordDialog.requireView().findViewById<EditText>(R.id.etPassword).setText(password)
            passwordDialog.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        }
        // Waits for both the finishing alert and the first bytes in the buffer, so the archive is
        // not returned before the backup has reported its end.
        idleMainUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true && downloads.size() > 0 }
        // Closed so the alert does not stay open over the restore that follows.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        // The encrypted archive, which restore later serves as the picked document.
        return downloads.toByteArray()
    }

    /**
     * Restores [archive] with [password] as the restore button would; returns the password dialog. In this build
     * (TAKE_CUSTOMER_BACKUP false) the button is hidden and has no listener, so its handler, the presenter's
     * btnRestoreBackupClicked, is called.
     */
    private fun restore(tab: BackupFragmentCro, archive: ByteArray, password: String): RestoreBackupDialogFragment {
        // The document the second picker returns. The archive's bytes are registered behind this
        // same URI below, so opening it yields the backup.
        val picked = "content://com.android.providers.downloads.documents/document/1"
        // Robolectric's provider for the media store authority, looked up through the files URI of
        // the primary external volume.
        val media = ShadowContentResolver.getProvider(MediaStore.Files.getContentUri("external_primary"))
        // Wrapped only when the registered provider is not already a DeviceMediaStore, so wrappers
        // never stack. attachInfo gives the wrapper the test context that its insert relies on.
        if (media !is DeviceMediaStore) ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, DeviceMediaStore(media)
            .apply { attachInfo(tab.requireContext(), ProviderInfo().also { it.authority = MediaStore.AUTHORITY }) })
        // A new stream on every call, because a stream that has already been read yields nothing a
        // second time.
        shadowOf(tab.requireContext().contentResolver).registerInputStream(Uri.parse(picked), ByteArrayInputStream(archive))
        assertEquals(View.GONE, tab.requireView().findViewById<View>(R.id.btnRestoreBackup).visibility)
        tab.presenter.btnRestoreBackupClicked()
        // The restore asks for a folder first (a document tree) and only then for the file; the
        // two action checks pin down that order.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick(tab, "content://com.android.externalstorage.documents/tree/primary%3ADownload"))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(tab, picked))
        // Same tag as the backup's dialog, but typed as the restore dialog.
        val passwordDialog = dialog<RestoreBackupDialogFragment>(tab, "BackupFragmentBackupFileDetailsDialogFragment")
        // The caller gets the dialog back to check whether it stayed open, or to type into it
        // again.
        return passwordDialog.also { type(it, password) }
    }

    /**
     * One round of entering and confirming, unlike the two rounds backUp gives its dialog. It is
     * also used to retry on a dialog that refused a password.
     */
    private fun type(passwordDialog: RestoreBackupDialogFragment, password: String) {
        passwordDialog.requireView().findViewById<EditText>(R.id.etPassword).setText(password)
        passwordDialog.requireView().findViewById<View>(R.id.btnConfirm).performClick()
    }

    /**
     * True while the model records a restore as under way. A missing key reads as false, so before
     * any restore this is false.
     */
    private val restoring get() = model.baseContext.getSharedPreferences(Model.RESTORE_SHARED_PREFERENCES, 0)
        .getBoolean(Model.RESTORE_STATUS, false)

    /**
     * A getter, so each read goes through the config service again and sees data a restore has
     * replaced.
     */
    private val methods get() = model.configService.config.paymentMethods

    /** The names of the payment methods the device offers, once [change] by the user is saved. */
    private fun paymentMethods(change: (done: () -> Unit) -> Unit): List<String?> {
        // Set by the callback handed to change; the wait below ends only once the change reports
        // it was saved.
        var saved = false
        change { saved = true }
        idleMainUntil { saved }
        // Names in the order getPaymentMethods gives them. Callers compare whole lists, so a
        // leftover or extra method fails the comparison.
        return methods.getPaymentMethods().map { it.name }
    }

    @Test
    fun aBackupIsRestoredThroughTheBackOffice() {
        val tab = backupTab()
        // The comparison to a one-element list also shows there were no methods before Bon, so the
        // backup captures Bon alone.
        assertEquals(listOf("Bon"), paymentMethods { done -> methods.addPaymentMethod("Bon", "VOUCHER", false) { _, _ -> done() } })
        // a tip whose fiscalization failed leaves its error, whose text names its class (…fiscalization.
        // FiscalizationError), alone in a collection of its own; the restore skips such records
        var kept = false
        // Stored before the backup so the archive holds a record the restore must skip; the wait
        // on kept lets the save finish first.
        model.fiscalizationErrorProvider.saveFiscalizationError(FiscalizationErrorEntity(EntityId(), EntityId(), Date(),
            FiscalizationError("CIS nije dostupan").toString())) { kept = true }
        idleMainUntil { kept }
        val archive = backUp(tab, "lozinka12")
        // single() also checks that Bon is still the only method at this point.
        val bon = methods.getPaymentMethods().single().id!!
        // Bon is deleted and Kartica added after the backup, so a finished restore shows as Bon
        // coming back in place of Kartica.
        paymentMethods { done -> methods.deletePaymentMethod(bon) { _, _ -> done() } }
        assertEquals(listOf("Kartica"), paymentMethods { done -> methods.addPaymentMethod("Kartica", "CARD", false) { _, _ -> done() } })

        // Synchronized, because the handler may be called from any thread the restore uses.
        val crashes = Collections.synchronizedList(mutableListOf<String>())
        // Kept so it can be put back once the restore has been watched.
        val uncaught = Thread.getDefaultUncaughtExceptionHandler()
        // Threads that throw are recorded here instead of dying unseen, so the test can report
        // their exceptions at the end.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e.toString() }
        restore(tab, archive, "lozinka12")
        // Waits for the device to mark the restore as under way; the back office is checked only
        // from this point.
        idleMainUntil { restoring }
        // The back office keys restores by the device's identity id.
        assertTrue(Restores.of(office).restored(model.ecrPki.identityId.toString()))
        // The flag dropping marks the end of the device's replay.
        idleMainUntil { !restoring }
        // Polled on its own, since the flag falling is not asserted to come after the config
        // update.
        idleMainUntil { methods.getPaymentMethods().map { it.name } == listOf("Bon") }
        // Put back only after the restore has run its course, so threads still busy with it stay
        // covered.
        Thread.setDefaultUncaughtExceptionHandler(uncaught)
        // the chunk the skip leaves empty kills no thread of the restore: on a device that stops the program
        assertEquals(emptyList<String>(), crashes)
    }

    @Test
    fun aRestoreNeedsAWellFormedPasswordThatOpensTheArchive() {
        val tab = backupTab()
        paymentMethods { done -> methods.addPaymentMethod("Bon", "VOUCHER", false) { _, _ -> done() } }
        // Made with a well-formed password; the restore attempts below then use other ones.
        val archive = backUp(tab, "lozinka12")
        // The device's copy of a restore's archive; its absence shows that nothing was kept after
        // a refused or failed attempt.
        val kept = File(tab.requireContext().getExternalFilesDir(null), "EcrRestore/EcrRestore.zip")
        // Counts upload requests to the back office's restore endpoint. It is a lambda, so each
        // call counts afresh.
        val uploads = { office.requests().count { it == "POST ${Restores.RESTORE}" } }
        // A baseline, because the class's shared back office still holds requests from the other
        // test.
        val uploaded = uploads()

        // a password without a digit is refused on the spot: the dialog stays, nothing goes to the back office
        val dialog = restore(tab, archive, "lozinkaa")
        // Lets any work started by the confirm run, so the checks below see its outcome.
        StartTestSupport.idleMain()
        // The view is still attached, so the dialog was not dismissed.
        assertNotNull(dialog.view)
        assertFalse(kept.exists())
        // a well-formed password that does not open the archive: the back office refuses the upload; the device drops
        // its copy, closes the progress and leaves its data as it is
        val backupProgress = tab.progressDialog
        type(dialog, "lozinka13")
        // Ends only when the restore's own progress dialog exists and has been closed.
        idleMainUntil { tab.progressDialog.let { it !== backupProgress && it?.isShowing == false } }
        // Exactly one more upload: the wrong but well-formed password does reach the back office,
        // unlike the malformed one.
        assertEquals(uploaded + 1, uploads())
        assertFalse(kept.exists())
        assertFalse(restoring)
        // No restore is recorded for this device, so it is never told to replay.
        assertFalse(Restores.of(office).restored(model.ecrPki.identityId.toString()))
        // Data is unchanged from before the attempt.
        assertEquals(listOf("Bon"), methods.getPaymentMethods().map { it.name })
    }
}

/**
 * A device's media store: Robolectric's, except that a delete matching nothing deletes nothing, where Robolectric's
 * refuses it (it deletes only by an item's id), and that an item's bytes are kept in memory (Robolectric's file
 * descriptors need java.io opened to them on this JVM). The restore first deletes the copy an earlier one left in
 * Downloads, then writes the picked archive there.
 */
private class DeviceMediaStore(private val store: ContentProvider) : ContentProvider() {
    /**
     * Nothing to set up; every call is passed on to the wrapped store.
     */
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        store.query(uri, projection, selection, args, order)
    override fun getType(uri: Uri) = store.getType(uri)
    /**
     * Each inserted item gets a fresh in-memory stream at its new URI, so the write that follows
     * the insert goes to memory. When the wrapped store returns null, nothing is registered and
     * null is returned.
     */
    override fun insert(uri: Uri, values: ContentValues?) =
        store.insert(uri, values)?.also { shadowOf(context!!.contentResolver).registerOutputStream(it, ByteArrayOutputStream()) }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = store.update(uri, values, selection, args)
    /**
     * Any SecurityException from the wrapped delete is read as zero rows deleted, so removing a
     * copy that is not there lets the restore go on.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) =
        try { store.delete(uri, selection, args) } catch (nothingMatched: SecurityException) { 0 }
}
