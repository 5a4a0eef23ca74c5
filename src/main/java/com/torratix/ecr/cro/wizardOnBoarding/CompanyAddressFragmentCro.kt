/*
 * Adds company-address handling to the onboarding step: when the step is reached, company data
 * from WizardActivityCro prefills the street, house number, city and postal code. Validation adds
 * a required, length-limited house number to the base checks. putValuesToJson writes the four
 * fields into companyJson, with address_line_1 combining the street and the number. storeData puts
 * backup_secret after the base data.
 */
package com.torratix.ecr.cro.wizardOnBoarding

import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.api.CompanyDataResponse
import com.torratix.ecr.cro.wizardOnBoarding.wizardBase.WizardActivityCro
import com.torratix.ecr.wizardOnboarding.CompanyAddressFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import org.json.JSONObject

class CompanyAddressFragmentCro: CompanyAddressFragment() {
    private fun refreshCompanyData(companyData: CompanyDataResponse?) {
        whenVisible {
            companyData?.result?.let { result ->
                val addressCity = result.addressCity.orEmpty()
                val addressZip = result.addressZip.orEmpty()
                val addressNumber = result.addressNumber.orEmpty()
                val addressStreet = result.addressStreet.orEmpty()

                // All-or-nothing: if any of the four values is missing or empty, no field is
                // overwritten, so a response with a city but no zip leaves the user's input
                // intact.
                if (addressCity.isEmpty() || addressNumber.isEmpty() || addressStreet.isEmpty() || addressZip.isEmpty()) return@let
                requireView().findViewById<TextInputEditText?>(R.id.companyAddressLine1EditText)?.setText(addressStreet)
                requireView().findViewById<TextInputEditText?>(R.id.companyHouseNumberEditText)?.setText(addressNumber)

                requireView().findViewById<TextInputEditText?>(R.id.companyCityEditText)?.setText(addressCity)
                requireView().findViewById<TextInputEditText?>(R.id.companyPostalCodeEditText)?.setText(addressZip)
            }
        }
    }

    override fun areRequiredFieldsValid(): Boolean {
        // Starts from the base result, which the house-number check can only turn to false.
        var valid = super.areRequiredFieldsValid()
        val houseNo: String = requireView().findViewById<TextInputEditText?>(R.id.companyHouseNumberEditText)?.text.toString().trim()

        // Without a context the house-number check is skipped and the base result is returned.
        context?.let {
            if (houseNo.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.companyHouseNumberEditTextLayout).error = getString(com.torratix.ecr.R.string.error_field_empty)
                valid = false
            } else if (houseNo.length > it.resources.getInteger(R.integer.company_house_number_max_length)) {
                requireView().findViewById<TextInputLayout>(R.id.companyHouseNumberEditTextLayout).error = getString(com.torratix.ecr.R.string.error_field_too_long)
                valid = false
            } else {
                // Clears any error left by an earlier failed check.
                requireView().findViewById<TextInputLayout>(R.id.companyHouseNumberEditTextLayout).error = null
            }
        }

        return valid
    }

    override fun putValuesToJson() {
        companyJson.put("city", requireView().findViewById<TextInputEditText?>(R.id.companyCityEditText)?.text.toString().trim())
        companyJson.put("zip", requireView().findViewById<TextInputEditText?>(R.id.companyPostalCodeEditText)?.text.toString().trim())
        companyJson.put("address_house_number", requireView().findViewById<TextInputEditText?>(R.id.companyHouseNumberEditText)?.text.toString().trim())

        val addressValue = requireView().findViewById<TextInputEditText?>(R.id.companyAddressLine1EditText)?.text.toString().trim()
        val numberToAdd = requireView().findViewById<TextInputEditText?>(R.id.companyHouseNumberEditText)?.text.toString().trim()
        // Appends the number unless the street text already contains it: street "Oak Street 5"
        // with number "5" stays as it is, while "Oak Street" with "12" becomes "Oak Street 12".
        val address = if (addressValue.contains(numberToAdd)) addressValue else "$addressValue $numberToAdd"
        companyJson.put("address_line_1", address)
    }

    override fun onNavigatedTo() {
        (activity as? WizardActivityCro)?.let {
            // The prefill runs before the base navigation handling, and under any other activity
            // type nothing is prefilled.
            refreshCompanyData(it.companyData)
        }
        super.onNavigatedTo()
    }

    override fun storeData(jsonObject: JSONObject) {
        super.storeData(jsonObject)
        // Put after super.storeData, so it overwrites any backup_secret the base wrote.
        jsonObject.put("backup_secret", "")
    }
}
