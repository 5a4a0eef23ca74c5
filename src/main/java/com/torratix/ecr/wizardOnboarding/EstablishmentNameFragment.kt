/*
 * Collects the establishment's name, POS mark and establishment mark in the onboarding wizard and
 * validates each against a length limit from resources. It then writes them into the wizard JSON's
 * "establishment" object. Both areRequiredFieldsValid and storeData read the fragment's views. The
 * class and putValuesToJson are open, so a subclass can change which values are written while
 * keeping the same merge into the JSON.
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

open class EstablishmentNameFragment : BaseWizardFragment() {
    /**
     * Public, and reassigned by storeData to the object inside the wizard JSON, so putValuesToJson
     * writes straight into the wizard data.
     */
    var establishmentJson = JSONObject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wizard_establishment, container, false)
    }

    /**
     * Every field is checked, so all errors show together. The method returns true only when all
     * three are non-empty and within their own limits. Example: a name longer than
     * standard_max_length sets hasErrors, so even with a valid establishment mark the method ends
     * in return false.
     */
    override fun areRequiredFieldsValid(): Boolean {
        var hasErrors = false
        val name = requireView().findViewById<TextInputEditText>(R.id.establishmentNameEditText).text.toString().trim()
        val posMark = requireView().findViewById<TextInputEditText>(R.id.establishmentPosMarkEditText).text.toString().trim()
        val establishmentMark = requireView().findViewById<TextInputEditText>(R.id.establishmentMarkEditText).text.toString().trim()

        this.view?.clearFocus()
        wizardActivity().hideKeyboard()

        context?.let {
            // filter name
            if (name.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.establishmentNameEditTextLayout).error = getString(R.string.error_field_empty)
                hasErrors = true
            }
            else if (name.length > it.resources.getInteger(R.integer.standard_max_length)){
                requireView().findViewById<TextInputLayout>(R.id.establishmentNameEditTextLayout).error = getString(R.string.error_field_too_long)
                hasErrors = true
            }
            else {
                requireView().findViewById<TextInputLayout>(R.id.establishmentNameEditTextLayout).error = null
            }

            // filter posMark
            if (posMark.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.establishmentPosMarkEditTextLayout).error = getString(R.string.error_field_empty)
                hasErrors = true
            }
            else if (posMark.length > it.resources.getInteger(R.integer.company_pos_mark_max_length)){
                requireView().findViewById<TextInputLayout>(R.id.establishmentPosMarkEditTextLayout).error = getString(R.string.error_field_too_long)
                hasErrors = true
            }
            else {
                requireView().findViewById<TextInputLayout>(R.id.establishmentPosMarkEditTextLayout).error = null
            }

            // filter establishmentMark
            if (establishmentMark.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.establishmentMarkEditTextLayout).error = getString(R.string.error_field_empty)
            }
            else if (establishmentMark.length > it.resources.getInteger(R.integer.company_establishment_mark_max_length)){
                requireView().findViewById<TextInputLayout>(R.id.establishmentMarkEditTextLayout).error = getString(R.string.error_field_too_long)
            }
            else {
                requireView().findViewById<TextInputLayout>(R.id.establishmentMarkEditTextLayout).error = null
                if (!hasErrors) {
                    return true
                }
            }
            return false
        }
        return true
    }

    /**
     * Merges into an existing "establishment" object, keeping keys such as address_line_1 written
     * by EstablishmentAddressFragment. If none exists, it creates one and attaches it.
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
     * Overwrites name, pos_mark and establishment_mark with the trimmed text. Empty fields are
     * stored as empty strings.
     */
    open fun putValuesToJson() {
        establishmentJson.put("name", requireView().findViewById<TextInputEditText>(R.id.establishmentNameEditText).text.toString().trim())
        establishmentJson.put("pos_mark", requireView().findViewById<TextInputEditText>(R.id.establishmentPosMarkEditText).text.toString().trim())
        establishmentJson.put("establishment_mark", requireView().findViewById<TextInputEditText>(R.id.establishmentMarkEditText).text.toString().trim())
    }

    override fun onNavigatedTo() {
        Log.i("TAG", "EstablishmentNameFragment.onNavigatedTo()")
    }

    companion object {
        const val TAG = "EstablishmentNameFragment"
    }
}
