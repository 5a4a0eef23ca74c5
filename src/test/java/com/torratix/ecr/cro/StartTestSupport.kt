package com.torratix.ecr.cro

import android.content.Intent
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.cro.screenStatistics.StatisticsFragmentCro
import com.torratix.ecr.cro.screenStatistics.closedReceipts.ClosedReceiptsFragmentCro
import com.torratix.ecr.cro.screenStatistics.shiftReport.ShiftReportFragmentCro
import com.google.android.material.tabs.TabLayout
import com.torratix.ecr.cro.screenSettings.mainSettingsTab.SettingsFragmentCro
import com.torratix.ecr.views.tabScreen.TabScreenAdapter
import com.torratix.ecrmodel.config.sections.GeneralConfigSection
import backoffice.BackOffice
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.Application
import com.torratix.ecr.SharedPreferencesUtils
import com.torratix.ecr.payment.ReceiptViewModel
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.ConfigItemAdapter
import com.torratix.ecrmodel.config.sections.UsersConfigSection
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.user.RoleManager
import devicestubs.keystore.AndroidKeyStoreStandIn
import org.bson.Document
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The program's start under test: the key-store stand-in and the back office on loopback, with every server URL
 * pointed at it, before Robolectric creates CroApplication (call from @BeforeClass).
 */
object StartTestSupport {
    private var backOffice: BackOffice? = null

    fun startBackOffice(): BackOffice {
        // an application that failed to start in an earlier class left its dependency graph behind
        org.koin.core.context.GlobalContext.stopKoin()
        AndroidKeyStoreStandIn.install()
        val office = backOffice ?: BackOffice().start().also { backOffice = it }
        System.setProperty(Application.SERVER_PROPERTY, office.url())
        System.setProperty(Application.SYNC_SERVER_PROPERTY, office.sync().url())
        return office
    }

    /** Each test gets its own application, as each start of the program does: the dependency graph goes with it. */
    fun stopApplication() {
        // as a user waits for a payment's result before switching off: its close finishes on the model's thread, which
        // needs the dependency graph and storage, and the payment's running flag is process-wide
        idleMainUntil { !ReceiptViewModel.isRunning }
        org.koin.core.context.GlobalContext.stopKoin()
        // LocalBroadcastManager keeps the first application it saw in a static; the next start brings its own
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // the device's storage goes with it: the in-memory database lives as long as the JVM
        MongoDBManager.DB.drop()
        MongoDBManager.TRXDB.drop()
        DevicePing.reachable = true
    }

    /** The next activity the program starts, running the main looper meanwhile; null when none comes in time. */
    fun awaitNextStartedActivity(timeoutMillis: Long = 30_000): Intent? {
        val shadowApplication = shadowOf(RuntimeEnvironment.getApplication())
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowApplication.nextStartedActivity?.let { return it }
            idleMain()
        }
        return null
    }

    /**
     * Runs the main looper until [done] holds; with [clockStepMillis] the device clock moves on by that much each turn,
     * so that work the program schedules for later (its polling loops) comes due.
     */
    fun idleMainUntil(timeoutMillis: Long = 15_000, clockStepMillis: Long = 0, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            if (clockStepMillis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStepMillis))
            idleMain()
        }
    }

    fun idleMain(sleepMillis: Long = 20) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(sleepMillis)
        shadowOf(Looper.getMainLooper()).idle()
    }

    val model: Model get() = (RuntimeEnvironment.getApplication() as CroApplication).ecrModel

    /** A config item as the back office syncs it. */
    fun synced(section: String, key: String, value: Any?) = model.storageService.replayData(ConfigItemAdapter.COLLECTION,
        "$section:$key", Document("section", section).append("key", key).append("value", value))

    /** Logs in an administrator that the back office synced (its config items), with the PIN 4321. */
    fun logIn() {
        // as behind the splash, which waits for the device's identity: the model starts its services on it
        idleMainUntil(30_000) { model.fiscalizationService.isStarted }
        val userId = EntityId("a1b2c3d4e5f60718").toHexString()
        mapOf("name" to "Ana", "pin" to model.userService.hashPin("4321"), "role" to RoleManager.ADMIN).forEach { (field, value) ->
            synced(UsersConfigSection.SECTION_ID, "$userId:$field", value)
        }
        var done = false
        model.userService.logInUser(EntityId(userId), "4321") { user, _ -> done = user != null }
        idleMainUntil { done }
    }

    /**
     * The main activity behind the licence gate, with the synced administrator logged in; it shows its home section.
     * The setting wizard counts as seen unless [settingWizardSeen] is false: the program shows it once an install.
     */
    fun startMain(settingWizardSeen: Boolean = true): MainActivityCro {
        val application = RuntimeEnvironment.getApplication()
        // Robolectric's teardown of the last test ran its Application.onTerminate after stopApplication, which made the
        // LocalBroadcastManager anew around that finished application: it hands its receivers this start's
        LocalBroadcastManager::class.java.getDeclaredField("mAppContext").apply { isAccessible = true }
            .set(LocalBroadcastManager.getInstance(application), application)
        if (settingWizardSeen) SharedPreferencesUtils.setSettingWizardPassed(application)
        logIn()
        val activity = Robolectric.buildActivity(MainActivityCro::class.java).setup().get()
        idleMainUntil { activity.navigator.currentSection != null }
        return activity
    }

    /** The screen the current section's navigation host shows. */
    fun shownFragment(activity: MainActivityCro): Fragment? {
        val host = activity.supportFragmentManager.primaryNavigationFragment as? NavHostFragment
        return host?.childFragmentManager?.primaryNavigationFragment ?: host?.childFragmentManager?.fragments?.firstOrNull()
    }

    fun shownScreen(activity: MainActivityCro): Class<*>? = shownFragment(activity)?.javaClass

    /**
     * The main screen with settings open. The back office has synced the device's company and establishment (saving
     * config needs both).
     */
    fun settings(): SettingsFragmentCro {
        val activity = startMain()
        synced(GeneralConfigSection.SECTION_ID, GeneralConfigSection.KEY_COMPANY_ID, "c0ffee01")
        synced(GeneralConfigSection.SECTION_ID, GeneralConfigSection.KEY_ESTABLISHMENT_ID, "e57ab101")
        activity.findViewById<View>(R.id.settingsMenuButton).performClick()
        idleMainUntil { (shownFragment(activity) as? SettingsFragmentCro)?.view != null }
        return shownFragment(activity) as SettingsFragmentCro
    }

    /** Selects the tab titled [title] in [container]'s tab bar and returns its screen once shown. */
    fun openTab(container: Fragment, title: String): Fragment {
        val tabs = container.requireView().let { it.findViewById<TabLayout>(R.id.tab_layout) ?: it.findViewById(R.id.innerTabLayout) }
        val pager = container.requireView().let { it.findViewById<ViewPager2>(R.id.pager) ?: it.findViewById(R.id.innerPager) }
        var tab: TabLayout.Tab? = null
        idleMainUntil {
            tab = (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.firstOrNull {
                // a tab the program marks with an animated icon shows its title in its own view
                (it.text ?: it.customView?.findViewById<TextView>(R.id.titleTextView)?.text)?.toString() == title
            }
            tab != null
        }
        // as the program's routes do (Navigable.navigateTo with animated = false): a smooth scroll only settles on a
        // device's frames
        pager.setCurrentItem(tab!!.position, false)
        val screen = (pager.adapter as TabScreenAdapter).tabScreens[tab!!.position].fragment
        idleMainUntil { pager.currentItem == tab!!.position && screen.view != null }
        return screen
    }

    /** Texts of the shown text views, in layout order. */
    fun visibleTexts(view: View): List<String> {
        if (!view.isShown) return emptyList()
        val own = (view as? TextView)?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        val children = (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { visibleTexts(group.getChildAt(it)) } }
        return listOfNotNull(own) + children.orEmpty()
    }

    /** The list in the popup window shown last: an actions button's menu, a picker's suggestions. */
    fun popupList(): ListView = generateSequence(listOf(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)) { level ->
        level.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null }
    }.flatten().filterIsInstance<ListView>().first()

    /** Taps an actions [button] (a screen's or a data table row's) and, in the menu it shows, the first item [chosen]. */
    fun popupAction(button: View, chosen: (MenuItem) -> Boolean) {
        button.performClick()
        val list = popupList()
        list.adapter.getView((0 until list.adapter.count).first { chosen(list.adapter.getItem(it) as MenuItem) }, null, list).performClick()
    }

    /** The dialog [host] opened (in its own or its parent's fragment manager) under [tag], once shown. */
    inline fun <reified T : Fragment> dialog(host: Fragment, tag: String): T {
        var found: T? = null
        idleMainUntil {
            found = (host.parentFragmentManager.fragments + host.childFragmentManager.fragments)
                .filterIsInstance<T>().firstOrNull { it.tag == tag && it.view != null }
            found != null
        }
        return found!!
    }

    /** Statistics, opened from the drawer. */
    fun openStatistics(activity: MainActivityCro): StatisticsFragmentCro {
        activity.findViewById<View>(R.id.statisticsMenuButton).performClick()
        idleMainUntil { (shownFragment(activity) as? StatisticsFragmentCro)?.view != null }
        return shownFragment(activity) as StatisticsFragmentCro
    }

    /** Statistics' shift report tab, once it lists the shifts. */
    fun shiftReportTab(statistics: StatisticsFragmentCro): ShiftReportFragmentCro {
        val tab = statistics.arrayListOfScreens.indexOfFirst { it.identifier == "shift_summary" }
        statistics.requireView().findViewById<ViewPager2>(R.id.pager).currentItem = tab
        val report = statistics.arrayListOfScreens[tab].fragment as ShiftReportFragmentCro
        idleMainUntil { (report.view?.findViewById<RecyclerView>(R.id.shiftDatePickerRecyclerView)?.childCount ?: 0) > 0 }
        return report
    }

    /** Statistics → shift report → the first shift in its list, as a user opens it. */
    fun openShiftReport(activity: MainActivityCro): ShiftReportFragmentCro = shiftReportTab(openStatistics(activity)).also {
        it.requireView().findViewById<RecyclerView>(R.id.shiftDatePickerRecyclerView).getChildAt(0).performClick()
    }

    /** Statistics' closed receipts tab, once shown. */
    fun closedReceiptsTab(statistics: StatisticsFragmentCro): ClosedReceiptsFragmentCro =
        (statistics.arrayListOfScreens.first { it.identifier == "closed_receipts" }.fragment as ClosedReceiptsFragmentCro)
            .also { closed -> idleMainUntil { closed.view != null } }

    /** Statistics from the drawer, on its closed receipts tab. */
    fun openClosedReceipts(activity: MainActivityCro): ClosedReceiptsFragmentCro = closedReceiptsTab(openStatistics(activity))
}
