/*
 * Runs the onboarding wizard end to end under Robolectric against a back office that is started
 * once for the whole class. That back office holds two company accounts: one with a single free
 * licence, and one whose three licences can none of them be taken. startWizard chains the update
 * activity, the splash and the wizard, giving each one the intent the previous one started.
 * Extension helpers type into the current page, press next once it is enabled, and wait for
 * snacks. requestsBefore is recorded before each test, so requestsTo counts only that test's
 * requests in the back office's log, which keeps growing across tests.
 */
package com.torratix.ecr.cro.wizard

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backoffice.BackOffice
import backoffice.CompanyAccounts
import com.torratix.ecr.cro.ProgramTest
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.SplashActivityCro
import com.torratix.ecr.cro.StartTestSupport
import com.torratix.ecr.cro.StartTestSupport.awaitNextStartedActivity
import com.torratix.ecr.cro.StartTestSupport.idleMainUntil
import com.torratix.ecr.cro.UpdateActivityCro
import com.torratix.ecr.cro.screenMarketplace.faAuth.FAAuthFragmentCro
import com.torratix.ecr.cro.screenMarketplace.licenses.LicensesTabFragmentCro
import com.torratix.ecr.cro.wizardOnBoarding.WizardAdapterCro
import com.torratix.ecr.cro.wizardOnBoarding.wizardBase.WizardActivityCro
import com.torratix.ecr.views.snacks.SnackManager
import com.torratix.ecr.views.snacks.SnackView
import com.torratix.ecr.wizardOnboarding.wizardBase.WizardActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The onboarding wizard of a new device, from the launcher: the company's user signs in to the back office, takes one
 * of the company's licences, fills in company, establishment and device, and the licence server refuses the licence.
 */
class WizardTest : ProgramTest() {
    companion object {
        private lateinit var backOffice: BackOffice

        @BeforeClass
        @JvmStatic
        fun backOffice() {
            backOffice = StartTestSupport.startBackOffice()
            // The first company gets one licence, L-100, with duration MONTHLY and its remaining
            // arguments null. This is the licence the full wizard run takes.
            CompanyAccounts.of(backOffice).register("ana@pekara.hr", "Kruh-2024", CompanyAccounts.Company(
                "c-17", "t-17", "HR12345678903", "Pekara Ana d.o.o.", "Ilica", "12", "10000", "Zagreb")
                .licence("L-100", "MONTHLY", null, null, null))
            // a company none of whose licences this device may take: one inactive, one being moved, one suspended
            CompanyAccounts.of(backOffice).register("ivo@obrt.hr", "Obrt-2024", CompanyAccounts.Company(
                "c-18", "t-18", "HR12345678903", "Obrt Ivo", "Vukovarska", "3", "21000", "Split").apply {
                // Raw licence objects added to the company's list directly. Each differs from a
                // takeable licence in its status or in its "additional" field.
                licences.add(JSONObject().put("id", "L-200").put("status", "INACTIVE").put("duration", "MONTHLY"))
                licences.add(JSONObject().put("id", "L-201").put("status", "ACTIVE").put("duration", "MONTHLY")
                    .put("additional", JSONObject().put("migrationState", "RUNNING").toString()))
                licences.add(JSONObject().put("id", "L-202").put("status", "ACTIVE").put("duration", "MONTHLY")
                    .put("additional", JSONObject().put("suspended", true).toString()))
            })
        }
    }

    /** The launcher, the splash and the wizard on its sign-in page, as a new device starts. */
    private fun startWizard(): WizardActivityCro {
        Robolectric.buildActivity(UpdateActivityCro::class.java).setup()
        // The splash is built from the intent that the update activity started, just as a real
        // launch passes control along.
        Robolectric.buildActivity(SplashActivityCro::class.java, awaitNextStartedActivity()).setup()
        val next = awaitNextStartedActivity()
        // A device with no finished activation must be sent to the wizard. Any other next activity
        // fails the test here.
        assertEquals(WizardActivityCro::class.java.name, next?.component?.className)
        return Robolectric.buildActivity(WizardActivityCro::class.java, next).setup().get()
    }

    /**
     * Fails the test at once if the wizard shows no page.
     */
    private fun WizardActivityCro.page() = getCurrentFragment()!!.requireView()
    private fun WizardActivityCro.type(id: Int, text: String) = page().findViewById<TextView>(id).setText(text)
    /**
     * The click waits until the button is enabled. The main looper is then drained, so the page
     * change has run before the caller checks anything.
     */
    private fun WizardActivityCro.next() {
        val button = findViewById<View>(R.id.button_next)
        idleMainUntil { button.isEnabled }
        button.performClick()
        StartTestSupport.idleMain()
    }
    private fun WizardActivityCro.signIn(username: String, password: String, terms: Boolean = true) {
        type(R.id.usernameEditText, username)
        type(R.id.passwordEditText, password)
        // Set directly rather than clicked, so the same call can also leave the terms unaccepted.
        page().findViewById<CheckBox>(R.id.termsCheckBox).isChecked = terms
        next()
    }
    private fun snackText(): String? = SnackManager.activeSnackView?.findViewById<TextView>(R.id.snackView)?.text?.toString()
    // the program's network work runs on its model thread, whose delayed posts come due as the clock moves on
    private fun WizardActivityCro.awaitSnack(res: Int, after: SnackView? = null) = idleMainUntil(clockStepMillis = 100) {
        // A wait for a repeated snack text passes only when the active snack view is a different
        // instance from `after`.
        SnackManager.activeSnackView !== after && snackText() == getString(res) }
    private fun pager(activity: WizardActivityCro) = activity.getWizardViewPager().currentItem
    private var requestsBefore = 0
    /**
     * Counts log entries after the snapshot that end in a space followed by the path.
     */
    private fun requestsTo(path: String) = backOffice.requests().drop(requestsBefore).count { it.endsWith(" $path") }

    @Before
    fun countRequests() {
        requestsBefore = backOffice.requests().size
    }

    @Test
    fun aNewDeviceGoesThroughTheWizardToTheLicenceWhichTheLicenceServerRefuses() {
        val wizard = startWizard()
        wizard.signIn("ana@pekara.hr", "Kruh-2024")
        // the licences page lists the company's licences; the user takes the free one and confirms
        idleMainUntil { pager(wizard) == WizardAdapterCro.LICENCES_FRAGMENT &&
                (wizard.page().findViewById<RecyclerView>(R.id.licensesRecyclerView).adapter?.itemCount ?: 0) == 1 }
        val list = wizard.page().findViewById<RecyclerView>(R.id.licensesRecyclerView)
        idleMainUntil { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.takeLicenseButton).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // the company's address and name come from the back office
        idleMainUntil { pager(wizard) == WizardAdapterCro.COMPANY_ADDRESS_FRAGMENT &&
                wizard.page().findViewById<TextView>(R.id.companyCityEditText).text.toString() == "Zagreb" }
        wizard.next()
        // The OIB was registered with its two-letter prefix, and the page shows only the digits.
        idleMainUntil { wizard.page().findViewById<TextView>(R.id.companyOibEditText).text.toString() == "12345678903" }
        // The picker is filled by typing into it as a TextView, not by choosing an entry.
        wizard.type(R.id.companyOccupationPicker, "10.71 Manufacture of bread, fresh pastry goods and cakes")
        wizard.next()
        assertEquals(WizardAdapterCro.ESTABLISHMENT_ADDRESS_FRAGMENT, pager(wizard))
        // Clicked instead of set, so its listener runs and the establishment address needs no
        // typing.
        wizard.page().findViewById<View>(R.id.copyAddressCheckBox).performClick()
        wizard.next()
        wizard.type(R.id.establishmentNameEditText, "Pekara Ilica")
        wizard.type(R.id.establishmentMarkEditText, "PP1")
        wizard.type(R.id.establishmentPosMarkEditText, "1")
        wizard.type(R.id.establishmentResponsiblePersonEditText, "Ana Horvat")
        wizard.next()
        assertEquals(WizardAdapterCro.DEVICE_NAME_FRAGMENT, pager(wizard))
        wizard.type(R.id.onBoardingDeviceName, "Blagajna 1")
        wizard.next()
        // the last step takes the licence for this device: the licence server refuses, the wizard stays
        wizard.awaitSnack(R.string.license_unavailable)
        // Exactly one request reached the licence server's path for L-100.
        assertEquals(1, requestsTo("${BackOffice.LICENCE}/ecr/a1/licence/L-100"))
        assertEquals(WizardAdapterCro.DEVICE_NAME_FRAGMENT, pager(wizard))
        // getBoolean defaults to true, so this passes whether the flag is absent or still true; in
        // both cases the activation did not finish.
        assertTrue(wizard.getSharedPreferences(WizardActivity.SHARED_PREFERENCES, 0).getBoolean(WizardActivity.FIRST_ACTIVATION, true))
        // No activity starts within the 500 given to the wait, so the wizard does not move on
        // after the refusal.
        assertNull(awaitNextStartedActivity(500))
    }

    @Test
    fun theLicencesPageLetsNoneButAnActiveFreeLicenceBeTaken() {
        val wizard = startWizard()
        wizard.signIn("ivo@obrt.hr", "Obrt-2024")
        // Waits for all three licences of the second company before taking any of them.
        idleMainUntil { pager(wizard) == WizardAdapterCro.LICENCES_FRAGMENT &&
                (wizard.page().findViewById<RecyclerView>(R.id.licensesRecyclerView).adapter?.itemCount ?: 0) == 3 }
        val list = wizard.page().findViewById<RecyclerView>(R.id.licensesRecyclerView)
        // Scrolls to the row, waits for its view holder, and returns that row's take button.
        fun take(position: Int): View {
            list.scrollToPosition(position)
            idleMainUntil { list.findViewHolderForAdapterPosition(position) != null }
            return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.takeLicenseButton)
        }
        // the inactive licence: nothing happens; the one being moved: only a notice; the suspended one: no button
        take(0).performClick()
        StartTestSupport.idleMain()
        // Clicking the inactive licence shows no dialog at all.
        assertNull(ShadowAlertDialog.getLatestDialog())
        take(1).performClick()
        val notice = ShadowAlertDialog.getLatestDialog() as AlertDialog
        // The migrating licence brings up only a notice, and confirming it takes nothing.
        assertEquals(wizard.getString(R.string.msg_migration_still_in_progress), shadowOf(notice).message.toString())
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The suspended licence's row hides its button entirely.
        assertEquals(View.GONE, take(2).visibility)
        // without a licence taken the wizard does not go on
        wizard.next()
        assertNull(wizard.selectedLicense)
        assertEquals(WizardAdapterCro.LICENCES_FRAGMENT, pager(wizard))
        // No request of any kind reached the licence server's licence paths.
        assertEquals(0, backOffice.requests().drop(requestsBefore).count { it.contains("/ecr/a1/licence/") })
    }

    @Test
    fun theSignInRefusesWrongCredentialsAndAnUnfinishedForm() {
        val wizard = startWizard()
        // without the terms accepted, or with a field empty, nothing is sent
        wizard.signIn("ana@pekara.hr", "Kruh-2024", terms = false)
        // The password field is left empty, with the terms accepted.
        wizard.signIn("ana@pekara.hr", "")
        // Neither unfinished form sent a login request.
        assertEquals(0, requestsTo(CompanyAccounts.LOGIN))
        // a wrong password and an unknown user are refused by the back office
        wizard.signIn("ana@pekara.hr", "kruh-2024")
        wizard.awaitSnack(R.string.wrong_username_or_password)
        // Kept so that the second wait needs a new snack view, even though its text is the same.
        val first = SnackManager.activeSnackView
        wizard.signIn("marko@pekara.hr", "Kruh-2024")
        wizard.awaitSnack(R.string.wrong_username_or_password, after = first)
        assertEquals(2, requestsTo(CompanyAccounts.LOGIN))
        assertEquals(WizardAdapterCro.LOGIN_FRAGMENT, pager(wizard))
        // No login succeeded, so the company data was never requested.
        assertEquals(0, requestsTo(CompanyAccounts.COMPANY))
    }

    /** The marketplace's licences tab: a good sign-in lists the company's licences (no screen of the program opens it yet). */
    @Test
    fun theMarketplaceSignInListsTheCompanysLicences() {
        val activity = StartTestSupport.startMain()
        val signIn = FAAuthFragmentCro()
        // commitNow attaches the fragment synchronously, so its view exists for the lines below.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, signIn).commitNow()
        signIn.requireView().findViewById<TextView>(R.id.usernameEditText).setText("ana@pekara.hr")
        signIn.requireView().findViewById<TextView>(R.id.passwordEditText).setText("Kruh-2024")
        signIn.requireView().findViewById<View>(R.id.buttonLogin).performClick()
        // The licences tab is looked up as a child fragment tagged with its simple class name. The
        // wait ends once that tab lists the company's one licence.
        idleMainUntil(clockStepMillis = 100) {
            (signIn.childFragmentManager.findFragmentByTag(LicensesTabFragmentCro::class.java.simpleName)?.view
                ?.findViewById<RecyclerView>(R.id.licensesRecyclerView)?.adapter?.itemCount ?: 0) == 1
        }
    }
}
