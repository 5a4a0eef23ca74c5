/*
 * Shows a username and password login form inside a view stub and passes validated credentials to
 * an FAAuthPresenter. onCreate creates the presenter unless setPresenter already supplied one.
 * onViewCreated wires up the password-visibility checkbox and the login button, then notifies the
 * presenter. A login tap disables both fields, validates them, shows the progress overlay and
 * calls authenticateUser. The FAAuthView callbacks re-enable the form, show error snacks or move
 * to the licences screen.
 */
package com.torratix.ecr.screenMarketplace.faAuth

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.CheckBox
import androidx.navigation.fragment.findNavController
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.views.snacks.Snack
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

open class FAAuthFragment : BaseViewStubFragment(), FAAuthView {

	/**
	 * Set either by setPresenter or by createPresenter in onCreate; every later method assumes it
	 * is initialised.
	 */
	private lateinit var presenter: FAAuthPresenter

	override fun onCreate(savedInstanceState: Bundle?) {
		// This check keeps a presenter injected through setPresenter from being replaced by the
		// default one.
		if (!::presenter.isInitialized) {
			presenter = createPresenter()
		}

		super.onCreate(savedInstanceState)
	}

	override fun getViewStubLayoutResource()  = R.layout.fragment_auth

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		// Both listeners are attached before presenter.onViewCreated, so the form already reacts
		// to input when the presenter is notified.
		ensureCorrectInputTypeForPassword()
		requireView().findViewById<MaterialButton>(R.id.buttonLogin).setOnClickListener {
			startLoginProcess()
		}

		presenter.onViewCreated()

		super<BaseViewStubFragment>.onViewCreated(view, savedInstanceState)
	}


	override fun removeLoading() {
		requireView().findViewById<TextInputEditText>(R.id.usernameEditText).isEnabled = true
		requireView().findViewById<TextInputEditText>(R.id.passwordEditText).isEnabled = true
		// The ?. skips hiding the overlay when the layout has no progressBarOverlay view.
		requireView().findViewById<View>(R.id.progressBarOverlay)?.visibility = View.GONE
	}



	override fun unexpectedError() {
		// The snack is built from the context that accessView hands to the lambda.
		accessView { context ->
			Snack.build(context).setText(getString(R.string.unexpected_error)).setBackgroundColor(Snack.COLOR_ERROR).show()
		}
	}




	override fun missingToken() {
		accessView { context ->
			Snack.build(context).setText(getString(R.string.token_error)).setBackgroundColor(Snack.COLOR_ERROR).show()
		}
	}

	/**
	 * Disables editing while the check runs; on failure the fields are re-enabled, no request
	 * starts, and the error texts set by validation stay visible.
	 */
	private fun startLoginProcess() {
		requireView().findViewById<TextInputEditText>(R.id.usernameEditText).isEnabled = false
		requireView().findViewById<TextInputEditText>(R.id.passwordEditText).isEnabled = false

		if (!areRequiredFieldsValid()) {
			requireView().findViewById<TextInputEditText>(R.id.usernameEditText).isEnabled = true
			requireView().findViewById<TextInputEditText>(R.id.passwordEditText).isEnabled = true
			return
		}

		// The overlay stays visible and the fields stay disabled until removeLoading undoes both.
		requireView().findViewById<View>(R.id.progressBarOverlay)?.visibility = View.VISIBLE

		// The untrimmed text is sent although validation measured trimmed text, so " bob " passes
		// the checks as "bob" but is submitted with its spaces.
		presenter.authenticateUser(
			requireView().findViewById<TextInputEditText>(R.id.usernameEditText).text.toString(),
			requireView().findViewById<TextInputEditText>(R.id.passwordEditText).text.toString()
		) { result -> userAuthenticationFinished(result)}
	}

	/**
	 * Open so that a subclass can react to the result; the default only logs it at error level
	 * under TAG.
	 */
	open fun userAuthenticationFinished(result: Boolean) {
		Log.e(TAG, "user authentication: $result")
	}

	override fun wrongUsernameOrPassword() {
		accessView { _ ->
			showErrorSnack(getString(R.string.wrong_username_or_password))
		}
	}

	/**
	 * Applies the same rules to both fields and sets or clears each layout's error text, checking
	 * the password even after the username fails so every problem shows at once.
	 */
	private fun areRequiredFieldsValid(): Boolean {
		val username = requireView().findViewById<TextInputEditText>(R.id.usernameEditText).text.toString().trim()
		val password = requireView().findViewById<TextInputEditText>(R.id.passwordEditText).text.toString().trim()

		var valid = true
		// Falls back to 40 when no context is attached; then a trimmed 40-character value is
		// accepted and a 41-character one gets the too-long error.
		val maxLength = context?.resources?.getInteger(R.integer.standard_max_length) ?: 40
		if (username.isEmpty()) {
			requireView().findViewById<TextInputLayout>(R.id.usernameEditTextLayout).error = getString(R.string.error_field_empty)
			valid = false
		} else {
			if (username.length <= maxLength) {
				requireView().findViewById<TextInputLayout>(R.id.usernameEditTextLayout).error = null
			} else {
				requireView().findViewById<TextInputLayout>(R.id.usernameEditTextLayout).error = getString(R.string.error_field_too_long)
				valid = false
			}
		}

		if (password.isEmpty()) {
			requireView().findViewById<TextInputLayout>(R.id.passwordEditTextLayout).error = getString(R.string.error_field_empty)
			valid = false
		} else {
			if (password.length <= maxLength) {
				requireView().findViewById<TextInputLayout>(R.id.passwordEditTextLayout).error = null
			} else {
				requireView().findViewById<TextInputLayout>(R.id.passwordEditTextLayout).error = getString(R.string.error_field_too_long)
				valid = false
			}
		}

		return valid
	}

	/**
	 * Starts the field masked, and each checkbox click switches between the masked and visible
	 * password input types.
	 */
	private fun ensureCorrectInputTypeForPassword() {
		requireView().findViewById<TextInputEditText>(R.id.passwordEditText).inputType =
			InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

		requireView().findViewById<CheckBox>(R.id.visiblePasswordCheckbox).setOnClickListener {
			if (requireView().findViewById<CheckBox>(R.id.visiblePasswordCheckbox).isChecked) {
				requireView().findViewById<TextInputEditText>(R.id.passwordEditText).inputType =
					InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
				// After the type switch the cursor is placed after the last character, so eight
				// typed characters put it at index 8; text is nullable, hence the check.
				var cursorPositionAtEndOfText: Editable? = requireView().findViewById<TextInputEditText>(R.id.passwordEditText).text
				if (cursorPositionAtEndOfText != null) {
					requireView().findViewById<TextInputEditText>(R.id.passwordEditText).setSelection(
						cursorPositionAtEndOfText.length
					)
				}
			} else {
				requireView().findViewById<TextInputEditText>(R.id.passwordEditText).inputType =
					InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
				var cursorPositionAtEndOfText: Editable? = requireView().findViewById<TextInputEditText>(R.id.passwordEditText).text
				if (cursorPositionAtEndOfText != null) {
					requireView().findViewById<TextInputEditText>(R.id.passwordEditText).setSelection(
						cursorPositionAtEndOfText.length
					)
				}
			}
		}
	}


	override fun setPresenter(presenter: FAAuthPresenter) {
		this.presenter = presenter
	}

	/**
	 * Default presenter, created in onCreate only when setPresenter was not called first.
	 */
	override fun createPresenter(): FAAuthPresenter = FAAuthPresenterImpl(this)

	override fun navigateToLicences() {
		findNavController().navigate(R.id.fragment_licenses)
	}

	companion object {
		const val TAG = "FAAuthFragment"
	}
}
