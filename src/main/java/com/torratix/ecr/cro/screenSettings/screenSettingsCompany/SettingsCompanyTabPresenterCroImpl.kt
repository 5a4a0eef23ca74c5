/*
 * Presenter subclass that adds no behaviour and passes the view straight to
 * SettingsCompanyTabPresenterImpl.
 */
package com.torratix.ecr.cro.screenSettings.screenSettingsCompany

import com.torratix.ecr.screenSettings.screenSettingsCompany.SettingsCompanyTabPresenterImpl
import com.torratix.ecr.screenSettings.screenSettingsCompany.SettingsCompanyTabView

class SettingsCompanyTabPresenterCroImpl(view: SettingsCompanyTabView) : SettingsCompanyTabPresenterImpl(view)
