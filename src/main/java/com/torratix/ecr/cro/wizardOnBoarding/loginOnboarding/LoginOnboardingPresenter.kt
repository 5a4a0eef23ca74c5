/*
 * Contract for the login step's presenter: it takes the view, tracks whether authentication
 * succeeded, and reports results through completion.
 */
package com.torratix.ecr.cro.wizardOnBoarding.loginOnboarding

interface LoginOnboardingPresenter {
    var authenticated: Boolean

    fun onViewCreated()
    fun authenticateUser(username: String, password: String, completion: (Boolean) -> Unit)
    fun onNavigationFinished()

    fun setView(view: LoginOnboardingView)
}
