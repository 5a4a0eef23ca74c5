/*
 * Shows the Cro login screen for the marketplace licences tab and moves on to the licences list
 * after a successful login. onCreateView fills the host layout's ViewStub with the auth layout and
 * keeps the inflated view, whose id later serves as the container for the licences fragment. Once
 * the view exists, the terms message gets two tappable links and the version label is filled in. A
 * successful authentication result replaces the content with the licences fragment and puts that
 * change on the back stack.
 */
package com.torratix.ecr.cro.screenMarketplace.faAuth

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView

import com.torratix.ecr.Application
import com.torratix.ecr.cro.MainActivityCro
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.screenMarketplace.licenses.LicensesTabFragmentCro
import com.torratix.ecr.screenMarketplace.faAuth.FAAuthFragment
import com.torratix.ecr.screenMarketplace.faAuth.FAAuthPresenter
import com.google.android.material.textview.MaterialTextView

class FAAuthFragmentCro: FAAuthFragment() {

    /**
     * Set in onCreateView and read by navigateToLicences, so navigating before the view is created
     * throws.
     */
    private lateinit var inflated: View

    override fun createPresenter(): FAAuthPresenter = FAAuthPresenterCroImpl(this)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        inflater.inflate(R.layout.fragment_viewstub, container, false).let { v ->
            with (v.findViewById<ViewStub>(R.id.fragmentViewStub)) {
                // The layout must be set before inflate(), because a ViewStub inflates only once,
                // using the resource set at that moment.
                layoutResource = getViewStubLayoutResource()
                inflated = inflate()
            }
            afterViewStubInflated(v)
            // Returns the outer host view, not the stub content.
            return v
        }
    }

    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_auth
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both helpers look up views through the fragment's view, which is still null during
        // onCreateView, so they run here.
        setLinkWithMessage()
        // update versionName with flavor
        setVersionNameWithFlavor()
    }

    private fun setVersionNameWithFlavor() {
        val versionView = view?.findViewById<TextView>(R.id.versionLabel)
        // Null when the host activity is not a MainActivityCro.
        val finalVersionNameWithFlavor = (activity as? MainActivityCro)?.getVersionNameWithFlavor()
        versionView?.text = getString(R.string.backup_version_name, finalVersionNameWithFlavor)
    }

    private fun setLinkWithMessage() {
        val message = getString(R.string.check_terms_and_conditions_message)
        val termsAndConditions = getString(R.string.terms_and_conditions_link_label)
        val privacyPolicy = getString(R.string.terms_of_use_privacy_policy_link_label)
        val and = getString(R.string.terms_of_use_and_label)

        // Labels are joined with single spaces, e.g. "Accept", "Terms", "and" and "Privacy" give
        // "Accept Terms and Privacy".
        val fullMessage = "$message $termsAndConditions $and $privacyPolicy"
        val spannableString = SpannableString(fullMessage)

        fun termsAndConditionsClickable(): ClickableSpan {
            return object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The URL is read from the Application when the link is tapped, not when the
                    // span is built.
                    intent.data = Uri.parse((context?.applicationContext as? Application)?.getTermsAndConditionUrl())
                    startActivity(intent)
                }
            }
        }

        fun privacyPolicyClickable(): ClickableSpan {
            return object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse((context?.applicationContext as? Application)?.getPrivacyPolicyUrl())
                    startActivity(intent)
                }
            }
        }

        // indexOf takes the first match; in the example, "Terms" spans 7 to 12.
        val termsAndLinkCondition = spannableString.indexOf(termsAndConditions)
        spannableString.setSpan(
            termsAndConditionsClickable(),
            termsAndLinkCondition, termsAndLinkCondition + termsAndConditions.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // In the example, "Privacy" spans 17 to 24.
        val privacyPolicyIndex = spannableString.indexOf(privacyPolicy)
        spannableString.setSpan(
            privacyPolicyClickable(),
            privacyPolicyIndex, privacyPolicyIndex + privacyPolicy.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        with (requireView().findViewById<MaterialTextView>(R.id.termsAndConditionsMessage)) {
            // Without LinkMovementMethod the ClickableSpans get no taps and the links do nothing.
            movementMethod = LinkMovementMethod.getInstance()
            setText(spannableString)
        }
    }

    /**
     * The back stack entry lets Back return from the licences list to the login content.
     */
    override fun navigateToLicences() {
        childFragmentManager
            .beginTransaction()
            .replace(
                inflated.id,
                LicensesTabFragmentCro.newInstance(),
                LicensesTabFragmentCro::class.java.simpleName
            )
            .addToBackStack(LicensesTabFragmentCro::class.java.simpleName)
            .commit()
    }

    override fun userAuthenticationFinished(success: Boolean) {
        // The base handling runs first, and navigation follows only on success.
        super.userAuthenticationFinished(success)
        if (success) {
            navigateToLicences()
        }
    }
}
