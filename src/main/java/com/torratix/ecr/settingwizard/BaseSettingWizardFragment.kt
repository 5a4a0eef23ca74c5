/*
 * Gives setting-wizard pages a buttonClicked flag that survives recreation. The flag is written
 * into the saved Bundle and read back when view state is restored, and then setButtonText, which
 * subclasses override to redraw their button, is called.
 */
package com.torratix.ecr.settingwizard

import android.os.Bundle

import com.torratix.ecr.fragments.BaseFragment

open class BaseSettingWizardFragment:BaseFragment() {

    var buttonClicked:Boolean = false

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(EXTRA_CONFIRM_BUTTON_CLICKED, buttonClicked)

    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // A fresh start passes null here, so the flag keeps its default false and no redraw is
        // triggered.
        savedInstanceState?.let {
            buttonClicked = it.getBoolean(EXTRA_CONFIRM_BUTTON_CLICKED)
            setButtonText()
        }

    }

    companion object {
        const val EXTRA_CONFIRM_BUTTON_CLICKED = "EXTRA_CONFIRM_BUTTON_CLICKED"
    }

    open fun setButtonText(){}
}
