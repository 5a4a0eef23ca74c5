/*
 * Collects the device name in an onboarding wizard step. The field is prefilled with a default
 * string when the view is created, and areRequiredFieldsValid checks the trimmed text for
 * emptiness and against the standard length limit. storeData writes the name as device_name into
 * the device object of the wizard's shared JSON, creating that object if needed.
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

class DeviceNameFragment : BaseWizardFragment() {

    companion object {
        const val TAG = "DeviceNameFragment"
    }

    /**
     * Points at the device object last used by storeData; putValuesToJson writes into whatever
     * this holds, so storeData sets it before each write.
     */
    private var deviceNameJson: JSONObject = JSONObject()

    /**
     * Starts as true, so without a context no check runs and the step passes. A name of only
     * spaces trims to empty and fails with the empty-field error, while a passing name clears any
     * earlier error.
     */
    override fun areRequiredFieldsValid(): Boolean {
        var deviceNameValid = true
        val deviceName = requireView().findViewById<TextInputEditText>(R.id.onBoardingDeviceName).text.toString().trim()
        view?.clearFocus()
        wizardActivity().hideKeyboard()
        context?.let { context ->
            when {
                deviceName.isEmpty() -> {
                    requireView().findViewById<TextInputLayout>(R.id.onBoardingdeviceNameTextLayout).error = getString(R.string.error_field_empty)
                    deviceNameValid = false
                }
                deviceName.length > context.resources.getInteger(R.integer.standard_max_length) -> {
                    requireView().findViewById<TextInputLayout>(R.id.onBoardingdeviceNameTextLayout).error = getString(R.string.error_field_too_long)
                    deviceNameValid = false
                }
                else -> {
                    requireView().findViewById<TextInputLayout>(R.id.onBoardingdeviceNameTextLayout).error = null
                    deviceNameValid = true
                }
            }
        }

        return deviceNameValid
    }


    override fun storeData(jsonObject: JSONObject) {
        // Reusing an existing device object keeps any other keys already placed there; otherwise a
        // fresh object is filled and then attached under device.
        if (jsonObject.has("device")) {
            deviceNameJson = jsonObject.getJSONObject("device")
            putValuesToJson()
        } else {
            deviceNameJson = JSONObject()
            putValuesToJson()
            jsonObject.put("device", deviceNameJson)
        }
    }

    private fun putValuesToJson() {
        val deviceName =
            requireView().findViewById<TextInputEditText>(R.id.onBoardingDeviceName)
                .text.toString().trim()
        deviceNameJson.put("device_name", deviceName)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_wizard_device_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Prefills the field with a default name from resources, so the field is not empty when
        // first shown.
        val defaultDeviceName = getString(R.string.settings_text_device)

        requireView().findViewById<TextInputEditText>(R.id.onBoardingDeviceName)?.setText(defaultDeviceName)
    }

    override fun onNavigatedTo() {
        Log.i("TAG", "DeviceNameFragment.onNavigatedTo()")
    }
}
