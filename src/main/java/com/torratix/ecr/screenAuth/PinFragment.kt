/*
 * Drives a PIN screen that either logs an existing user in or sets a PIN for a new user, depending
 * on the navigation arguments. Numpad presses feed a PINBuilder, and every change goes through
 * updatePINView, which calls checkPINs once four digits are entered. For a login, checkPINs hands
 * the digits to wizardFinished. For a new user, the first entry is stored, the user repeats it,
 * and the two must match before registration. A stored pin shorter than 30 characters opens a
 * new-pin dialog, which reports back through onPinSaved. Each successful completion runs
 * proceedToApplication, which checks offline time, device revocation and the license before
 * opening HOME.
 */
package com.torratix.ecr.screenAuth

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.torratix.ecr.Application
import com.torratix.ecr.R
import com.torratix.ecr.Navigator
import com.torratix.ecr.fragments.BaseFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenSettings.userList.NewUserPinDialogFragment
import com.torratix.ecr.screenSettings.userList.PinDialogCallback
import com.torratix.ecr.views.Numpad
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.user.CroatiaUserLocalization
import com.torratix.ecrmodel.user.User
import com.google.android.material.textview.MaterialTextView

/**
 * Declared open, so subclasses can override getLayout and getApplication.
 */
open class PinFragment : BaseFragment(), PinDialogCallback {

    companion object {
        /**
         * Milliseconds between the fourth digit and wizardFinished, posted on the first indicator
         * view so that indicator is shown lit briefly before work starts.
         */
        const val INPUT_HIDING_DELAY = 250L
        const val TAG = "PinFragment"
    }

    /**
     * Collects digits up to length. addNumber ignores input once complete, and removeNumber on an
     * empty value leaves it empty.
     */
    class PINBuilder(val length: Int = 4) {
        private var value: String = ""

        val isComplete: Boolean
            get() = value.length >= length

        fun addNumber(number: String) {
            if (isComplete) return
            value = "$value$number"
        }

        fun removeNumber() {
            value = value.dropLast(1)
        }

        fun getValue(): String = value

        fun reset() {
            value = ""
        }
    }

    val args by navArgs<PinFragmentArgs>()

    private val pin = PINBuilder()
    private lateinit var pinViews: List<MaterialTextView>
    /**
     * Holds the first entry in the new-PIN flow. An empty value means no first entry has been
     * taken yet.
     */
    private var pinNumber: String = ""
    var user: User? = null
    var username: String? = null
    /**
     * Set before the new-pin dialog is shown and cleared by onPinSaved or onPinDialogClose, so a
     * recreated view does not open a second dialog.
     */
    var changePinDialogOpened = false
    var croatiaUserLocalization: CroatiaUserLocalization? = null
    /**
     * Becomes true after the first new-PIN entry and is never reset. A later mismatch clears
     * pinNumber instead, which sends the next entry back into the first-entry branch.
     */
    private var isPinValidationEnabled = false

    /**
     * Posted with a delay by setProgressBar(true) and cancelled by setProgressBar(false), so
     * operations that finish within 200 ms never show the spinner.
     */
    private val show = Runnable {
        requireView().findViewById<View>(R.id.progressBar)?.visibility = View.VISIBLE
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        /**
         * user could be null if we are starting in registration mode
         * new username must be displayed
         */
        user = args.user
        // A non-null username makes wizardFinished register a new user instead of logging in.
        username = args.username
        return inflater.inflate(getLayout(), container, false)
    }

    open fun getLayout() = R.layout.fragment_pin

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (user == null) {
            // New user creation
            requireView().findViewById<MaterialTextView>(R.id.pinTitleOverview)?.visibility =
                View.VISIBLE
            requireView().findViewById<MaterialTextView>(R.id.pinTitleOverview)?.text =
                context?.resources?.getString(R.string.auth_subtitle_new_pin)
            requireView().findViewById<MaterialTextView>(R.id.pinUsernameTextView)?.text = username
        } else {
            // User login
            requireView().findViewById<MaterialTextView>(R.id.pinTitleOverview)?.visibility =
                View.GONE
            requireView().findViewById<MaterialTextView>(R.id.pinUsernameTextView)?.text =
                user?.name
        }

        // A stored pin shorter than 30 characters has to be replaced through the new pin dialog.
        if (user?.pin?.let { it.length < 30 } == true) {
            val onPinSavedCallback: (User?, ECRError?) -> Unit = { _, ecrError ->
                // Before moving on: opening HOME takes this screen's view away at once.
                setProgressBar(false)
                if (ecrError == null) {
                    proceedToApplication()
                } else {
                    showPinError(ecrError)
                }
            }
            // The spinner stays scheduled while the dialog is open. onPinDialogClose or the saved
            // callback hides it.
            setProgressBar(true)
            if (!changePinDialogOpened) openNewPinDialog(onPinSavedCallback)
        }

        // Exactly four indicator views. updatePINView reaches them by index through getOrNull, so
        // a PINBuilder longer than four would find no view for the extra digits.
        pinViews = listOf(
            requireView().findViewById<MaterialTextView>(R.id.pinNumber1TextView),
            requireView().findViewById<MaterialTextView>(R.id.pinNumber2TextView),
            requireView().findViewById<MaterialTextView>(R.id.pinNumber3TextView),
            requireView().findViewById<MaterialTextView>(R.id.pinNumber4TextView)
        )

        // When the PIN is complete, every key is ignored, including back. Input only opens again
        // after checkPINs, showPinError or onResume resets the builder.
        requireView().findViewById<Numpad>(R.id.pinNumpad)?.onKeyPressed = onKeyPressed@{ key ->
            if (pin.isComplete) return@onKeyPressed
            // The key string "back" deletes the last digit, and any other string is appended as
            // entered.
            if (key == "back") {
                pin.removeNumber()
            } else {
                pin.addNumber(key)
            }
            updatePINView()
        }

        // Clears the entry before leaving, so the indicators don't show stale digits.
        requireView().findViewById<View>(R.id.backButton)?.setOnClickListener {
            pin.reset()
            updatePINView()
            findNavController().navigateUp()
        }

        // Draws the empty state. With zero digits, checkPINs is not reached.
        updatePINView()

        // only for demo app
        val app = activity?.application as? Application
        if (app?.isDemoApp() == true) {
            Snack.build(requireContext())
                .setText(getString(R.string.auth_is_demo_app))
                .setBackgroundColor(Snack.COLOR_INFO)
                .setDuration(5000)
                .show()
        }
    }


    /**
     * The username is passed under a fixed bundle key, and the dialog's completion is the caller's
     * callback, which later reaches onPinSaved's completion parameter. This fragment is set as the
     * target only after show has been called.
     */
    private fun openNewPinDialog(onPinSaved: (User?, ECRError?) -> Unit) {
        val username = user?.name
        changePinDialogOpened = true
        val dialog = NewUserPinDialogFragment()
        dialog.completion = onPinSaved
        val bundle = Bundle()
        bundle.putString("com.torratix.ecr.extra.EXTRA_USERNAME", username)
        dialog.arguments = bundle
        dialog.show(parentFragmentManager, "PinFragmentNewUserPinDialog")
        dialog.setTargetFragment(this, 0)
    }


    /**
     * Resetting the builder is what reopens the numpad after a failed login or registration. A
     * null error shows the text "null" because of toString on a null message.
     */
    private fun showPinError(error: ECRError?) {
        pin.reset()
        updatePINView()
        context?.let { ctx ->
            Snack.build(ctx)
                .setText(error?.message.toString())
                .setBackgroundColor(Snack.COLOR_ERROR)
                .show()
        }
    }

    /**
     * A null message falls back to the literal "Error".
     */
    private fun showError(message: String?) {
        context?.let { ctx ->
            Snack.build(ctx)
                .setText(message ?: "Error")
                .setBackgroundColor(Snack.COLOR_ERROR)
                .show()
        }
    }

    /**
     * The checks run in a fixed order: exceeded offline time first, then a revoked device, then
     * the license. Only the final branch opens HOME. The first two branches only show a snack or
     * log a line, so the user stays on this screen.
     */
    private fun proceedToApplication() {

        val device = ecrModel.configService.config.device
        val deviceRevoked = device.revokedStatus

        val applicationContext = context?.applicationContext
        // When the application context is missing or of another type, an error snack is shown
        // instead of continuing.
        if (applicationContext is Application) {
            if (applicationContext.offlineStateRunner?.offlineModeTimeExceeded == true) {
                context?.let { ctx ->
                    Snack.build(ctx)
                        .setText(applicationContext.offlineStateRunner?.message ?: "")
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setDuration(5000)
                        .setTextCentered()
                        .show()
                }
            } else if (deviceRevoked == true) {//Device revoked
                Log.d(TAG, "Device revoked")
            } else if (applicationContext.useLicense && !validLicense()) {//check license
                Log.d(TAG, "License not valid")
                return
            } else {
                hostActivity(this).mainDrawer.selectMenuItem(Navigator.Section.HOME)
            }
        } else {
            // Handle the case where the cast fails
            Log.e(TAG, "Application context is null or not an instance of Application")
            showError(context?.getString(R.string.error_contex_null))
        }

    }

    /**
     * Casting a null context to the non-null Application type throws, so this requires an attached
     * fragment.
     */
    open fun getApplication(): Application {
        return context?.applicationContext as Application
    }

    /**
     * The builder is cleared on every resume. The indicators are redrawn only when a view exists.
     */
    override fun onResume() {
        super.onResume()

        pin.reset()
        view?.let {
            updatePINView()
        }
    }

    /**
     * Three cases: an existing user logs in; a second entry is compared with pinNumber; otherwise
     * the current digits become the first entry.
     */
    private fun checkPINs() {
        val pinValue = pin.getValue()
        if (user != null) {
            // User login
            pinViews?.getOrNull(0)?.postDelayed({
                wizardFinished(pinValue)
            }, INPUT_HIDING_DELAY)
        } else if (pinNumber.isNotEmpty() && isPinValidationEnabled) {
            // New pin validation
            if (pinNumber != pin.getValue()) {
                // Example: first entry 1234 and repeat 1243. pinNumber is cleared and the title
                // returns to the new-PIN prompt, so the next four digits count as a fresh first
                // entry.
                pinNumber = ""
                requireView().findViewById<MaterialTextView>(R.id.pinTitleOverview)?.text =
                    context?.resources?.getString(R.string.auth_subtitle_new_pin)
                context?.let {
                    Snack.build(it)
                        .setText(getString(R.string.auth_error_pins_dont_match))
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .show()
                }
                pin.reset()
                updatePINView()
            } else {
                // The digits match, so the stored first entry is submitted after the hiding delay.
                pinViews?.getOrNull(0)?.postDelayed({
                    wizardFinished(pinNumber)
                }, INPUT_HIDING_DELAY)
            }
        } else {
            // New pin entry
            requireView().findViewById<MaterialTextView>(R.id.pinTitleOverview)?.text =
                context?.resources?.getString(R.string.auth_subtitle_repeat_pin)
            // The first entry is kept and the builder is cleared for the repeat. The later
            // updatePINView sees zero digits, so it does not call checkPINs again.
            pinNumber = pin.getValue()
            pin.reset()
            isPinValidationEnabled = true
            updatePINView()
        }
    }

    /**
     * Indicator i is enabled when i is less than the entered length. With two digits, indices 0
     * and 1 are on and 2 and 3 are off. checkPINs runs at exactly four digits, a fixed count
     * rather than pin.length.
     */
    private fun updatePINView() {
        val pinCount = pin.length
        (0..<pinCount).forEach { i ->
            pinViews?.getOrNull(i)?.isEnabled = i < pin.getValue().length
        }
        if (pin.getValue().length == 4) {
            checkPINs()
        }
    }

    /**
     * A username takes precedence over a user id. Registration passes the role "admin" and the
     * user's permissions, or an empty map when there is no user.
     */
    private fun wizardFinished(inputPin: String) {
        val userID = user?._id
        var pin = inputPin

        val onPinSavedCallback: (User?, ECRError?) -> Unit = { _, ecrError ->
            // Before moving on: opening HOME takes this screen's view away at once.
            setProgressBar(false)
            if (ecrError == null) {
                proceedToApplication()
            } else {
                showPinError(ecrError)
            }
        }
        setProgressBar(true)
        if (username != null) {
            // Custom logic for user creation
            ecrModel.userService.registerUserAndLogIn(
                username!!, null, pin,
                "admin", user?.permissions ?: HashMap(),
                croatiaUserLocalization,
                onPinSavedCallback
            )
        } else if (userID != null) {
            // For a demo app, or when takeCustomerBackup is true, the typed digits are replaced by
            // the string "SKIP_PIN_VALIDATION" before logInUser.
            if ((activity?.application as? Application)?.isDemoApp() == true) {
                pin = "SKIP_PIN_VALIDATION"
            } else if ((activity?.application as? Application)?.takeCustomerBackup == true) {
                pin = "SKIP_PIN_VALIDATION"
            }
            ecrModel.userService.logInUser(userID, pin, onPinSavedCallback)
        }
    }

    /**
     * Passing false cancels a pending show as well as hiding the bar, so a late runnable cannot
     * reveal it after completion.
     */
    private fun setProgressBar(run: Boolean) {
        if (run) {
            requireView().findViewById<View>(R.id.progressBar)?.postDelayed(show, 200)
        } else if (!run) {
            requireView().findViewById<View>(R.id.progressBar)?.removeCallbacks(show)
            requireView().findViewById<View>(R.id.progressBar)?.visibility = View.INVISIBLE
        }
    }

    /**
     * The result is true when activeStatus is true and suspendedStatus is not true, or when
     * activeStatus is null. Example: null and true gives true. It is false when activeStatus is
     * false, or when both values are true.
     */
    private fun validLicense(): Boolean {
        val licenceSettings = ecrModel.configService.config.licence
        val licenseActive = licenceSettings.activeStatus
        val licenseSuspended = licenceSettings.suspendedStatus

        return if ((licenseActive == true && licenseSuspended != true) ||
            (licenseActive != false && (licenseActive != true || licenseSuspended != true))
        ) {
            true
        } else {
            false
        }
    }

    /**
     * The new pin is saved first and then used to log the same user in, passing the dialog's
     * completion through. If saving fails, only a snack appears and completion is never called.
     * Without a user id, nothing happens.
     */
    override fun onPinSaved(pin: String, completion: (User?, ECRError?) -> Unit) {
        changePinDialogOpened = false
        user?._id?.let { userID ->

            val pinSetCompletion: (EntityId?, ECRError?) -> Unit = { _, ecrError ->
                if (ecrError == null) {
                    user?._id?.let { userId ->
                        ecrModel.userService.logInUser(userId, pin, completion)
                    }
                } else {
                    context?.let { ctx ->
                        Snack.build(ctx)
                            .setText(ecrError.message.toString())
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .show()
                    }
                }
            }
            ecrModel.userService.setUserPin(userID, pin, pinSetCompletion)
        }
    }

    /**
     * Closing the dialog allows it to be opened again and hides the spinner started in
     * onViewCreated.
     */
    override fun onPinDialogClose() {
        changePinDialogOpened = false
        setProgressBar(false)
    }
}
