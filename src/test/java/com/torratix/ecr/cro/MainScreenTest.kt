package com.torratix.ecr.cro

import android.content.Context
import android.view.View
import com.torratix.ecr.Navigator
import com.torratix.ecr.cro.StartTestSupport.idleMainUntil
import com.torratix.ecr.cro.screenCashRegister.cashRegister.CashRegisterFragmentCro
import com.torratix.ecr.cro.screenHome.home.HomeFragmentCro
import com.torratix.ecr.cro.screenSettings.mainSettingsTab.SettingsFragmentCro
import com.torratix.ecr.cro.screenSettings.userList.UserListFragmentCro
import com.torratix.ecr.cro.screenStatistics.StatisticsFragmentCro
import com.torratix.ecr.cro.screenWarehouse.warehouseTabs.mainWarehouseTab.WarehouseFragmentCro
import com.torratix.ecr.offlineService.OfflineStateRunner
import com.torratix.ecrmodel.Model
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The main activity behind the licence gate, with a user that the back office synced, logged in with its PIN. */
@RunWith(RobolectricTestRunner::class)
@Config(application = CroApplication::class)
class MainScreenTest {
    companion object {
        /** Each drawer button, the section it opens and the first screen of that section. */
        val SECTIONS = listOf(
            Triple(R.id.cashRegisterMenuButton, Navigator.Section.CASH_REGISTER, CashRegisterFragmentCro::class.java),
            Triple(R.id.statisticsMenuButton, Navigator.Section.STATISTICS, StatisticsFragmentCro::class.java),
            Triple(R.id.warehouseMenuButton, Navigator.Section.WAREHOUSE, WarehouseFragmentCro::class.java),
            Triple(R.id.settingsMenuButton, Navigator.Section.SETTINGS, SettingsFragmentCro::class.java),
            Triple(R.id.usersMenuButton, Navigator.Section.USERS, UserListFragmentCro::class.java),
            Triple(R.id.homeMenuButton, Navigator.Section.HOME, HomeFragmentCro::class.java)
        )

        @BeforeClass
        @JvmStatic
        fun backOffice() {
            StartTestSupport.startBackOffice()
        }
    }

    private val model: Model get() = (RuntimeEnvironment.getApplication() as CroApplication).ecrModel

    @After
    fun stopApplication() = StartTestSupport.stopApplication()

    @Test
    fun theDrawerOpensEachSection() {
        val activity = StartTestSupport.startMain()
        assertEquals(Navigator.Section.HOME, activity.navigator.currentSection)
        SECTIONS.forEach { (button, section, screen) ->
            activity.findViewById<View>(button)!!.performClick()
            idleMainUntil { activity.navigator.currentSection == section && StartTestSupport.shownScreen(activity) != null }
            assertEquals(screen, StartTestSupport.shownScreen(activity))
        }
    }

    @Test
    fun pastTheOfflineLimitTheUserIsLoggedOutToTheLogin() {
        val activity = StartTestSupport.startMain()
        DevicePing.reachable = false
        // the device has been offline since four days ago; the program allows two (MAX_OFFLINE_INTERVAL)
        RuntimeEnvironment.getApplication().getSharedPreferences(OfflineStateRunner.SHARED_PREFERENCES, Context.MODE_PRIVATE)
            .edit().putLong(OfflineStateRunner.OFFLINE_START_TIME, System.currentTimeMillis() - 4 * OfflineStateRunner.DAY_IN_MILLIS).commit()
        // the program checks every five seconds
        idleMainUntil(20_000, clockStepMillis = 1_000) {
            model.userService.currentUser == null && activity.navigator.currentSection == Navigator.Section.AUTH
        }
        assertTrue((RuntimeEnvironment.getApplication() as CroApplication).offlineStateRunner.offlineModeTimeExceeded)
    }
}
