/*
 * Holds wizard session data: authentication flag, API token and navigation LiveData.
 */
package com.torratix.ecr.cro.wizardOnBoarding.wizardBase

import androidx.lifecycle.MutableLiveData

class WizardState {

    var authenticated = false
    var token: String = ""
    val enableNavigation: MutableLiveData<Boolean> = MutableLiveData()
}
