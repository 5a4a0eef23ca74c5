/*
 * Handles the other-settings screen for this variant, mainly the guest message-and-PIN option.
 * Each getter first asks the view for a shared-preference value and uses the config business
 * options only when the view returns null. Saving writes the enabled flag, message and PIN into
 * the config business options. It then passes the saved PIN and message, plus a localized
 * confirmation text, back to the view. Returnable packaging is always reported as off.
 */
package com.torratix.ecr.cro.otherSettings

import com.torratix.ecr.cro.R
import com.torratix.ecr.screenSettings.othersetting.OtherSettingsFragmentPresenterImpl
import org.koin.java.KoinJavaComponent
import providers.AndroidResourcesProvider

class OtherSettingsFragmentCroPresenterImpl(private val view: OtherSettingsFragmentViewCro) :
        OtherSettingsFragmentPresenterImpl(view) {

    /**
     * Resolved lazily through Koin, so it is first looked up when saveMessageAndPin needs the
     * confirmation string.
     */
    private val androidResourcesProvider: AndroidResourcesProvider by KoinJavaComponent.inject(AndroidResourcesProvider::class.java)

    override fun useReturnablePackaging(): Boolean {
        return false
    }

    fun isAdminLoggedIn(): Boolean {
        val currentUser = view.getModel().userService.currentUser
        // A missing current user gives a null role, which never equals "admin", so the result is
        // false.
        return currentUser?.role == "admin"
    }

    fun isMessageAndPinChecked(): Boolean {
        return view.isPinFeatureEnabledFromSharedPrefs()
                ?: view.getModel().configService.config.businessOptions.isMessageAndPinEnabled
    }

    fun getPinMessage(): String {
        return view.getCurrentMessageFromSharedPrefs() ?: view.getModel().configService.config.businessOptions.pinMessage
    }

    fun getPinForGuests(): String {
        return view.getCurrentPinFromSharedPrefs() ?: view.getModel().configService.config.businessOptions.pinForGuests
    }

    fun saveMessageAndPin(message: String, pin: String, enabled: Boolean) {
        var pinMessage = message
        var pinForGuests = pin
        // When disabled, empty strings replace the typed message and PIN, so stale values are not
        // kept in config.
        if (!enabled) {
            pinMessage = ""
            pinForGuests = ""
        }
        val pinGuestsBackup = pinForGuests
        view.getModel().configService.config.businessOptions.isMessageAndPinEnabled = enabled
        view.getModel().configService.config.businessOptions.pinMessage = pinMessage
        view.getModel().configService.config.businessOptions.pinForGuests = pinForGuests
        // Gets the same value as pinForGuests, which is empty when the feature is disabled.
        view.getModel().configService.config.businessOptions.currentPingForGuests = pinGuestsBackup
        view.messageAndPinSaved(pinGuestsBackup, pinMessage,
                androidResourcesProvider.getString(R.string.message_and_pin_saved))
    }
}
