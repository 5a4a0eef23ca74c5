/*
 * Collects a username and an OIB on the new-user sign-in screen, validates both, and navigates to
 * the PIN screen with the two values as arguments. The keyboard Done action and the Next button
 * both run next(), which marks empty fields, checks the OIB through validateOib and only then
 * navigates. When an input still has focus, navigation is posted on navHandler after a short delay
 * instead of running at once. onDestroyView clears that handler so a delayed navigation cannot run
 * once the view is gone.
 */
package com.torratix.ecr.cro.screenAuth

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.navigation.fragment.findNavController
import com.torratix.ecr.cro.R
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenAuth.UsernameFragment
import com.torratix.ecrmodel.user.OibValidator
import com.torratix.ecrmodel.user.UserError
import kotlinx.android.synthetic.main.fragment_username_cro.*

class UsernameFragmentCro : UsernameFragment() {

    companion object {
        const val TAG = "UsernameFragment"
    }

    // Main-thread handler that holds the delayed navigation posted by next(); it is cleared both
    // before each new post and when the view is destroyed.
    private val navHandler = Handler(Looper.getMainLooper())

    override fun onDestroyView() {
        navHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_username_cro, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        titleOverview.visibility = View.VISIBLE
        titleOverview.text = context?.resources?.getString(R.string.auth_subtitle_new_user)

        // Caps the typed username at 40 characters.
        usernameTextInputEditText.filters = arrayOf(InputFilter.LengthFilter(40))

        usernameTextInputEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                next()
            }
            // Returning false leaves the default editor-action handling in place after next()
            // runs.
            false
        }

        buttonNext?.setOnClickListener { next() }

        // Moves focus to the layout so neither input field starts focused.
        usernameFragmentLayout?.requestFocus()

        appInfoTextView?.text = getString(
                R.string.client_id, ecrModel.ecrPki.identityId,
                (hostActivity().application as com.torratix.ecr.Application).versionName
        )
    }

    private fun next() {

        // Surrounding whitespace and embedded newlines are removed, so a username of only spaces
        // counts as empty below.
        val username = usernameTextInputEditText
                .text
                ?.toString()
                ?.trim()
                ?.replace("\n", "")

        val oib = oibTextInputEditText
                .text
                ?.trim()
                .toString()
                .replace("\n", "")

        // Cleared when the OIB is empty, so the username check still shows its own error but
        // navigation is skipped.
        var proceed = true

        if (oib.isBlank()) {
            oibTextInputEditText.clearFocus()
            hostActivity().hideKeyboard(oibTextInputEditText)
            oibTextInputLayout?.error = getString(R.string.error_field_empty)
            proceed = false
        } else oibTextInputLayout?.error = null

        // Both fields are checked on every call, so empty username and empty OIB show their errors
        // together.
        if (username.isNullOrBlank()) {
            usernameTextInputEditText.clearFocus()
            hostActivity().hideKeyboard(usernameTextInputEditText)
            usernameTextInputLayout?.error = context?.resources?.getString(R.string.error_field_empty)
        } else {
            usernameTextInputLayout?.error = null

            if (proceed) {
                // For example, "123" has fewer than 11 characters and gets the min-length message,
                // while 11 characters that fail OibValidator get the invalid-format message.
                val oibValidationResult = validateOib(oib)
                if (oibValidationResult != null) {
                    oibTextInputLayout?.error = oibValidationResult.message
                    hostActivity().hideKeyboard()
                    return
                }

                // Drops any navigation already posted, so repeated taps within the delay navigate
                // only once.
                navHandler.removeCallbacksAndMessages(null)
                if (usernameTextInputEditText.hasFocus() || oibTextInputEditText.hasFocus()) {
                    usernameTextInputEditText.clearFocus()
                    oibTextInputEditText.clearFocus()
                    hostActivity().hideKeyboard()
                    // give the keyboard time to close before navigating
                    navHandler.postDelayed({ goForward(username, oib) }, 300)
                } else goForward(username, oib)
                // The username is non-null here because of the isNullOrBlank check above.
                return
            }
        }
    }

    private fun goForward(username: String, oib: String) {
        findNavController().navigate(
                UsernameFragmentCroDirections.actionUsernameFragmentToPinFragment(
                    username, oib
                )
            )
    }

    // an OIB must be exactly 11 characters and pass the checksum
    private fun validateOib(oib: String): Error? {
        // A null result means the OIB passed every check.
        if (oib.length > 11) {
            return Error(getString(R.string.auth_oib_requirements_max_length))
        }
        if (oib.length < 11) {
            return Error(getString(R.string.auth_oib_requirements_min_length))
        }
        if (!OibValidator.checkOIB(oib)) {
            return UserError(getString(R.string.auth_oib_invalid_format))
        }

        return null
    }

}
