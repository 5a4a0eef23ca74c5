/*
 * Collects a company's name, company ID and VAT ID in an onboarding wizard step, checks them, and
 * writes them into the wizard's shared JSON. areRequiredFieldsValid shows an error under each
 * field that fails and clears the error on each field that passes. storeData copies the trimmed
 * texts into the company, general and top-level entries of the JSONObject it receives. Once the
 * view exists, setPrefixValidation sets the VAT field's input type. When the application supplies
 * a tax ID prefix, it also keeps that prefix pinned at the start of the VAT text.
 */
package com.torratix.ecr.wizardOnboarding

import android.os.Bundle
import android.text.Editable
import android.text.Selection
import android.text.Spannable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.Application
import com.torratix.ecr.R
import com.torratix.ecr.utils.InputTextUtil
import com.torratix.ecr.wizardOnboarding.wizardBase.BaseWizardFragment
import com.torratix.ecr.wizardOnboarding.wizardBase.wizardActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject

class CompanyNameFragment : BaseWizardFragment() {

    companion object {
        const val TAG = "CompanyNameFragment"
    }

    /**
     * These hold the nested objects this fragment last put into or read from the wizard JSON;
     * storeData inserts them under company and general when those keys are missing.
     */
    private var companyJson: JSONObject = JSONObject()
    private var generalJson: JSONObject = JSONObject()

    /**
     * Returns true only when all three trimmed fields pass. Each field is checked for emptiness
     * first, then against its own length limit from resources, and a passing field has its error
     * cleared so messages from an earlier try disappear. The flag named allFieldsValid is raised
     * on any failure and negated at the end: with companyName "" the first branch sets it, the
     * method returns false, and the other two fields still get their own errors shown.
     */
    override fun areRequiredFieldsValid(): Boolean {
        // Set to true as soon as any field fails validation
        var allFieldsValid = false

        val companyName = requireView().findViewById<TextInputEditText>(R.id.companyNameEditText).text.toString().trim()
        val companyId = requireView().findViewById<TextInputEditText>(R.id.companyIdEditText).text.toString().trim()
        val vatID = requireView().findViewById<TextInputEditText>(R.id.vatIdEditText).text.toString().trim()

        // Focus is cleared and the keyboard hidden on every check, whether or not a field fails.
        view?.clearFocus()
        wizardActivity().hideKeyboard()

        context?.let { context ->

            val standardMaxLength = context.resources.getInteger(R.integer.standard_max_length)
            when {
                companyName.isEmpty() -> {
                    requireView().findViewById<TextInputLayout>(R.id.companyNameEditTextLayout).error =
                        getString(R.string.error_field_empty)
                    allFieldsValid = true
                }

                companyName.length > standardMaxLength -> {
                    requireView().findViewById<TextInputLayout>(R.id.companyNameEditTextLayout).error =
                        getString(R.string.error_field_too_long)
                    allFieldsValid = true
                }

                else -> {
                    requireView().findViewById<TextInputLayout>(R.id.companyNameEditTextLayout).error = null
                }
            }

            // The company ID limit comes from its own resource, so it can differ from the standard
            // limit used for the name.
            val companyIdMaxLength = context.resources.getInteger(R.integer.company_company_id_max_length)
            when {
                companyId.isEmpty() -> {
                    requireView().findViewById<TextInputLayout>(R.id.companyIdEditTextLayout).error =
                        getString(R.string.error_field_empty)
                    allFieldsValid = true
                }

                companyId.length > companyIdMaxLength -> {
                    requireView().findViewById<TextInputLayout>(R.id.companyIdEditTextLayout).error =
                        getString(R.string.error_field_too_long)
                    allFieldsValid = true
                }

                else -> {
                    requireView().findViewById<TextInputLayout>(R.id.companyIdEditTextLayout).error = null
                }
            }

            val vatIdMaxLength = context.resources.getInteger(R.integer.company_tax_id_max_length)
            when {
                vatID.isEmpty() -> {
                    requireView().findViewById<TextInputLayout>(R.id.vatIdEditTextLayout).error =
                        getString(R.string.error_field_empty)
                    allFieldsValid = true
                }

                vatID.length > vatIdMaxLength -> {
                    requireView().findViewById<TextInputLayout>(R.id.vatIdEditTextLayout).error =
                        getString(R.string.error_field_too_long)
                    allFieldsValid = true
                }

                else -> {
                    requireView().findViewById<TextInputLayout>(R.id.vatIdEditTextLayout).error = null
                }
            }
        } ?: return true

        return !allFieldsValid
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setPrefixValidation()
    }

    /**
     * The prefix comes from the Application's taxIdPrefix and falls back to an empty string when
     * the context is missing or of another type; only a non-empty prefix gets the reset and the
     * watcher below.
     */
    private fun setPrefixValidation() {
        val application = context?.applicationContext as? Application
        val taxPrefix = application?.taxIdPrefix ?: ""

        requireView().findViewById<TextInputEditText>(R.id.vatIdEditText).inputType = InputTextUtil().getInputType(taxPrefix)

        if (taxPrefix.isNotEmpty()) {
            resetTaxIdField(taxPrefix)
            // Restores the prefix whenever the user removes or alters it
            requireView().findViewById<TextInputEditText>(R.id.vatIdEditText)
                .addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                    // resetTaxIdField calls setText, which fires this watcher again, but the new
                    // text then starts with the prefix, so the reset does not repeat. For a prefix
                    // "XY", deleting back to "X" resets the field to "XY" with the cursor at
                    // position 2.
                    override fun afterTextChanged(s: Editable) {
                        if (!s.toString().startsWith(taxPrefix)) {
                            resetTaxIdField(taxPrefix)
                        }
                    }
                })
        }
    }

    /**
     * Replaces the whole VAT text with the prefix, so anything typed after it is lost, and moves
     * the cursor to the end so typing continues after the prefix.
     */
    fun resetTaxIdField(taxIdPrefix: String) {
        requireView().findViewById<TextInputEditText>(R.id.vatIdEditText).setText(taxIdPrefix)
        Selection.setSelection(
            requireView().findViewById<TextInputEditText>(R.id.vatIdEditText).text as Spannable,
            requireView().findViewById<TextInputEditText>(R.id.vatIdEditText).text?.length ?: 0
        )
    }

    /**
     * The company and general objects are inserted only when their keys are absent, so entries
     * written earlier survive. companyJson is then re-read from jsonObject, so name, company_id,
     * vat_id and the two flags go into whichever object sits under company. generalJson is not
     * re-read, so its company_id lands in the object this fragment holds.
     */
    override fun storeData(jsonObject: JSONObject) {

        if (!jsonObject.has("company")) {
            jsonObject.put("company", companyJson)
        }

        if (!jsonObject.has("general")) {
            jsonObject.put("general", generalJson)
        }

        // backup_secret is written at the top level of the JSON, not inside company, and is
        // overwritten on every call.
        jsonObject.put(
            "backup_secret",
            requireView().findViewById<TextInputEditText>(R.id.companySecretEditText).text.toString().trim()
        )

        companyJson = jsonObject.getJSONObject("company")
        companyJson.put(
            "name",
            requireView().findViewById<TextInputEditText>(R.id.companyNameEditText).text.toString().trim()
        )
        companyJson.put(
            "company_id",
            requireView().findViewById<TextInputEditText>(R.id.companyIdEditText).text.toString().trim()
        )
        generalJson.put(
            "company_id",
            requireView().findViewById<TextInputEditText>(R.id.companyIdEditText).text.toString().trim()
        )
        companyJson.put(
            "vat_id",
            requireView().findViewById<TextInputEditText>(R.id.vatIdEditText).text.toString().trim()
        )
        // print_vat and vat_payer are stored as true on every call, regardless of what was
        // entered.
        companyJson.put(
            "print_vat",
            true
        )
        companyJson.put(
            "vat_payer",
            true
        )
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(
            R.layout.fragment_wizard_company,
            container,
            false
        )
    }

    override fun onNavigatedTo() {
        Log.i("TAG", "CompanyNameFragment.onNavigatedTo()")
    }
}
