package com.torratix.ecr.wizardOnboarding.wizardBase

import androidx.fragment.app.Fragment

/**
 * Throws ClassCastException when the hosting activity is not a WizardActivity, and a null activity
 * (fragment detached) fails the cast too.
 */
fun Fragment.wizardActivity() = activity as WizardActivity
