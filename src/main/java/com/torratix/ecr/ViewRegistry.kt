/*
 * Names the wizard and splash activity classes; SplashActivity launches wizardActivity on first
 * activation.
 */
package com.torratix.ecr

import com.torratix.ecr.wizardOnboarding.wizardBase.WizardActivity

class ViewRegistry {
    var wizardActivity: Class<*> = WizardActivity::class.java
    var splashActivity: Class<*> = SplashActivity::class.java
}
