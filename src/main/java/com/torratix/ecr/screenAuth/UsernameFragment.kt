/*
 * Collects a username on the sign-in screen and opens the PIN screen with it as an argument. The
 * Next button and the keyboard's Done action both call next(), which cleans the text. If nothing
 * is left, it shows an empty-field error; otherwise it clears the error and navigates. When the
 * field still has focus, the keyboard is hidden and navigation is posted 300 ms later; otherwise
 * it runs at once. The view also shows a subtitle and a line built from the model's identity id
 * and the app's version name.
 */
package com.torratix.ecr.screenAuth

import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.fragment.findNavController
import com.torratix.ecr.Application
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseFragment
import com.torratix.ecr.hostActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView

open class UsernameFragment : BaseFragment() {

    companion object {
        const val TAG = "UsernameFragment"
    }

    private fun next() {
        // Trim drops outer whitespace and replace drops inner line breaks, so "  bo\nb " becomes
        // "bob"; null text stays null and counts as blank below.
        val username = requireView().findViewById<TextInputEditText>(R.id.usernameTextInputEditText).text?.toString()?.trim()?.replace("\n", "")
        if(username.isNullOrBlank()) {
            requireView().findViewById<TextInputEditText>(R.id.usernameTextInputEditText).clearFocus()
            hostActivity(this).hideKeyboard(requireView().findViewById(R.id.usernameTextInputEditText))
            requireView().findViewById<TextInputLayout>(R.id.usernameTextInputLayout)?.error =
                context?.resources?.getString(R.string.error_field_empty)
        }else{
            requireView().findViewById<TextInputLayout>(R.id.usernameTextInputLayout)?.error = null
            if(requireView().findViewById<TextInputEditText>(R.id.usernameTextInputEditText).hasFocus()){
                requireView().findViewById<TextInputEditText>(R.id.usernameTextInputEditText).clearFocus()
                hostActivity(this).hideKeyboard(requireView().findViewById(R.id.usernameTextInputEditText))
                val fragment = this
                // The delayed call captures the fragment; if it has left its navigation host
                // or the destination has changed within the 300 ms, navigation is skipped.
                val directions = UsernameFragmentDirections.actionUsernameFragmentToPinFragment(username)
                Handler().postDelayed({
                    if (fragment.isAdded) {
                        val navController = fragment.findNavController()
                        if (navController.currentDestination?.getAction(directions.actionId) != null) {
                            navController.navigate(directions)
                        }
                    }
                }, 300)
            }else{
                findNavController().navigate(UsernameFragmentDirections.actionUsernameFragmentToPinFragment(username))
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_username, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<MaterialTextView>(R.id.titleOverview).visibility = View.VISIBLE
        requireView().findViewById<MaterialTextView>(R.id.titleOverview).text =  context?.resources?.getString(R.string.auth_subtitle_new_user)
        // Assigning the array replaces any filters set in the layout, and typed or pasted input
        // beyond 40 characters is rejected.
        requireView().findViewById<TextInputEditText>(R.id.usernameTextInputEditText).filters = arrayOf<InputFilter>(InputFilter.LengthFilter(40))
        requireView().findViewById<TextInputEditText>(R.id.usernameTextInputEditText).setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                next()
            }
            // Returning false leaves the action unconsumed, so the editor's default handling for
            // it still runs after next().
            false
        }

        requireView().findViewById<View>(R.id.buttonNext)?.setOnClickListener {
            next()
        }
        // Gives initial focus to the root layout so the text field does not start focused.
        requireView().findViewById<ConstraintLayout>(R.id.usernameFragmentLayout)?.requestFocus()

        requireView().findViewById<MaterialTextView>(R.id.appInfoTextView)?.run {
            // getString here resolves to the fragment's, filling R.string.client_id with the
            // identity id and the version name; nothing is set when the view is absent.
            text = getString(
                    R.string.client_id,
                    ecrModel.ecrPki.identityId,
                    (hostActivity(this@UsernameFragment).application as Application).versionName
                )
        }

    }

}
