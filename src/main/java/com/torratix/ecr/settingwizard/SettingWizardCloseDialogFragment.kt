/*
 * Confirmation dialog for closing the setting wizard. No just dismisses the dialog, while Yes
 * first notifies the target fragment through OnCloseWizardDialog and then dismisses. A target that
 * does not implement the interface means Yes only closes this dialog.
 */
package com.torratix.ecr.settingwizard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.google.android.material.button.MaterialButton

class SettingWizardCloseDialogFragment : BaseDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setWindowAppearance()
        return inflater
            .inflate(R.layout.fragment_setting_wizard_finish, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDefaultDialogSizing()
        requireView().findViewById<MaterialButton>(R.id.noButton).setOnClickListener {
            dialog?.dismiss()
        }
        // onCloseWizard runs before dismiss, so the target acts while this dialog is still
        // showing.
        requireView().findViewById<MaterialButton>(R.id.yesButton).setOnClickListener {
            (targetFragment as? OnCloseWizardDialog)?.onCloseWizard()
            dialog?.dismiss()
        }
    }

    interface OnCloseWizardDialog {
        fun onCloseWizard()
    }

    companion object {
        const val TAG = "SettingWizardCloseDialogFragment"
    }
}
