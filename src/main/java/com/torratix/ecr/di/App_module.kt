/*
 * Registers Koin bindings: each request for either presenter builds a new instance, while one
 * Environment, built from the Android application, is shared.
 */
package com.torratix.ecr.di

import com.torratix.ecr.settingwizard.settingWizardUsers.SettingWizardUsersPresenter
import com.torratix.ecr.settingwizard.settingWizardUsers.SettingWizardUsersPresenterImpl
import com.torratix.ecr.utils.Environment
import com.torratix.ecr.wizardOnboarding.wizardBase.WizardPresenter
import com.torratix.ecr.wizardOnboarding.wizardBase.WizardPresenterImpl
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module

val appModule = module {
    factory<WizardPresenter> { WizardPresenterImpl() }

    factory<SettingWizardUsersPresenter> { SettingWizardUsersPresenterImpl() }

    // Resolving this needs Koin started with the Android application context.
    single<Environment> { Environment(androidApplication()) }
}
