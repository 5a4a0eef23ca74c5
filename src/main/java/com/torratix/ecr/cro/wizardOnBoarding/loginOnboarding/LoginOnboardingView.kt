/*
 * Declares the login screen contract: starting authentication, moving on with a token, and one
 * callback per failure outcome plus loading removal.
 */
package com.torratix.ecr.cro.wizardOnBoarding.loginOnboarding

import com.torratix.ecr.BaseView

interface LoginOnboardingView: BaseView<LoginOnboardingPresenter> {

    fun doAuthentication(completion: (success: Boolean) -> Unit)
    fun navigateToLicences(token: String)
    fun shouldAuth() : Boolean
    fun unexpectedError()
    fun wrongUsernameOrPassword()
    fun missingToken()
    fun removeLoading()

}
