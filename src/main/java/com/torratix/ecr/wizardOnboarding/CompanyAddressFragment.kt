/*
 * Onboarding wizard step that collects a company's address line, city and postal code.
 * areRequiredFieldsValid checks the three text fields and shows inline errors. storeData copies
 * the trimmed values into a "company" object inside the given JSON, reusing that object when it is
 * already present. putValuesToJson does the writes into companyJson, so storeData sets companyJson
 * before calling it. Every read goes through requireView, so these methods need the fragment's
 * view to exist.
 */
package com.torratix.ecr.wizardOnboarding

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.torratix.ecr.R
import com.torratix.ecr.wizardOnboarding.wizardBase.BaseWizardFragment
import com.torratix.ecr.wizardOnboarding.wizardBase.wizardActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import org.json.JSONObject

open class CompanyAddressFragment : BaseWizardFragment() {

    /**
     * Target of putValuesToJson. Each storeData call replaces it with the caller's existing
     * "company" object or with a new one.
     */
    var companyJson : JSONObject = JSONObject()

    companion object {
        const val TAG = "CompanyAddressFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_wizard_company_address, container, false)
    }

    /**
     * A field fails when it is empty after trimming or longer than the standard_max_length integer
     * resource. A failing field gets an error message, and a passing field has its error cleared.
     */
    override fun areRequiredFieldsValid(): Boolean {
        val address = requireView().findViewById<TextInputEditText>(R.id.companyAddressLine1EditText).text.toString().trim()
        val city = requireView().findViewById<TextInputEditText>(R.id.companyCityEditText).text.toString().trim()
        val zip = requireView().findViewById<TextInputEditText>(R.id.companyPostalCodeEditText).text.toString().trim()

        var isInvalid = false

        // As a side effect, validation also drops focus and hides the soft keyboard.
        view?.clearFocus()
        wizardActivity().hideKeyboard()

        // When there is no context, no check runs and the method falls through to return true.
        context?.resources?.getInteger(R.integer.standard_max_length)?.let { maxLength ->
            if (address.isEmpty()) {
                isInvalid = true
                requireView().findViewById<TextInputLayout>(R.id.companyAddressLine1EditTextLayout).error = getString(R.string.error_field_empty)
            } else if (address.length > maxLength) {
                isInvalid = true
                requireView().findViewById<TextInputLayout>(R.id.companyAddressLine1EditTextLayout).error = getString(R.string.error_field_too_long)
            } else {
                requireView().findViewById<TextInputLayout>(R.id.companyAddressLine1EditTextLayout).error = null
            }

            if (city.isEmpty()) {
                isInvalid = true
                requireView().findViewById<TextInputLayout>(R.id.companyCityEditTextLayout).error = getString(R.string.error_field_empty)
            } else if (city.length > maxLength) {
                isInvalid = true
                requireView().findViewById<TextInputLayout>(R.id.companyCityEditTextLayout).error = getString(R.string.error_field_too_long)
            } else {
                requireView().findViewById<TextInputLayout>(R.id.companyCityEditTextLayout).error = null
            }

            // The postal code branch decides the result. Only a passing postal code returns
            // !isInvalid; an empty or overlong one reaches return false. For example, a valid
            // address, an empty city and a valid postal code return false through isInvalid.
            if (zip.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.companyPostalCodeEditTextLayout).error = getString(R.string.error_field_empty)
            } else if (zip.length > maxLength) {
                requireView().findViewById<TextInputLayout>(R.id.companyPostalCodeEditTextLayout).error = getString(R.string.error_field_too_long)
            } else {
                requireView().findViewById<TextInputLayout>(R.id.companyPostalCodeEditTextLayout).error = null
                if (isInvalid) return false
                return true
            }

            return false
        }

        return true
    }

    override fun storeData(jsonObject: JSONObject) {
        // An existing "company" object is updated in place, so any keys it holds other than the
        // three written are kept. Otherwise a new object is filled and attached under "company".
        when (jsonObject.has("company")) {
            true -> {
                companyJson = jsonObject.getJSONObject("company")
                putValuesToJson()
            }
            false -> {
                companyJson = JSONObject()
                putValuesToJson()
                jsonObject.put("company", companyJson)
            }
        }
    }

    /**
     * Open for subclasses to override. It overwrites address_line_1, city and zip in whatever
     * object companyJson currently refers to.
     */
    open fun putValuesToJson() {
        val address = requireView().findViewById<TextInputEditText>(R.id.companyAddressLine1EditText).text.toString().trim()
        val city = requireView().findViewById<TextInputEditText>(R.id.companyCityEditText).text.toString().trim()
        val zip = requireView().findViewById<TextInputEditText>(R.id.companyPostalCodeEditText).text.toString().trim()
        companyJson.put("address_line_1", address)
        companyJson.put("city", city)
        companyJson.put("zip", zip)
    }

    override fun onNavigatedTo() {
        Log.i("TAG", "CompanyAddressFragment.onNavigatedTo()")
    }

}
