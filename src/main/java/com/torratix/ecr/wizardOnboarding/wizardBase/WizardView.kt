/*
 * View contract exposing the wizard's ViewPager to the presenter.
 */
package com.torratix.ecr.wizardOnboarding.wizardBase

import androidx.viewpager.widget.ViewPager

import com.torratix.ecr.BaseView

interface WizardView: BaseView<WizardPresenter> {
    fun getWizardViewPager(): ViewPager
}
