/*
 * Collects a company's name, OIB, business type and VAT-payer flag in a wizard step, checks them,
 * and writes them into the wizard's shared JSON. When the view is created, initPickers loads the
 * business types from resources and connects them to an autocomplete occupation field.
 * areRequiredFieldsValid checks the typed occupation against that same loaded array. storeData
 * fills a "company" object through putValuesToJson. onNavigatedTo can prefill name and OIB from
 * the host activity's company data, so validation and prefill both depend on the view existing
 * first.
 */
package com.torratix.ecr.cro.wizardOnBoarding

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.api.CompanyDataResponse
import com.torratix.ecr.cro.wizardOnBoarding.whisperer.OccupationWhispererAdapter
import com.torratix.ecr.cro.wizardOnBoarding.wizardBase.WizardActivityCro
import com.torratix.ecr.views.Whisperer
import com.torratix.ecr.wizardOnboarding.wizardBase.BaseWizardFragment
import com.torratix.ecr.wizardOnboarding.wizardBase.wizardActivity
import com.torratix.ecrmodel.user.OibValidator
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.android.synthetic.main.fragment_company_type_cro.*
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class CompanyTypeFragmentCro : BaseWizardFragment() {

    /**
     * Assigned only in initPickers; reading it in areRequiredFieldsValid before the view is
     * created throws UninitializedPropertyAccessException.
     */
    lateinit var occupationListRaw: Array<String>
    /**
     * Set when a suggestion is picked and reset to null by the text watcher on every edit of the
     * occupation field.
     */
    var selectedOccupation: String? = null
    var companyJson = JSONObject()

    /**
     * The id is the text before the first space of a business-type entry; an entry "A B" gives id
     * "A" and name "A B".
     */
    data class Occupation(val id: String, val name: String)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initPickers()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(
            R.layout.fragment_company_type_cro
            , container
            , false
        )
    }

    /**
     * Name and OIB failures only set firstError, so both layouts can show errors together. An
     * occupation failure returns false at once.
     */
    override fun areRequiredFieldsValid(): Boolean {
        val companyName = companyNameEditText.text.toString().trim()
        val companyOccupation = companyOccupationPicker.text.toString().trim()
        val companyOib = companyOibEditText.text.toString().trim()
        var firstError = false

        // Dropping focus and the keyboard first lets the error messages set below show on screen.
        view?.clearFocus()
        wizardActivity().hideKeyboard()

        context?.let {
            val maxCharactersAllowed = it.resources.getInteger(com.torratix.ecr.R.integer.standard_max_length)
            val oibLength = resources.getInteger(R.integer.oib_length)

            if (companyName.isEmpty()) {
                companyNameEditTextLayout.error = getString(com.torratix.ecr.R.string.error_field_empty)
                firstError = true
            } else if (companyName.length > maxCharactersAllowed) {
                companyNameEditTextLayout.error = getString(com.torratix.ecr.R.string.error_field_too_long)
                firstError = true
            } else {
                companyNameEditTextLayout.error = null
            }

            if (companyOib.isEmpty()) {
                companyOibEditTextLayout.error = getString(R.string.error_field_empty)
                firstError = true
            } else if (companyOib.length != oibLength) {
                companyOibEditTextLayout.error = getString(R.string.auth_oib_requirements_min_length)
                firstError = true
            } else {
                // The checksum check runs only once the length matches oib_length, so each field
                // shows a single error message.
                if (OibValidator.checkOIB(companyOib)) {
                    companyOibEditTextLayout.error = null
                } else {
                    companyOibEditTextLayout.error = getString(R.string.auth_oib_invalid_format)
                    firstError = true
                }
            }

            // The match is exact and case-sensitive against the untrimmed resource strings, so a
            // partly typed or differently cased name counts as not existing.
            if (companyOccupation.isNotEmpty()) {
                var isCategoryValid = false
                for (occupation in occupationListRaw) {
                    if (occupation == companyOccupation) {
                        isCategoryValid = true
                        break
                    }
                }
                if (!isCategoryValid) {
                    companyOccupationEditTextLayout.error = getString(R.string.not_existing)
                    // Returning here still leaves any name or OIB errors set above visible.
                    return false
                }
                companyOccupationEditTextLayout.error = null
            } else {
                companyOccupationEditTextLayout.error = getString(com.torratix.ecr.R.string.error_field_empty)
                return false
            }
            return !firstError
        }
        // Without a context no checks run and the step counts as valid.
        return true
    }

    /**
     * An existing "company" object is filled in place, so no put is needed; otherwise a new one is
     * built and attached.
     */
    override fun storeData(jsonObject: JSONObject) {
        if (jsonObject.has("company")) {
            companyJson = jsonObject.getJSONObject("company")
            putValuesToJson()
        } else {
            companyJson = JSONObject()
            putValuesToJson()
            jsonObject.put("company", companyJson)
        }
    }

    @Throws(JSONException::class)
    fun putValuesToJson() {
        companyJson.put("name", companyNameEditText.text.toString().trim())
        companyJson.put("business_type", companyOccupationPicker.text.toString().trim())
        companyJson.put("vat_id", companyOibEditText.text.toString().trim())
        companyJson.put("vat_payer", vatPayerSwitch.isChecked)
    }

    fun initPickers() {
        // With no context the array is empty, so no suggestions appear and any non-empty
        // occupation fails validation.
        occupationListRaw = context?.resources?.getStringArray(R.array.business_types) ?: arrayOf()

        val occupationList = occupationListRaw.map { Occupation(it.split(" ")[0], it) }
        val occupationWhispererAdapter = OccupationWhispererAdapter(
            wizardActivity(),
            com.torratix.ecr.R.layout.holder_spinner_item,
            occupationList.map { it.name }
        )

        occupationWhispererAdapter.autoComplete = companyOccupationPicker

        val occupationWhisperer = Whisperer<String>(wizardActivity(), companyOccupationPicker, companyOccupationEditTextLayout)
        // setText fires the watcher, which nulls selectedOccupation, so the assignment must come
        // after it to keep the selection.
        occupationWhisperer.onSelectItem = {
            companyOccupationPicker.setText(occupationWhisperer.selectedItem as String)
            selectedOccupation = occupationWhisperer.selectedItem as String
            wizardActivity().hideKeyboard(companyOccupationPicker)
            companyOccupationEditTextLayout?.endIconMode = TextInputLayout.END_ICON_CUSTOM
            companyOccupationEditTextLayout?.setEndIconDrawable(
                com.torratix.ecr.R.drawable.ic_clear_with_click_effect
            )
            companyOccupationEditTextLayout?.setEndIconOnClickListener {
                // Clearing the text also nulls selectedOccupation through the watcher and switches
                // the end icon back to the dropdown.
                companyOccupationEditTextLayout?.editText?.text?.clear()
                companyOccupationEditTextLayout?.endIconMode = TextInputLayout.END_ICON_DROPDOWN_MENU
            }
        }

        companyOccupationPicker.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                selectedOccupation = null
            }
        })

        // The whisperer list and the adapter take the same names, so suggestions match what
        // validation accepts.
        occupationWhisperer.list = occupationList.map { it.name }.toMutableList()
        occupationWhisperer.initializeWhisperer(occupationWhispererAdapter)
    }

    private fun refreshCompanyData(companyData: CompanyDataResponse?) {
        whenVisible {
            // Everything up to the first "HR" is dropped after uppercasing, e.g. "hr12345678901"
            // gives "12345678901". If "HR" is absent, the whole value is kept.
            val oib = companyData?.result?.vatId?.uppercase(Locale.getDefault())?.substringAfter("HR") ?: ""
            val name = companyData?.result?.companyName ?: ""

            // Fields are overwritten only when both values are present; otherwise the user's input
            // stays untouched.
            if(name.isNotEmpty() && oib.isNotEmpty()) {
                view?.findViewById<TextInputEditText>(R.id.companyNameEditText)?.setText(name)
                view?.findViewById<TextInputEditText>(R.id.companyOibEditText)?.setText(oib)
            }
        }
    }

    /**
     * Prefill runs only when the host is a WizardActivityCro; any other activity just gets the log
     * line.
     */
    override fun onNavigatedTo() {
        (activity as? WizardActivityCro)?.let {
            refreshCompanyData(it.companyData)
        }
        Log.i("TAG", "CompanyTypeFragmentCro.onNavigatedTo()")
    }

}
