/*
 * Runs the login step of an onboarding wizard: it collects a username and password, requires a
 * terms checkbox, and hands authentication to a presenter injected through Koin. onCreateView
 * registers the fragment with that presenter before the layout exists, so the presenter can call
 * back once onViewCreated notifies it. The wizard hooks work as a chain: areRequiredFieldsValid
 * gates progress, storeData saves the terms choice to shared preferences, and shouldAuth reads the
 * presenter's authenticated flag to decide whether doAuthentication runs. doAuthentication locks
 * the inputs and shows an overlay, and the presenter's callbacks either show an error snack or
 * call removeLoading to unlock them.
 */
package com.torratix.ecr.cro.wizardOnBoarding.loginOnboarding

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox

import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.wizardOnBoarding.wizardBase.WizardActivityCro
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecr.wizardOnboarding.wizardBase.BaseWizardFragment
import com.torratix.ecr.wizardOnboarding.wizardBase.wizardActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView

import org.json.JSONObject
import org.koin.java.KoinJavaComponent

class LoginOnboardingFragmentCro : BaseWizardFragment(), LoginOnboardingView {

    /**
     * Resolved lazily on first access, so the same instance serves setView, authentication and
     * navigation for the fragment's lifetime.
     */
    private val presenterCro: LoginOnboardingPresenter by KoinJavaComponent.inject(LoginOnboardingPresenter::class.java)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        super.onCreateView(inflater, container, savedInstanceState)

        // Registered before the view is returned, so by the time onViewCreated calls
        // presenterCro.onViewCreated the presenter already holds this view.
        presenterCro.setView(this)

        // The layout comes from the base module's resources, while the ids looked up later use
        // this module's R; attachToRoot is false because the fragment manager attaches the view
        // itself.
        return inflater.inflate(com.torratix.ecr.R.layout.fragment_auth, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        // requireView is valid from here on because onViewCreated runs only after onCreateView
        // returned a non-null view; the password starts masked.
        ensureCorrectInputTypeForPassword()

        // The shared auth layout carries its own login button, title and explanation, which this
        // wizard step hides.
        requireView().findViewById<MaterialButton>(R.id.buttonLogin).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.signInTitle).visibility = View.GONE
        requireView().findViewById<MaterialTextView>(R.id.explanationText).visibility = View.GONE

        setLinkWithMessage()

        presenterCro.onViewCreated()

        // The presenter is notified before the base class handles onViewCreated, and the version
        // label is filled last.
        super.onViewCreated(view, savedInstanceState)

        setVersionNameWithFlavor()
    }

    /**
     * If the host activity is not a WizardActivityCro, null is passed as the format argument, and
     * String formatting renders it as the text "null".
     */
    private fun setVersionNameWithFlavor() {
        view?.findViewById<TextView?>(R.id.versionLabel)?.text = getString(
            com.torratix.ecr.R.string.backup_version_name,
            (activity as? WizardActivityCro)?.getVersionNameWithFlavor()
        )
    }

    private fun ensureCorrectInputTypeForPassword() {
        requireView().findViewById<TextInputEditText>(R.id.passwordEditText).inputType =
            (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)

        // Each click sets the input type from the checkbox's new state and then puts the cursor at
        // the end of the current text, so typing continues after the existing characters.
        requireView().findViewById<CheckBox>(R.id.visiblePasswordCheckbox).apply {
            setOnClickListener {
                if (requireView().findViewById<CheckBox>(R.id.visiblePasswordCheckbox).isChecked) {
                    requireView().findViewById<TextInputEditText>(R.id.passwordEditText).inputType =
                        (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                    requireView().findViewById<TextInputEditText>(R.id.passwordEditText).text?.length?.let {
                        requireView().findViewById<TextInputEditText>(
                            R.id.passwordEditText
                        ).setSelection(it)
                    }
                } else {
                    requireView().findViewById<TextInputEditText>(R.id.passwordEditText).inputType =
                        (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    requireView().findViewById<TextInputEditText>(R.id.passwordEditText).text?.length?.let {
                        requireView().findViewById<TextInputEditText>(
                            R.id.passwordEditText
                        ).setSelection(it)
                    }
                }
            }
        }
    }

    /**
     * Both fields are trimmed, so "  bob " is checked as "bob" with length 3; a value exactly
     * maxLength long passes, and one character more gets the too-long error. Each field's error is
     * set or cleared on every call, so stale errors disappear once the input is fixed.
     */
    override fun areRequiredFieldsValid(): Boolean {
        val username = requireView().findViewById<TextInputEditText>(R.id.usernameEditText).text.toString().trim()
        val password = requireView().findViewById<TextInputEditText>(R.id.passwordEditText).text.toString().trim()
        view?.clearFocus()
        wizardActivity().hideKeyboard()

        var stillNeedsCheck = false

        // If the fragment has no context, both length checks are skipped and stillNeedsCheck stays
        // false, so the result depends only on the terms checkbox.
        context?.let { context ->
            val maxLength = context.resources.getInteger(com.torratix.ecr.R.integer.standard_max_length)
            if (username.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.usernameEditTextLayout).setError(
                    getString(com.torratix.ecr.R.string.error_field_empty)
                )
                stillNeedsCheck = true
            } else if (username.length <= maxLength) {
                requireView().findViewById<TextInputLayout>(R.id.usernameEditTextLayout).setError(
                    null
                )
            } else {
                requireView().findViewById<TextInputLayout>(R.id.usernameEditTextLayout).setError(
                    getString(com.torratix.ecr.R.string.error_field_too_long)
                )
                stillNeedsCheck = true
            }

            if (password.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.passwordEditTextLayout).setError(
                    getString(com.torratix.ecr.R.string.error_field_empty)
                )
                stillNeedsCheck = true
            } else if (password.length <= maxLength) {
                requireView().findViewById<TextInputLayout>(R.id.passwordEditTextLayout).setError(
                    null
                )
            } else {
                requireView().findViewById<TextInputLayout>(R.id.passwordEditTextLayout).setError(
                    getString(com.torratix.ecr.R.string.error_field_too_long)
                )
                stillNeedsCheck = true
            }
        }

        // An unchecked box shows the snack and returns false whatever the fields hold. A checked
        // box with field errors returns false with no snack, and the messages appear on the fields
        // instead.
        if (requireView().findViewById<AppCompatCheckBox>(R.id.termsCheckBox)?.isChecked == true) {
            if (!stillNeedsCheck) return true
        } else
            context?.let { context ->
                Snack.build(context)
                    .setText(getString(R.string.terms_and_conditions_not_accepted))
                    .setBackgroundColor(Snack.COLOR_ERROR).show()
            }
        return false
    }

    /**
     * Only the checkbox state is saved, and it goes to the private preferences file named in the
     * companion rather than into jsonObject; apply() writes asynchronously.
     */
    override fun storeData(jsonObject: JSONObject) {
        context?.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)?.edit()
            ?.putBoolean(
                SHARED_PREFS_TERMS_AND_CONDITION_ACCEPTED,
                requireView().findViewById<AppCompatCheckBox>(R.id.termsCheckBox).isChecked
            )?.apply()
    }

    /**
     * Once the presenter sets authenticated to true, this returns false and authentication is not
     * started again.
     */
    override fun shouldAuth() = !presenterCro.authenticated

    /**
     * The inputs stay disabled and the overlay visible until removeLoading runs; completion is
     * passed to the presenter unchanged.
     */
    override fun doAuthentication(completion: (Boolean) -> Unit) {

        requireView().findViewById<TextInputEditText>(R.id.usernameEditText).isEnabled = false
        requireView().findViewById<TextInputEditText>(R.id.passwordEditText).isEnabled = false
        requireView().findViewById<View?>(R.id.progressBarOverlay)?.visibility = View.VISIBLE
        // The values are trimmed the same way as in areRequiredFieldsValid, so the credentials
        // sent are the ones that were validated.
        val username =
            requireView().findViewById<TextInputEditText>(R.id.usernameEditText).text.toString().trim()
        val password =
            requireView().findViewById<TextInputEditText>(R.id.passwordEditText).text.toString().trim()

        presenterCro.authenticateUser(username, password, completion)
    }

    override fun wrongUsernameOrPassword() {
        accessView {
            showErrorSnack(getString(com.torratix.ecr.R.string.wrong_username_or_password))
        }
    }

    override fun createPresenter(): LoginOnboardingPresenter = LoginOnboardingPresenterImpl()

    override fun navigateToLicences(token: String) {
    }

    override fun missingToken() {
        accessView { showErrorSnack(getString(com.torratix.ecr.R.string.token_error)) }
    }

    /**
     * Safe calls make this a no-op when the view is already gone, whereas doAuthentication uses
     * requireView and needs a live view.
     */
    override fun removeLoading() {
        view?.findViewById<TextInputEditText>(R.id.usernameEditText)?.isEnabled = true
        view?.findViewById<TextInputEditText>(R.id.passwordEditText)?.isEnabled = true
        view?.findViewById<View?>(R.id.progressBarOverlay)?.visibility = View.GONE
    }

    override fun setPresenter(presenter: LoginOnboardingPresenter) {}

    override fun unexpectedError() {
        accessView { showErrorSnack(getString(com.torratix.ecr.R.string.unexpected_error)) }
    }

    /**
     * The four strings are joined with single spaces. If they were "Accept", "Terms", "and" and
     * "Privacy", the text would be "Accept Terms and Privacy", with the terms span covering 7 to
     * 12 and the privacy span covering 17 to 24. indexOf takes the first match of each label.
     */
    private fun setLinkWithMessage() {
        val checkTheTermsAndConditionsMessage =
            getString(R.string.check_terms_and_conditions_message)
        val termsAndConditionLabel =
            getString(R.string.terms_and_conditions_link_label)
        val termsOfUsePrivacyPolicyAndLabel =
            getString(R.string.terms_of_use_and_label)
        val termsOfUsePrivacyPolicyLabel =
            getString(R.string.terms_of_use_privacy_policy_link_label)

        val fullTextWithLink =
            "$checkTheTermsAndConditionsMessage $termsAndConditionLabel $termsOfUsePrivacyPolicyAndLabel $termsOfUsePrivacyPolicyLabel"
        val iSpannable = SpannableString(fullTextWithLink)
        val termsAndConditionsClickable = object : ClickableSpan() {
            override fun onClick(view: View) {
                Intent(Intent.ACTION_VIEW).apply {
                    // If the application is not com.torratix.ecr.Application, the URL is null
                    // and Uri.parse receives null.
                    data = Uri.parse(
                        (context?.applicationContext as? com.torratix.ecr.Application)?.termsAndConditionUrl
                    )
                    startActivity(this)
                }
            }
        }
        val privacyPolicyClickable = object : ClickableSpan() {
            override fun onClick(view: View) {
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(
                        (context?.applicationContext as? com.torratix.ecr.Application)?.privacyPolicyUrl
                    )
                    startActivity(this)
                }
            }
        }

        fullTextWithLink.indexOf(termsAndConditionLabel).let { start ->
            iSpannable.setSpan(
                termsAndConditionsClickable,
                start,
                start + termsAndConditionLabel.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        fullTextWithLink.indexOf(termsOfUsePrivacyPolicyLabel).let { start ->
            iSpannable.setSpan(
                privacyPolicyClickable,
                start,
                start + termsOfUsePrivacyPolicyLabel.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // Without LinkMovementMethod, the TextView does not dispatch touches to the ClickableSpans
        // and the links cannot be clicked.
        requireView().findViewById<MaterialTextView>(R.id.termsAndConditionsMessage)
            .setMovementMethod(LinkMovementMethod.getInstance())
        requireView().findViewById<MaterialTextView>(R.id.termsAndConditionsMessage)
            .setText(iSpannable)
    }

    /**
     * The presenter is told navigation has finished only after the wizard reports that this step
     * was reached.
     */
    override fun onNavigatedTo() {
        Log.i("TAG", "LoginOnboardingFragmentCro.onNavigatedTo()")
        presenterCro.onNavigationFinished()
    }

    /**
     * These keys give the preferences file and the boolean key that storeData writes the terms
     * acceptance under.
     */
    companion object {
        const val SHARED_PREFS_NAME = "SharedPrefsTermsAndConditions"
        const val SHARED_PREFS_TERMS_AND_CONDITION_ACCEPTED = "TermsAndConditionsAccepted"
    }
}
