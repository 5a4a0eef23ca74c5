/*
 * Collects the establishment's address line, city and postal code during the onboarding wizard and
 * writes them into the shared wizard JSON. A checkbox copies the company address into the three
 * fields, reading it from the wizard activity's "company" object, and clears them when it is
 * unticked. Text watchers untick the box once a field no longer matches the copied value. The
 * wizard calls areRequiredFieldsValid to decide whether to move on and storeData to save. Both
 * read the fragment's views, so they need the view to exist.
 */
package com.torratix.ecr.wizardOnboarding

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import com.torratix.ecr.R
import com.torratix.ecr.wizardOnboarding.wizardBase.BaseWizardFragment
import com.torratix.ecr.wizardOnboarding.wizardBase.wizardActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject

class EstablishmentAddressFragment : BaseWizardFragment() {
    /**
     * Holds the "establishment" object from the last storeData call. It is either the object
     * already in the wizard JSON or a fresh one attached there, so writes to it reach the wizard
     * data by reference.
     */
    private var establishmentJson = JSONObject()
    /**
     * Holds the company values last copied into the fields, which the watchers compare against.
     * Each stays null until the box is ticked while the matching company key is present.
     */
    var companyAddressLine1: String? = null
    var companyCity: String? = null
    var companyPostCode: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wizard_establishment_address, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The click listener runs after the box has toggled, so isChecked already holds the new
        // state. Unticking in code through isChecked = false does not fire this OnClickListener,
        // so when a watcher unticks the box the fields keep the user's text.
        requireView().findViewById<CheckBox>(R.id.copyAddressCheckBox).setOnClickListener{
            if (requireView().findViewById<CheckBox>(R.id.copyAddressCheckBox).isChecked) {
                completeWithCompanyAddress()
            }
            else {
                deleteCompanyAddress()
            }
        }

        // Unticks the copy box as soon as this field differs from the copied company value, even
        // by one character. completeWithCompanyAddress assigns the company value before calling
        // setText, so the watcher fired by that setText sees a match and leaves the box ticked.
        requireView().findViewById<TextInputEditText>(R.id.establishmentAddressLine1EditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.toString() != companyAddressLine1) {
                    if (requireView().findViewById<CheckBox>(R.id.copyAddressCheckBox).isChecked) {
                        requireView().findViewById<CheckBox>(R.id.copyAddressCheckBox).isChecked = false
                    }
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        // Same rule as the address watcher, compared against companyCity.
        requireView().findViewById<TextInputEditText>(R.id.establishmentCityEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.toString() != companyCity) {
                    if (requireView().findViewById<CheckBox>(R.id.copyAddressCheckBox).isChecked) {
                        requireView().findViewById<CheckBox>(R.id.copyAddressCheckBox).isChecked = false
                    }
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        // Same rule again, compared against companyPostCode.
        requireView().findViewById<TextInputEditText>(R.id.establishmentPostalCodeEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.toString() != companyPostCode) {
                    if (requireView().findViewById<CheckBox>(R.id.copyAddressCheckBox).isChecked) {
                        requireView().findViewById<CheckBox>(R.id.copyAddressCheckBox).isChecked = false
                    }
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Trims each field and checks all three, so every invalid field shows its error at once
     * instead of stopping at the first. It returns true only when all pass. Example: with the
     * address empty and city and zip fine, hasErrors becomes true; the zip branch reaches its
     * else, but !hasErrors is false, so the method returns false.
     */
    override fun areRequiredFieldsValid(): Boolean {
        var hasErrors = false
        val addressLine1 = requireView().findViewById<TextInputEditText>(R.id.establishmentAddressLine1EditText).text.toString().trim()
        val city = requireView().findViewById<TextInputEditText>(R.id.establishmentCityEditText).text.toString().trim()
        val zip = requireView().findViewById<TextInputEditText>(R.id.establishmentPostalCodeEditText).text.toString().trim()

        // Focus is cleared and the keyboard hidden on every call, whatever the validation outcome.
        this.view?.clearFocus()
        wizardActivity().hideKeyboard()

        context?.let {
            // Address line and city share this limit; the postal code is checked against its own
            // resource limit.
            val maxLength = it.resources.getInteger(R.integer.standard_max_length)

            // filter addressLine1
            if (addressLine1.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.establishmentAddressLine1EditTextLayout).error = getString(R.string.error_field_empty)
                hasErrors = true
            }
            else if (addressLine1.length > maxLength){
                requireView().findViewById<TextInputLayout>(R.id.establishmentAddressLine1EditTextLayout).error = getString(R.string.error_field_too_long)
                hasErrors = true
            }
            else {
                requireView().findViewById<TextInputLayout>(R.id.establishmentAddressLine1EditTextLayout).error = null
            }

            // filter city
            if (city.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.establishmentCityEditTextLayout).error = getString(R.string.error_field_empty)
                hasErrors = true
            }
            else if (city.length > maxLength){
                requireView().findViewById<TextInputLayout>(R.id.establishmentCityEditTextLayout).error = getString(R.string.error_field_too_long)
                hasErrors = true
            }
            else {
                requireView().findViewById<TextInputLayout>(R.id.establishmentCityEditTextLayout).error = null
            }

            // filter zip
            if (zip.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.establishmentPostalCodeEditTextLayout).error = getString(R.string.error_field_empty)
            }
            else if (zip.length > it.resources.getInteger(R.integer.company_zip_code_max_length)){
                requireView().findViewById<TextInputLayout>(R.id.establishmentPostalCodeEditTextLayout).error = getString(R.string.error_field_too_long)
            }
            else {
                requireView().findViewById<TextInputLayout>(R.id.establishmentPostalCodeEditTextLayout).error = null
                if (!hasErrors) {
                    return true
                }
            }
            return false
        }
        return true
    }

    /**
     * If an "establishment" object already exists, such as one written by
     * EstablishmentNameFragment.storeData, the values are added to it by reference and its other
     * keys survive. Otherwise a new object is filled and then attached under "establishment".
     */
    override fun storeData(jsonObject: JSONObject) {
        if (jsonObject.has("establishment")){
            establishmentJson = jsonObject.getJSONObject("establishment")
            putValuesToJson()
        }
        else {
            establishmentJson = JSONObject()
            putValuesToJson()
            jsonObject.put("establishment", establishmentJson)
        }
    }

    /**
     * Overwrites address_line_1, city and zip with the trimmed field text. An empty field is
     * stored as an empty string.
     */
    private fun putValuesToJson() {
        establishmentJson.put("address_line_1", requireView().findViewById<TextInputEditText>(R.id.establishmentAddressLine1EditText).text.toString().trim())
        establishmentJson.put("city", requireView().findViewById<TextInputEditText>(R.id.establishmentCityEditText).text.toString().trim())
        establishmentJson.put("zip", requireView().findViewById<TextInputEditText>(R.id.establishmentPostalCodeEditText).text.toString().trim())
    }

    /**
     * Copies only the keys present in the company object. A missing key leaves both that field and
     * its stored company value unchanged. With no "company" object at all, nothing happens.
     */
    private fun completeWithCompanyAddress() {
        if (wizardActivity().jsonObjectWizard.has("company")){
            val companyJson = wizardActivity().jsonObjectWizard.getJSONObject("company")

            if (companyJson.has("address_line_1")){
                companyAddressLine1 = companyJson.getString("address_line_1")
                requireView().findViewById<TextInputEditText>(R.id.establishmentAddressLine1EditText).setText(companyAddressLine1)
            }
            if (companyJson.has("city")){
                companyCity= companyJson.getString("city")
                requireView().findViewById<TextInputEditText>(R.id.establishmentCityEditText).setText(companyCity)
            }
            if (companyJson.has("zip")){
                companyPostCode = companyJson.getString("zip")
                requireView().findViewById<TextInputEditText>(R.id.establishmentPostalCodeEditText).setText(companyPostCode)
            }
        }
    }

    /**
     * Empties all three fields even if the user edited them after copying. Their watchers fire,
     * but by then the box is already unticked, so they change nothing.
     */
    private fun deleteCompanyAddress(){
        requireView().findViewById<TextInputEditText>(R.id.establishmentAddressLine1EditText).setText("")
        requireView().findViewById<TextInputEditText>(R.id.establishmentCityEditText).setText("")
        requireView().findViewById<TextInputEditText>(R.id.establishmentPostalCodeEditText).setText("")
    }

    override fun onNavigatedTo() {
        Log.i("TAG", "EstablishmentAddressFragment.onNavigatedTo()")
    }

    companion object {
        const val TAG = "EstablishmentAddressFragment"
    }
}
