/*
 * Wizard presenter contract, typed to WizardView through BasePresenter.
 */
package com.torratix.ecr.wizardOnboarding.wizardBase

import com.torratix.ecr.BasePresenter

interface WizardPresenter: BasePresenter<WizardView>
