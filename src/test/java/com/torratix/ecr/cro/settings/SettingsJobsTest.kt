package com.torratix.ecr.cro.settings

import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.torratix.ecr.cro.CroApplication
import com.torratix.ecr.cro.MainActivityCro
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.StartTestSupport
import com.torratix.ecr.cro.StartTestSupport.idleMainUntil
import com.torratix.ecr.cro.StartTestSupport.model
import com.torratix.ecr.cro.screenSettings.mainSettingsTab.SettingsFragmentCro
import com.torratix.ecr.cro.screenSettings.paymentMethods.PaymentMethodsFragmentCro
import com.torratix.ecr.cro.screenSettings.vatgroups.AddConsumptionTaxFragmentCro
import com.torratix.ecr.cro.screenSettings.vatgroups.VatGroupsFragmentCro
import com.torratix.ecr.screenSettings.paymentMethods.PaymentMethodDialogFragment
import com.torratix.ecr.views.tabScreen.TabScreenAdapter
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.ConfigItemAdapter
import com.torratix.ecrmodel.config.sections.GeneralConfigSection
import com.torratix.ecrmodel.config.sections.UsersConfigSection
import org.bson.Document
import org.junit.After
import java.math.BigDecimal
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings jobs, from the drawer's settings button through the screen's tabs and dialogs. */
@RunWith(RobolectricTestRunner::class)
@Config(application = CroApplication::class)
class SettingsJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun backOffice() { StartTestSupport.startBackOffice() }
    }

    @After fun stopApplication() = StartTestSupport.stopApplication()

    /** A config item as the back office syncs it. */
    private fun sync(section: String, key: String, value: Any) {
        model.storageService.replayData(ConfigItemAdapter.COLLECTION, "$section:$key",
            Document("section", section).append("key", key).append("value", value))
    }

    /**
     * The main screen with settings open. The back office has synced the device's company and establishment (saving
     * config needs both), and gives the administrator the role id the program knows ("admin").
     */
    private fun openSettings(): SettingsFragmentCro {
        val activity = StartTestSupport.startMain()
        sync(GeneralConfigSection.SECTION_ID, GeneralConfigSection.KEY_COMPANY_ID, "c0ffee01")
        sync(GeneralConfigSection.SECTION_ID, GeneralConfigSection.KEY_ESTABLISHMENT_ID, "e57ab101")
        val userId = EntityId("a1b2c3d4e5f60718").toHexString()
        sync(UsersConfigSection.SECTION_ID, "$userId:role", "admin")
        var done = false
        model.userService.logInUser(EntityId(userId), "4321") { user, _ -> done = user?.role == "admin" }
        idleMainUntil { done }
        activity.findViewById<View>(R.id.settingsMenuButton).performClick()
        idleMainUntil { (StartTestSupport.shownFragment(activity) as? SettingsFragmentCro)?.view != null }
        return StartTestSupport.shownFragment(activity) as SettingsFragmentCro
    }

    /** Selects the tab titled [title] in [container]'s tab bar and returns its screen once shown. */
    private fun openTab(container: Fragment, title: String): Fragment {
        val tabs = container.requireView().let { it.findViewById<TabLayout>(R.id.tab_layout) ?: it.findViewById(R.id.innerTabLayout) }
        val pager = container.requireView().let { it.findViewById<ViewPager2>(R.id.pager) ?: it.findViewById(R.id.innerPager) }
        var tab: TabLayout.Tab? = null
        idleMainUntil {
            tab = (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.firstOrNull { it.text == title }
            tab != null
        }
        tab!!.select()
        val screen = (pager.adapter as TabScreenAdapter).tabScreens[tab!!.position].fragment
        idleMainUntil { pager.currentItem == tab!!.position && screen.view != null }
        return screen
    }

    private inline fun <reified T : Fragment> dialog(host: Fragment, tag: String): T {
        var found: T? = null
        idleMainUntil {
            found = host.requireActivity().supportFragmentManager.fragments.asSequence()
                .flatMap { sequenceOf(it) + it.childFragmentManager.fragments.asSequence() + it.childFragmentManager.fragments.asSequence().flatMap { c -> c.childFragmentManager.fragments.asSequence() } }
                .plus(host.parentFragmentManager.fragments).filterIsInstance<T>().firstOrNull { it.tag == tag && it.view != null }
            found != null
        }
        return found!!
    }

    @Test
    fun aConsumptionTaxAndAPaymentMethodAreAdded() {
        val settings = openSettings()
        val general = openTab(settings, "General")
        val vats = openTab(general, "Vat groups") as VatGroupsFragmentCro
        vats.requireView().findViewById<View>(R.id.createNewVatFab).performClick()
        val tax = dialog<AddConsumptionTaxFragmentCro>(vats, "VatGroupsFragmentAddConsumptionTaxFragmentCro")
        "200".forEach { tax.requireView().findViewById<EditText>(R.id.consumptionTaxPercentage).append(it.toString()) }
        tax.requireView().findViewById<View>(R.id.confirmButton).performClick()
        idleMainUntil { tax.view == null }
        idleMainUntil { model.configService.config.vats.findConfigurables().any { it.label?.startsWith("PNP 2") == true && it.rate?.compareTo(BigDecimal("0.02")) == 0 } }

        val methods = openTab(general, "Payment methods") as PaymentMethodsFragmentCro
        methods.requireView().findViewById<View>(R.id.createNewPaymentMethodFab).performClick()
        val method = dialog<PaymentMethodDialogFragment>(methods, "${PaymentMethodsFragmentCro.TAG}PAYMENT_METHOD_DIALOG_FRAGMENT_CRO")
        method.requireView().findViewById<EditText>(R.id.paymentMethodNameInputEditText).setText("Bon")
        method.requireView().findViewById<View>(R.id.confirmButton).performClick()
        idleMainUntil { method.view == null }
        idleMainUntil { model.configService.config.paymentMethods.getPaymentMethods().any { it.name == "Bon" } }
    }
}
