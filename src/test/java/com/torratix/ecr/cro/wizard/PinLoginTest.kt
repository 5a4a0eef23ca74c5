/*
 * Drives the main activity's login screens under Robolectric: each test syncs users or licence
 * items as config items, builds or starts the activity, and idles the main looper until the
 * expected fragment, snack, section or next activity appears, then checks who is logged in.
 * startOnUserList, usersList and tapIvo form the shared path: sync Ivo with a PIN, wait until the
 * user list's adapter holds him, then scroll to his row and click it. snackText reads whatever
 * snack is shown, which is how refusals are observed.
 */
package com.torratix.ecr.cro.wizard

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.Navigator
import com.torratix.ecr.cro.MainActivityCro
import com.torratix.ecr.cro.ProgramTest
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.StartTestSupport
import com.torratix.ecr.cro.StartTestSupport.synced
import com.torratix.ecr.cro.StartTestSupport.idleMainUntil
import com.torratix.ecr.cro.StartTestSupport.model
import com.torratix.ecr.cro.StartTestSupport.shownFragment
import com.torratix.ecr.cro.screenAuth.LoginFragmentCro
import com.torratix.ecr.cro.screenAuth.PinFragmentCro
import com.torratix.ecr.screenAuth.adapter.UsersAdapter
import com.torratix.ecr.screenSettings.userList.NewUserPinDialogFragment
import com.torratix.ecr.cro.wizardOnBoarding.wizardBase.WizardActivityCro
import com.torratix.ecr.views.Numpad
import com.torratix.ecr.views.snacks.SnackManager
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.sections.GeneralConfigSection
import com.torratix.ecrmodel.config.sections.LicenseConfigSection
import com.torratix.ecrmodel.config.sections.UsersConfigSection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** The AUTH section of the main activity: the synced users, a user's PIN, and the licence gate before it. */
class PinLoginTest : ProgramTest() {
    /** The storage outlives the application: the back office takes back what these tests synced of the licence. */
    @After
    fun unsyncLicence() = listOf(LicenseConfigSection.KEY_ACTIVE, LicenseConfigSection.KEY_SUSPENDED)
        .forEach { synced(LicenseConfigSection.SECTION_ID, it, null) }

    /** What the back office syncs: a config item of a section. */
    /** The main activity with nobody logged in, on its user list with the synced user Ivo (PIN 2580). */
    private fun startOnUserList(storedPin: String = model.userService.hashPin("2580")): MainActivityCro {
        // A fixed id keeps Ivo's config keys ("<id>:name", "<id>:pin", "<id>:role") the same in
        // every test that calls this.
        val id = EntityId("0f1e2d3c4b5a6978").toHexString()
        // Each field is synced as its own config item; by default the stored PIN is the hash from
        // hashPin, while the short-PIN test passes the plain "2580".
        mapOf("name" to "Ivo", "pin" to storedPin, "role" to "user")
            .forEach { (field, value) -> synced(UsersConfigSection.SECTION_ID, "$id:$field", value) }
        // The user list fills after setup returns, so the wait below polls the adapter's
        // currentList until Ivo is in it.
        val activity = Robolectric.buildActivity(MainActivityCro::class.java).setup().get()
        idleMainUntil { (usersList(activity)?.adapter as? UsersAdapter)?.currentList?.any { it.name == "Ivo" } == true }
        return activity
    }

    /**
     * Null while the shown fragment is not the login fragment or has no view yet, so callers can
     * poll it before the list exists.
     */
    private fun usersList(activity: MainActivityCro) =
        (shownFragment(activity) as? LoginFragmentCro)?.view?.findViewById<RecyclerView>(R.id.usersRecyclerView)

    /**
     * Precondition: the login fragment with Ivo in its list is shown; the !! and the cast throw
     * otherwise.
     */
    private fun tapIvo(activity: MainActivityCro) {
        val list = usersList(activity)!!
        val position = (list.adapter as UsersAdapter).currentList.indexOfFirst { it.name == "Ivo" }
        // A RecyclerView creates holders only for rows it lays out, so the row is scrolled into
        // view and waited for before it is clicked.
        list.scrollToPosition(position)
        idleMainUntil { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * Null when no snack is shown.
     */
    private fun snackText(): String? = SnackManager.activeSnackView?.findViewById<TextView>(R.id.snackView)?.text?.toString()

    @Test
    fun thePinLoginRefusesAWrongPinAndTakesTheRightOne() {
        val activity = startOnUserList()
        assertEquals(Navigator.Section.AUTH, activity.navigator.currentSection)
        tapIvo(activity)
        idleMainUntil { (shownFragment(activity) as? PinFragmentCro)?.view != null }
        val pin = (shownFragment(activity) as PinFragmentCro).requireView()
        assertEquals("Ivo", pin.findViewById<TextView>(R.id.pinUsernameTextView).text.toString())
        val numpad = pin.findViewById<Numpad>(R.id.pinNumpad)

        "2850".forEach { numpad.onKeyPressed(it.toString()) }
        // The swapped digits 2850 are refused: the invalid-PIN snack appears, nobody logs in and
        // the PIN fragment stays, so the same numpad takes the next entry.
        idleMainUntil(clockStepMillis = 100) { snackText() == activity.getString(com.torratix.ecrmodel.R.string.error_invalid_pin) }
        assertNull(model.userService.currentUser)
        assertTrue(shownFragment(activity) is PinFragmentCro)

        "2580".forEach { numpad.onKeyPressed(it.toString()) }
        // The right PIN leaves AUTH for HOME and makes Ivo the current user.
        idleMainUntil(clockStepMillis = 100) { activity.navigator.currentSection == Navigator.Section.HOME }
        assertEquals("Ivo", model.userService.currentUser?.name)
    }

    @Test
    fun aShortStoredPinIsReplacedThroughTheNewPinDialogAndTheUserLogsIn() {
        // the back office has synced the device's company and establishment (saving config needs both)
        synced(GeneralConfigSection.SECTION_ID, GeneralConfigSection.KEY_COMPANY_ID, "c0ffee01")
        synced(GeneralConfigSection.SECTION_ID, GeneralConfigSection.KEY_ESTABLISHMENT_ID, "e57ab101")
        // The plain four digits stored here, not a hash, make the PIN fragment open the new-PIN
        // dialog instead of asking for the PIN.
        val activity = startOnUserList(storedPin = "2580")
        idleMainUntil(30_000) { model.isApiManagerInitialized() }
        tapIvo(activity)
        idleMainUntil { (shownFragment(activity) as? PinFragmentCro)?.view != null }
        val newPin = StartTestSupport.dialog<NewUserPinDialogFragment>(shownFragment(activity)!!, "PinFragmentNewUserPinDialog")
        "13571357".forEach { newPin.requireView().findViewById<Numpad>(R.id.pinNumpad).onKeyPressed(it.toString()) }
        // The stored PIN checked below is 1357, so the eight keys give the new PIN twice.
        idleMainUntil(clockStepMillis = 100) { activity.navigator.currentSection == Navigator.Section.HOME }
        assertEquals("Ivo", model.userService.currentUser?.name)
        // verifyPin checks the plain PIN against Ivo's stored form, so this holds only once the
        // dialog has stored the new PIN.
        assertTrue(model.userService.verifyPin("1357", model.userService.currentUser?.pin))
    }

    @Test
    fun aLicenceTheBackOfficeDeactivatesLogsTheUserOutToTheWizard() {
        val activity = StartTestSupport.startMain()
        synced(LicenseConfigSection.SECTION_ID, LicenseConfigSection.KEY_ACTIVE, false)
        // the config sync announces what it stored
        model.configService.configSyncService.broadcastConfigChanged()
        // The deactivated licence ends the session: the next started activity is the wizard,
        // carrying the inactive-licence text as its logout message.
        val next = StartTestSupport.awaitNextStartedActivity()
        assertEquals(WizardActivityCro::class.java.name, next?.component?.className)
        assertEquals(activity.getString(R.string.license_inactive_message), next?.getStringExtra("com.torratix.ecr.LOGOUT_MESSAGE"))
        assertNull(model.userService.currentUser)
    }

    @Test
    fun anInactiveLicenceStopsTheLoginBeforeThePin() {
        // Synced before the activity starts, so the inactive licence is in force when Ivo is
        // tapped and the login stops with a snack before any PIN fragment.
        synced(LicenseConfigSection.SECTION_ID, LicenseConfigSection.KEY_ACTIVE, false)
        val activity = startOnUserList()
        tapIvo(activity)
        idleMainUntil { snackText() == activity.getString(R.string.licence_not_valid) }
        assertTrue(shownFragment(activity) is LoginFragmentCro)
        assertNull(model.userService.currentUser)
    }
}
