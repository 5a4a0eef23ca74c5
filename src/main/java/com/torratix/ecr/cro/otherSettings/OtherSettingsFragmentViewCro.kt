/*
 * Adds nullable shared-preference reads to the other-settings view, where null makes the presenter
 * use config values, and a callback that reports the saved PIN and message.
 */
package com.torratix.ecr.cro.otherSettings

import com.torratix.ecr.screenSettings.othersetting.OtherSettingsFragmentView

interface OtherSettingsFragmentViewCro : OtherSettingsFragmentView {
    fun getCurrentMessageFromSharedPrefs(): String?
    fun getCurrentPinFromSharedPrefs(): String?
    fun getTrainingPinFromSharedPrefs(): String?
    fun isPinFeatureEnabledFromSharedPrefs(): Boolean?
    fun messageAndPinSaved(pin: String, pinMessage: String, message: String)

}
