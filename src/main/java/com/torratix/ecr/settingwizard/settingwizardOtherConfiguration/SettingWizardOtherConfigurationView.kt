/*
 * View contract for the last wizard page. The presenter uses it to resolve strings and to show the
 * formatted link message.
 */
package com.torratix.ecr.settingwizard.settingwizardOtherConfiguration

import android.text.Spanned
import com.torratix.ecr.BaseView

interface SettingWizardOtherConfigurationView: BaseView<SettingWizardOtherConfigurationPresenter> {
    fun setLinkWithMessage(message: Spanned?)
    /**
     * args is passed as one format argument when the resource string is formatted.
     */
    fun getStringFromResource(stringId: Int, args: Any?): String
}
