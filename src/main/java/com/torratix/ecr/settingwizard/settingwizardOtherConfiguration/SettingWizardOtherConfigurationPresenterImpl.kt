/*
 * Builds the closing wizard message. The presenter reads the back office link string from the view
 * and formats it into the message resource. It parses the result as HTML into a Spanned and hands
 * that back to the view for display.
 */
package com.torratix.ecr.settingwizard.settingwizardOtherConfiguration

import android.os.Build
import android.text.Html
import com.torratix.ecr.R

open class SettingWizardOtherConfigurationPresenterImpl(
    private var view: SettingWizardOtherConfigurationView
) : SettingWizardOtherConfigurationPresenter {

    override fun setLinkWithMessage() {
        // The link resource is read with a null format argument.
        val stringLink = view.getStringFromResource(R.string.back_office_link, null)
        // The link text is the format argument of the message, so the message resource decides
        // where the link appears.
        val stringMessage = view.getStringFromResource(
            R.string.setting_wizard_other_configurations_message_with_link,
            stringLink
        )
        // API 24 and later use the flags overload of fromHtml; older devices only have the
        // single-argument form.
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(stringMessage, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION") Html.fromHtml(stringMessage)
        }
        view.setLinkWithMessage(result)
    }

    /**
     * A null view is ignored, so the view given to the constructor stays in place.
     */
    override fun setView(view: SettingWizardOtherConfigurationView?) {
        if (view != null) {
            this.view = view
        }
    }
}
