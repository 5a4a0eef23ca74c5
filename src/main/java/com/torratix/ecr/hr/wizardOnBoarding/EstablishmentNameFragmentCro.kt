/*
 * Adds checks to the base establishment-name wizard step for the POS mark and the responsible
 * person, and writes the trimmed responsible person into the establishment JSON.
 * areRequiredFieldsValid adds its own failures to the base result and shows errors on the text
 * input layouts. checkPosAndEstablishmentMark shows a progress bar and sends the POS mark,
 * establishment mark and identity id through the shared SyncApiManager. Its callback moves to the
 * main thread, removes the bar and passes the result of validatePosMarkAndEstMark to the
 * completion.
 */
package com.torratix.ecr.hr.wizardOnBoarding

import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.api.EstablishmentValidationResponse
import com.torratix.ecr.cro.api.SyncApiManager
import com.torratix.ecr.cro.wizardOnBoarding.wizardBase.WizardActivityCro
import com.torratix.ecr.wizardOnboarding.EstablishmentNameFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONException

class EstablishmentNameFragmentCro : EstablishmentNameFragment() {

    val syncApiManager = SyncApiManager.getInstance()

    override fun areRequiredFieldsValid(): Boolean {
        // Starts from the base result, so local checks can add failures but never clear one from
        // the base.
        var validationFailed = !super.areRequiredFieldsValid()

        val responsiblePerson = requireView().findViewById<TextInputEditText>(R.id.establishmentResponsiblePersonEditText).text.toString().trim()
        // Local checks run only while a context is attached; without one, the base result is
        // returned unchanged.
        context?.let {
            // The text is not trimmed here, so "012" is rejected while " 012" and an empty field
            // pass.
            if (requireView().findViewById<TextInputEditText>(R.id.establishmentPosMarkEditText).text.toString().startsWith("0")) {
                requireView().findViewById<TextInputLayout>(R.id.establishmentPosMarkEditTextLayout).error = it.getString(R.string.pos_mark_zero_error)
                validationFailed = true
            }

            // Both POS checks write the same layout, so a value that fails both shows only the
            // too-long message.
            if (requireView().findViewById<TextInputEditText>(R.id.establishmentPosMarkEditText).text.toString().length > resources.getInteger(R.integer.company_establishment_mark_max_length)) {
                requireView().findViewById<TextInputLayout>(R.id.establishmentPosMarkEditTextLayout).error = getString(R.string.error_field_too_long)
                validationFailed = true
            }

            // Returns at once, skipping the error reset below and the POS result, though any POS
            // error already set stays visible.
            if (responsiblePerson.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.establishmentResponsiblePersonEditTextLayout).error = it.getString(com.torratix.ecr.R.string.error_field_empty)
                return false
            }

            // The length is measured after trimming, so surrounding spaces do not count toward the
            // limit.
            if (responsiblePerson.length > it.resources.getInteger(R.integer.company_establishment_responsible_person_max_length)) {
                requireView().findViewById<TextInputLayout>(R.id.establishmentResponsiblePersonEditTextLayout).error = it.getString(com.torratix.ecr.R.string.error_field_too_long)
                return false
            }
            // Reached only when both responsible-person checks pass; the POS layout error is not
            // reset here.
            requireView().findViewById<TextInputLayout>(R.id.establishmentResponsiblePersonEditTextLayout).error = null
        }

        return !validationFailed
    }

    private fun checkPosAndEstablishmentMark(completion: (Boolean) -> Unit) {
        (activity as? WizardActivityCro)?.showProgressBar(getString(R.string.validation_message))
        // Without an identity id, the method returns and completion is never called.
        val identityId = ecrModel.ecrPki.identityId ?: return

        syncApiManager.checkPosAndEstablishmentMark(requireView().findViewById<TextInputEditText>(R.id.establishmentPosMarkEditText).text.toString(), requireView().findViewById<TextInputEditText>(R.id.establishmentMarkEditText).text.toString(), identityId) { validationData ->
            MainScope().launch {
                (activity as? WizardActivityCro)?.removeProgressBar()
                // Runs on the main dispatcher so the progress bar and field errors are updated on
                // the main thread.
                completion(validatePosMarkAndEstMark(validationData))
            }
        }
    }

    private fun validatePosMarkAndEstMark(validationData: EstablishmentValidationResponse) : Boolean{
        // A missing result for either mark counts as failure: network_error if failure is set,
        // else the server message, else error_validating_data when the message is null.
        if (validationData.posMarkValidationResult == null || validationData.establishmentValidationResult == null) {
            val errorMsg = if (validationData.failure) getString(R.string.network_error) else validationData.message
                ?: getString(R.string.error_validating_data)
            showErrorSnack(errorMsg)
            return false
        }

        // Both marks are checked without returning early, so both fields can show an error at
        // once.
        var isValid = true
        context?.let {
            if (validationData.posMarkValidationResult?.exists == true) {
                requireView().findViewById<TextInputLayout>(R.id.establishmentPosMarkEditTextLayout).error = it.getString(R.string.pos_mark_exists)
                isValid = false
            }
            validationData.establishmentValidationResult?.let { result ->
                if (result.exists) {
                    requireView().findViewById<TextInputLayout>(R.id.establishmentMarkEditTextLayout).error = it.getString(R.string.est_mark_exists)
                    isValid = false
                }
            }
        }

        return isValid
    }

    @Throws(JSONException::class)
    override fun putValuesToJson() {
        // The base fills establishmentJson first, then responsible_person is added on top.
        super.putValuesToJson()
        establishmentJson.put("responsible_person", requireView().findViewById<TextInputEditText>(R.id.establishmentResponsiblePersonEditText).text.toString().trim())
    }
}
