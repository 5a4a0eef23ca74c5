/*
 * Builds the wizard's "other configurations" message with an embedded back-office link. The link
 * is chosen by matching a fixed URL against link resources, then formatted into a message resource
 * and parsed as HTML before being handed back to the view.
 */
package com.torratix.ecr.cro.settingwizard.settingWizardDialog.settingwizardOtherConfiguration

import android.os.Build
import android.text.Html
import android.text.Spanned
import com.torratix.ecr.cro.R
import com.torratix.ecr.settingwizard.settingwizardOtherConfiguration.SettingWizardOtherConfigurationPresenterImpl
import com.torratix.ecr.settingwizard.settingwizardOtherConfiguration.SettingWizardOtherConfigurationView

class SettingWizardOtherConfigurationPresenterCroImpl(view: SettingWizardOtherConfigurationView) :
    SettingWizardOtherConfigurationPresenterImpl(view) {
    /**
     * Kept so this class can call the view, since the constructor parameter is only passed on to
     * the superclass.
     */
    private val view: SettingWizardOtherConfigurationView = view

    override fun setLinkWithMessage() {
        val backOfficeLink = "https://backoffice.example/v3/sync"
        var link: String? = null
        // Checks run in order, back_office_link_dev first and then back_office_link_stag, so the
        // first resource string found inside backOfficeLink wins; back_office_link is the
        // fallback.
        if (backOfficeLink.contains(view.getStringFromResource(R.string.back_office_link_dev, null))) {
            link = view.getStringFromResource(R.string.back_office_link_dev, null)
        } else if (backOfficeLink.contains(view.getStringFromResource(R.string.back_office_link_stag, null))) {
            link = view.getStringFromResource(R.string.back_office_link_stag, null)
        } else {
            link = view.getStringFromResource(R.string.back_office_link, null)
        }
        // The chosen link fills the format argument of the message resource.
        val formattedText = view.getStringFromResource(
            R.string.setting_wizard_other_configurations_message_with_link,
            link
        )
        val text: Spanned
        // API 24 and later take the two-argument fromHtml with legacy mode; older releases only
        // have the one-argument form.
        text = if (Build.VERSION.SDK_INT >= 24) {
            Html.fromHtml(
                formattedText,
                Html.FROM_HTML_MODE_LEGACY
            )
        } else {
            Html.fromHtml(formattedText)
        }
        view.setLinkWithMessage(text)
    }
}
