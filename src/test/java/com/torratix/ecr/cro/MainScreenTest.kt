/*
 * Runs three end-to-end checks on the main activity against a back office started once for the
 * whole class. The checks cover drawer navigation to every section, a synced message and the
 * update check on home, and the logout after too long offline. Each test starts the activity
 * through StartTestSupport and then polls the main looper until the expected state appears,
 * instead of asserting at once.
 */
package com.torratix.ecr.cro

import android.content.Context
import android.view.View
import android.widget.TextView
import backoffice.BackOffice
import com.torratix.ecr.Navigator
import com.torratix.ecr.cro.StartTestSupport.idleMainUntil
import com.torratix.ecr.cro.screenCashRegister.cashRegister.CashRegisterFragmentCro
import com.torratix.ecr.cro.screenHome.home.HomeFragmentCro
import com.torratix.ecr.cro.screenSettings.mainSettingsTab.SettingsFragmentCro
import com.torratix.ecr.cro.screenStatistics.StatisticsFragmentCro
import com.torratix.ecr.cro.screenWarehouse.warehouseTabs.mainWarehouseTab.WarehouseFragmentCro
import com.torratix.ecr.cro.screenHome.home.checkUpdatesDialog.CheckUpdatesDialogFragmentCro
import com.torratix.ecr.notificationMessages.MessageDetailsDialogFragment
import com.torratix.ecr.notificationMessages.MessageNotificationDialogFragment
import com.torratix.ecr.notificationMessages.MessageNotificationsDataTable
import com.torratix.ecr.offlineService.OfflineStateRunner
import com.torratix.ecr.views.snacks.SnackManager
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.messages.MessageEntity
import com.torratix.ecrmodel.entity.messages.MessagesAdapter
import org.bson.BsonBinary
import org.bson.Document
import com.torratix.ecrmodel.Model
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The main activity behind the licence gate, with a user that the back office synced, logged in with its PIN. */
class MainScreenTest : ProgramTest() {
    companion object {
        /** Each drawer button, the section it opens and the first screen of that section (Users is hidden in this build). */
        val SECTIONS = listOf(
            Triple(R.id.cashRegisterMenuButton, Navigator.Section.CASH_REGISTER, CashRegisterFragmentCro::class.java),
            Triple(R.id.statisticsMenuButton, Navigator.Section.STATISTICS, StatisticsFragmentCro::class.java),
            Triple(R.id.warehouseMenuButton, Navigator.Section.WAREHOUSE, WarehouseFragmentCro::class.java),
            Triple(R.id.settingsMenuButton, Navigator.Section.SETTINGS, SettingsFragmentCro::class.java),
            Triple(R.id.homeMenuButton, Navigator.Section.HOME, HomeFragmentCro::class.java)
        )

        @BeforeClass
        @JvmStatic
        fun backOffice() {
            // Runs before any test of the class, so the back office is serving when the first
            // startMain runs. The same instance answers every test.
            office = StartTestSupport.startBackOffice()
        }

        lateinit var office: BackOffice
    }

    /**
     * Read through the application on each access, so it follows the model of the current start.
     */
    private val model: Model get() = (RuntimeEnvironment.getApplication() as CroApplication).ecrModel

    @Test
    fun theDrawerOpensEachSection() {
        val activity = StartTestSupport.startMain()
        // Starting on home means every click in the loop changes the section, including the last
        // one.
        assertEquals(Navigator.Section.HOME, activity.navigator.currentSection)
        SECTIONS.forEach { (button, section, screen) ->
            assertEquals(View.VISIBLE, activity.findViewById<View>(button)!!.visibility)
            activity.findViewById<View>(button)!!.performClick()
            // Waiting for a shown screen as well as the section keeps the assertion from reading
            // the screen before it is attached.
            idleMainUntil { activity.navigator.currentSection == section && StartTestSupport.shownScreen(activity) != null }
            assertEquals(screen, StartTestSupport.shownScreen(activity))
        }
    }

    @Test
    fun homeShowsTheBackOfficesMessagesAndChecksForUpdates() {
        val activity = StartTestSupport.startMain()
        // a message as the back office syncs it
        model.storageService.replayData(MessagesAdapter.COLLECTION, BsonBinary(EntityId().toByteArray()), Document(MessagesAdapter.FNMsgType,
            MessageEntity.Companion.MessageType.NOTIFICATION.name).append(MessagesAdapter.FNTitle, "Servis").append(MessagesAdapter.FNBody, "Servis u petak."))
        val home = StartTestSupport.shownFragment(activity) as HomeFragmentCro
        home.requireView().findViewById<View>(R.id.messageNotifications).performClick()
        val messages = StartTestSupport.dialog<MessageNotificationDialogFragment>(home, "HomeFragment MessageNotificationDialog")
        val rows = messages.requireView().findViewById<MessageNotificationsDataTable>(R.id.dataTableMessageNotifications).recyclerView!!
        idleMainUntil { rows.childCount == 1 }
        // The popup entry is chosen by its title, so the check does not depend on the order of the
        // menu items.
        StartTestSupport.popupAction(rows.getChildAt(0).findViewById(R.id.actionsButton)) { it.title == activity.getString(R.string.lbl_read_message) }
        val details = StartTestSupport.dialog<MessageDetailsDialogFragment>(messages, "MessageNotificationDialogMessageDetailsDialog")
        assertEquals("Servis u petak.", details.requireView().findViewById<TextView>(R.id.messagesBody).text.toString())
        details.dismiss()
        // Both dialogs are dismissed so the update dialog opens on a clear home screen.
        messages.dismiss()

        // no newer version for this device: the back office answers the check with none
        home.requireView().findViewById<View>(R.id.buttonDownloadApk).performClick()
        StartTestSupport.dialog<CheckUpdatesDialogFragmentCro>(home, "HomeFragmentCheckUpdatesDialog").requireView().findViewById<View>(R.id.confirm).performClick()
        // The error snack is the expected result here, since the back office reports no newer
        // version.
        idleMainUntil { SnackManager.activeSnackView?.findViewById<TextView>(R.id.snackView)?.text == activity.getString(R.string.download_latest_apk_error) }
        // Confirms that the check reached the back office, not only that the snack appeared.
        assertTrue(office.requests().contains("GET ${BackOffice.APK}/latest/all"))
    }

    @Test
    fun pastTheOfflineLimitTheUserIsLoggedOutToTheLogin() {
        val activity = StartTestSupport.startMain()
        // Every ping fails from here on, so the offline runner sees the device as offline.
        DevicePing.reachable = false
        // the device has been offline since four days ago; the program allows two (MAX_OFFLINE_INTERVAL)
        RuntimeEnvironment.getApplication().getSharedPreferences(OfflineStateRunner.SHARED_PREFERENCES, Context.MODE_PRIVATE)
            .edit().putLong(OfflineStateRunner.OFFLINE_START_TIME, System.currentTimeMillis() - 4 * OfflineStateRunner.DAY_IN_MILLIS).commit()
        // the program checks every five seconds
        idleMainUntil(20_000, clockStepMillis = 1_000) {
            model.userService.currentUser == null && activity.navigator.currentSection == Navigator.Section.AUTH
        }
        // Confirms that the logout came from the offline limit and not from some other path.
        assertTrue((RuntimeEnvironment.getApplication() as CroApplication).offlineStateRunner.offlineModeTimeExceeded)
    }
}
