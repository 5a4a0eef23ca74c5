/*
 * Collects a four-digit PIN twice, once to enter and once to confirm, from a numpad. The first
 * complete entry is moved into pinNumber and the builder is cleared for the confirmation pass. The
 * second complete entry is compared with it: a match notifies the target fragment's
 * PinDialogCallback after a short delay, and a mismatch shows an error snack and restarts both
 * passes. Username, builder, first PIN and the confirm flag come from arguments and are saved and
 * restored under the same keys. Cancel reports onPinDialogClose and dismisses.
 */
package com.torratix.ecr.screenSettings.userList

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.views.Numpad
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.user.User
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import java.io.Serializable

class NewUserPinDialogFragment : BaseDialogFragment() {
    private var username: String? = null
    private var pin = PINBuilder()
    /**
     * Holds the first-pass PIN; empty means the first pass is not finished.
     */
    private var pinNumber = ""
    /**
     * With a non-empty pinNumber, this switches checkPINs from storing to comparing.
     */
    private var isPinValidationEnabled = false
    /**
     * Handed unchanged to onPinSaved; the default ignores its arguments.
     */
    var completion: (User?, ECRError?) -> Unit = { _, _ -> }

    private lateinit var pinViews: List<MaterialTextView>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setWindowAppearance()
        arguments?.let {
            unpackArguments(it)
        }
        return inflater.inflate(R.layout.fragment_settings_pin, container, false)
    }

    /**
     * Serves both initial arguments and saved state because onSaveInstanceState writes the same
     * keys; a missing string key keeps the current value, and a missing flag reads as false.
     */
    private fun unpackArguments(arguments: Bundle) {
        arguments.getString(EXTRA_USERNAME)?.let {
            username = it
        }
        arguments.getString(EXTRA_PIN_CONFIRM)?.let {
            pinNumber = it
        }
        (arguments.getSerializable(EXTRA_PIN) as? PINBuilder)?.let {
            pin = it
        }
        isPinValidationEnabled = arguments.getBoolean(EXTRA_PIN_CONFIRM_ENABLED, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<MaterialButton>(R.id.cancelPinInput).setOnClickListener {
            (targetFragment as? PinDialogCallback)?.onPinDialogClose()
            dialog?.dismiss()
        }
        pinText = getString(R.string.settings_users_create_new_pin, username)
        requireView().findViewById<MaterialTextView>(R.id.titleTextView).text = pinText

        pinViews = listOf(
            requireView().findViewById<MaterialTextView>(R.id.pinNumber1TextView),
            requireView().findViewById<MaterialTextView>(R.id.pinNumber2TextView),
            requireView().findViewById<MaterialTextView>(R.id.pinNumber3TextView),
            requireView().findViewById<MaterialTextView>(R.id.pinNumber4TextView)
        )

        // Keys are ignored while the builder is complete, which after a match holds until the
        // delayed dismissal.
        requireView().findViewById<Numpad>(R.id.pinNumpad)?.onKeyPressed = { key ->
            if (!pin.isComplete) {
                if (key == "back") {
                    pin.removeNumber()
                } else {
                    pin.addNumber(key)
                }
                updatePINView()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.run {
            putSerializable(EXTRA_PIN, pin)
            putSerializable(EXTRA_USERNAME, username)
            putString(EXTRA_PIN_CONFIRM, pinNumber)
            putBoolean(EXTRA_PIN_CONFIRM_ENABLED, isPinValidationEnabled)
        }
    }

    /**
     * State is unpacked again here, then the digit views are refreshed; a restored four-digit
     * builder triggers checkPINs at once.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.let {
            unpackArguments(it)
        }
        updatePINView()
    }

    private fun updatePINView() {
        // A slot is enabled for each entered character, so "12" enables slots 0 and 1.
        for(i in 0 until 4) {
            pinViews.getOrNull(i)?.run {
                isEnabled = i < pin.value.length
            }
        }
        // Only do this for 4 digits PINs for now, TODO: generalize it to any length
        if (pin.value.length == PINBuilder.MAX_PIN_LENGTH) checkPINs()
    }

    private fun checkPINs() {
        if (pinNumber.isNotEmpty() && isPinValidationEnabled) {
            if (pinNumber == pin.value) {
                // Add a small delay before showing success to see the last change (digit added)
                pinViews.getOrNull(0)?.postDelayed({ updateEditedUser() }, INPUT_HIDING_DELAY)
            } else {
                // isPinValidationEnabled stays true, but with pinNumber empty the next four digits
                // are again stored as a first pass.
                pinNumber = ""
                pinText = getString(R.string.settings_users_create_new_pin, username)
                requireView().findViewById<MaterialTextView>(R.id.titleTextView).text = pinText

                context?.let {
                    Snack.build(it, dialog?.window)
                        .setText(getString(R.string.auth_error_pins_dont_match))
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .show()
                }

                pin.reset()
                updatePINView()
            }
        } else {
            pinText = getString(R.string.settings_users_confirm_new_pin, username)
            requireView().findViewById<MaterialTextView>(R.id.titleTextView).text = pinText
            // For example "1234" is kept here and the builder cleared, so all four slots turn
            // disabled.
            pinNumber = pin.value
            pin.reset()
            isPinValidationEnabled = true
            updatePINView()
        }
    }

    /**
     * The callback runs only if the target fragment implements PinDialogCallback; the dialog is
     * dismissed either way.
     */
    private fun updateEditedUser() {
        (targetFragment as? PinDialogCallback)?.onPinSaved(pinNumber, completion)
        dialog?.dismiss()
    }

    companion object {
        private const val EXTRA_PIN = "com.torratix.ecr.extra.EXTRA_PIN"
        const val EXTRA_USERNAME = "com.torratix.ecr.extra.EXTRA_USERNAME"
        private const val EXTRA_PIN_CONFIRM = "com.torratix.ecr.extra.EXTRA_PIN_CONFIRM"
        private const val EXTRA_PIN_CONFIRM_ENABLED = "com.torratix.ecr.extra.EXTRA_PIN_CONFIRM_ENABLED"
        const val TAG = "NewUserPinDialog"
        /**
         * Lives in the companion object, so it is shared by all instances and keeps the last title
         * set.
         */
        var pinText : CharSequence = ""
        const val INPUT_HIDING_DELAY = 250L
    }

    /**
     * Serializable so it can be put in a Bundle; addNumber appends the whole key string unless the
     * length is reached.
     */
    class PINBuilder(val length: Int = MAX_PIN_LENGTH) : Serializable {
        var value: String = ""
            private set

        val isComplete: Boolean get() = value.length >= length

        fun addNumber(number: String) {
            if (!isComplete) {
                value += number
            }
        }

        fun removeNumber() {
            // On an empty value dropLast returns an empty string, so extra backspaces do nothing.
            value = value.dropLast(1)
        }

        fun reset() {
            value = ""
        }

        companion object {
            const val MAX_PIN_LENGTH = 4
        }
    }
}
