/*
 * Shows a dialog that collects a four-digit PIN from a numpad and, when a user is set, logs that
 * user in with it. Key presses feed PINBuilder, and updatePINView shows the digit count on four
 * text views and calls checkPINs once four digits are in. checkPINs either schedules
 * wizardFinished after a short delay or, with no user, stores the first entry and asks for a
 * repeat. wizardFinished calls the user service and, after offline, revocation and license checks,
 * hands the PIN to the target fragment and dismisses. onResume clears the PIN each time the dialog
 * comes back.
 */
package com.torratix.ecr.screenSettings.userList

import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.Window

import com.torratix.ecr.Application
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.views.Numpad
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.user.User
import com.google.android.material.textview.MaterialTextView

/**
 * The no-argument constructor is the one the system uses when it re-creates the fragment; all
 * per-user state comes from the arguments bundle.
 */
class VerifyPinDialogFragment() : BaseDialogFragment() {

    /**
     * A null user is stored too, and it sends checkPINs into the enter-twice path instead of the
     * login path.
     */
    constructor(user: User?) : this() {
        arguments = Bundle().apply { putSerializable(EXTRA_USER, user) }
    }

    /**
     * Kept in the arguments, so the fragment that the system re-creates after a rotation or a
     * process restore has the same user.
     */
    val user: User? get() = arguments?.getSerializable(EXTRA_USER) as? User

    private val pin = PINBuilder()
    /**
     * Holds the first PIN entry while waiting for the repeat when there is no user; empty means
     * there is no first entry yet.
     */
    private var pinNumber = ""
    /**
     * Once set, a non-empty pinNumber makes the next complete PIN a comparison instead of a new
     * first entry.
     */
    private var isPinValidationEnabled = false
    private lateinit var pinViews: List<MaterialTextView>
    var username: String? = null

    /**
     * Verify pin for user created with 4 digit pins
     */
    class PINBuilder(val length: Int = 4) {
        /**
         * Digits are appended as strings, and the private setter leaves the methods below as the
         * only way to change it.
         */
        var value = ""
            private set

        fun isComplete(): Boolean {
            // Uses >= rather than ==, so a value longer than length also counts as complete.
            return value.length >= length
        }

        fun addNumber(number: String) {
            // Extra digits are dropped once complete: with length 4 and value "1234",
            // addNumber("5") leaves it unchanged.
            if (!isComplete())
                value += number
        }

        fun removeNumber() {
            // dropLast on an empty string returns an empty string, so back with no digits leaves
            // the value empty.
            value = value.dropLast(1)
        }

        fun reset() {
            value = ""
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Set the window appearance.
        setWindowAppearance()

        // Because dialogs are treated as separate windows,
        // we need to manually set dialog sizes
        // E.g. Full screen - take 80% of parent's width and 90% of parent's height
        val displayRectangle = Rect()
        // The size is based on the activity window's visible frame, not the dialog's: a 1000x800
        // frame gives an 800x720 dialog.
        val window: Window? = activity?.window
        window?.decorView?.getWindowVisibleDisplayFrame(displayRectangle)
        dialog?.window?.setLayout(
            (displayRectangle.width() * 0.8f).toInt(),
            (displayRectangle.height() * 0.9f).toInt()
        )

        return inflater.inflate(R.layout.fragment_pin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        username = user?.name

        requireView().findViewById<MaterialTextView>(R.id.pinTitleOverview)?.visibility = GONE

        requireView().findViewById<MaterialTextView>(R.id.pinUsernameTextView)?.text = user?.name

        // Order matters: the view at index i is enabled once at least i+1 digits are entered.
        pinViews = listOf(
            requireView()
                .findViewById(R.id.pinNumber1TextView),
            requireView()
                .findViewById(R.id.pinNumber2TextView),
            requireView()
                .findViewById(R.id.pinNumber3TextView),
            requireView()
                .findViewById(R.id.pinNumber4TextView)
        )

        // Keys are ignored while the PIN is complete, until checkPINs or a failed login resets it.
        // "back" removes the last digit, and any other key string is appended as is.
        requireView().findViewById<Numpad>(R.id.pinNumpad)?.onKeyPressed = {
            if (!pin.isComplete()) {
                if (it == "back")
                    pin.removeNumber()
                else
                    pin.addNumber(it)

                updatePINView()
            }
        }

        requireView().findViewById<View>(R.id.backButton)?.setOnClickListener {
            dialog?.dismiss()
        }

        // The first call shows all four views disabled for the empty PIN.
        updatePINView()
    }

    override fun onResume() {
        super.onResume()

        // Clears any half-typed PIN on every resume; the view check skips the redraw when no view
        // has been created.
        pin.reset()
        if (view != null)
            updatePINView()
    }

    /**
     * Called when pin value is set.
     * With a user, logs that user in with the entered pin.
     * Otherwise asks to repeat the pin and compares both entries, displaying an error if they differ.
     */
    private fun checkPINs() {
        // This local copy shadows the field: the user path sends this value, and the compare path
        // reads the field.
        val pinNumber = pin.value

        if (user != null) {

            pinViews.getOrNull(0)
                ?.run {
                    // The delay lets the last filled view show before the login starts; posting
                    // through the first PIN view runs it on that view's handler.
                    postDelayed({
                        wizardFinished(pinNumber)
                    }, INPUT_HIDING_DELAY)
                }

        } else if (this.pinNumber.isNotEmpty() && this.isPinValidationEnabled) {

            // A mismatch clears the first entry but leaves isPinValidationEnabled true, so with
            // pinNumber empty the next complete PIN falls to the last branch as a new first entry.
            if (this.pinNumber != pin.value) {

                this.pinNumber = ""

                requireView().findViewById<MaterialTextView>(R.id.pinTitleOverview)?.text =
                    context?.resources?.getString(
                        R.string.auth_subtitle_new_pin
                    )

                context?.let { ctx ->

                    val error = Snack.build(ctx)
                        .setText(getString(R.string.auth_error_pins_dont_match))
                        .setBackgroundColor(Snack.COLOR_ERROR)

                    error.show()
                }

                pin.reset()
                updatePINView()
            } else {
                pinViews.getOrNull(0)
                    ?.run {
                        postDelayed({
                            wizardFinished(this@VerifyPinDialogFragment.pinNumber)
                        }, INPUT_HIDING_DELAY)
                    }
            }
        } else {

            // First entry: it is stored, the keypad is cleared, and validation is switched on, so
            // the next complete PIN is compared with it.
            requireView().findViewById<MaterialTextView>(R.id.pinTitleOverview)?.text =
                context?.resources?.getString(
                    R.string.auth_subtitle_repeat_pin
                )
            this.pinNumber = pin.value
            pin.reset()
            isPinValidationEnabled = true
            updatePINView()
        }
    }

    private fun wizardFinished(pinNumber: String) {

        val userId = user?._id
        // Read once before the login call, so the check in the callback uses the status from this
        // moment.
        val revoked = ecrModel.configService.config.device.revokedStatus
        // The progress bar only appears if the call takes longer than 200 ms; see setProgressBar.
        setProgressBar(true)
        if (userId != null)
            ecrModel.userService.logInUser(
                userId,
                pinNumber
            ) { user, error ->
                if (error == null) {

                    val application = context?.applicationContext as? Application
                    application?.run {

                        val offlineStateRunner = offlineStateRunner
                        // When the offline time is exceeded, a message shows for 5000 ms and the
                        // dialog stays open.
                        if (offlineStateRunner != null && offlineStateRunner.offlineModeTimeExceeded) {
                            context?.let {
                                Snack.build(it)
                                    .setText(offlineStateRunner.message ?: "")
                                    .setBackgroundColor(Snack.COLOR_ERROR)
                                    .setDuration(5000)
                                    .setTextCentered()
                                    .show()
                            }
                        } else {

                            // A revoked device or an invalid license only writes a log line and
                            // leaves the dialog open.
                            if (revoked == true) {
                                Log.d(TAG, "Device revoked")
                            } else if (useLicense && !validLicense()) {
                                Log.d(TAG, "License not valid")
                            } else {
                                // The result goes to targetFragment, so the caller must set itself
                                // as target and implement VerifyPinDialogCallback; otherwise
                                // nothing is reported, but the dialog still closes.
                                val callback = targetFragment as? VerifyPinDialogCallback
                                // Sends the PIN that was used for the login.
                                callback?.onVerifyPin(pinNumber)
                                dialog?.dismiss()
                            }
                        }
                    }

                } else {

                    // A failed login clears the digits, so the numpad accepts input again.
                    pin.reset()
                    updatePINView()
                    context?.let {
                        Snack.build(it, dialog?.window)
                            .setText(error.message.toString())
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .setAboveDialogFooterElements()
                            .show()
                    }

                }

                // Runs for both success and failure. After dismiss the view may be gone, in which
                // case the progress bar is not touched.
                setProgressBar(false)
            }
    }

    /**
     * Kept as a field so that removeCallbacks cancels the same instance that postDelayed queued.
     */
    private val show: Runnable = Runnable {
        view?.findViewById<View>(R.id.progressBar)?.visibility = VISIBLE
    }

    private fun setProgressBar(running: Boolean) {
        if (running) {
            // If setProgressBar(false) comes within 200 ms, the pending show is removed and the
            // bar never appears.
            view?.findViewById<View>(R.id.progressBar)?.postDelayed(show, 200)
        } else if (!running) {
            view?.findViewById<View>(R.id.progressBar)?.removeCallbacks(show)
            view?.findViewById<View>(R.id.progressBar)?.visibility = INVISIBLE
        }
    }

    /**
     * Updates the visual representation of the pin and calls [checkPINs] when pin is determined
     */
    private fun updatePINView() {
        // The enabled state marks filled positions: with 2 digits, views 0 and 1 are enabled and
        // views 2 and 3 are disabled.
        for (index in 0 until pin.length)
            pinViews.getOrNull(index)?.isEnabled = index < pin.value.length

        // Runs after every change, so checkPINs runs each time the fourth digit arrives.
        if (pin.value.length == 4) {
            checkPINs()
        }
    }

    private fun validLicense(): Boolean {
        val validLicence = ecrModel.configService.config.licence.activeStatus
        val xReportMode = ecrModel.configService.config.licence.suspendedStatus

        // Returns true when activeStatus is not false, unless both activeStatus and
        // suspendedStatus are true. For example, a null activeStatus passes, while activeStatus
        // true with suspendedStatus true fails.
        return ((validLicence == true) && (xReportMode != true)) || ((validLicence != false) && ((validLicence != true) || (xReportMode != true)))
    }

    companion object {
        const val TAG = "VerifyPinDialogFragment"
        /**
         * Milliseconds between the fourth digit and the start of the login or result handling.
         */
        const val INPUT_HIDING_DELAY = 250L
        /**
         * Arguments key under which the serialized user is stored.
         */
        private const val EXTRA_USER = "com.torratix.ecr.extra.EXTRA_USER"
    }
}
