/*
 * Contract each wizard page implements: Next checks areRequiredFieldsValid, then storeData writes
 * the page's answers into the shared JSON, and onNavigatedTo runs when a page is shown.
 */
package com.torratix.ecr.wizardOnboarding.wizardBase

import com.torratix.ecr.fragments.BaseFragment

import org.json.JSONObject

abstract class BaseWizardFragment : BaseFragment() {

    abstract fun storeData(jsonObject: JSONObject)
    abstract fun onNavigatedTo()

    abstract fun areRequiredFieldsValid() : Boolean
}
