/*
 * Declares the Koin bindings for this module. Presenters use factory, so each injection gets a new
 * instance. WizardState, the resources provider and the three setup listeners use single, so one
 * instance is shared by every consumer in the Koin context. The resources provider calls
 * androidContext(), which fails unless an Android context was given when Koin was started.
 */
package com.torratix.ecr.cro.di

import com.torratix.ecr.cro.settingwizard.settingWizardUsers.SettingWizardUsersPresenterCro
import com.torratix.ecr.cro.settingwizard.settingWizardUsers.SettingWizardUsersPresenterImplCro
import com.torratix.ecr.cro.utils.FiscalizationSetupListener
import com.torratix.ecr.cro.utils.PaymentMethodSetupListener
import com.torratix.ecr.cro.utils.VatSetupListener
import com.torratix.ecr.cro.wizardOnBoarding.loginOnboarding.LoginOnboardingPresenter
import com.torratix.ecr.cro.wizardOnBoarding.loginOnboarding.LoginOnboardingPresenterImpl
import com.torratix.ecr.cro.wizardOnBoarding.wizardBase.WizardPresenterCro
import com.torratix.ecr.cro.wizardOnBoarding.wizardBase.WizardPresenterCroImpl
import com.torratix.ecr.cro.wizardOnBoarding.wizardBase.WizardState
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import providers.AndroidResourcesHelper
import providers.AndroidResourcesProvider

val croAppModule = module {

    factory<WizardPresenterCro> {
        WizardPresenterCroImpl()
    }

    factory<LoginOnboardingPresenter> {
        LoginOnboardingPresenterImpl()
    }

    // Shared so that every presenter injecting WizardState reads and writes the same wizard
    // progress.
    single<WizardState> {
        WizardState()
    }

    single<AndroidResourcesProvider> {
        AndroidResourcesHelper(androidContext())
    }

    // Each listener is a single instance, so setup events from one consumer are seen by all the
    // others.
    single { FiscalizationSetupListener() }
    single { VatSetupListener() }
    single { PaymentMethodSetupListener() }

    factory<SettingWizardUsersPresenterCro> {
        SettingWizardUsersPresenterImplCro()
    }
}
