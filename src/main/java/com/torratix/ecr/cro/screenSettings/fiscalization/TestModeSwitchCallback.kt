/*
 * Handles a test-mode settings change: on success it resolves, reapplies the theme and recreates
 * MainActivityCro, and on error it rejects and shows a snack message.
 */
package com.torratix.ecr.cro.screenSettings.fiscalization

import com.torratix.ecr.cro.MainActivityCro
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.settings.SettingsEntity

class TestModeSwitchCallback(val resolve: () -> Unit,
                             val cro: FiscalizationFragmentCro,
                             val reject: () -> Unit
) : (SettingsEntity?, ECRError?) -> Unit {
    override fun invoke(settingsEntity: SettingsEntity?, ecrError: ECRError?) {
        if (ecrError == null) {
            resolve()
            // recreate activity to reflect theme change
            (cro.activity as? MainActivityCro)?.setCustomTheme()
            (cro.activity as? MainActivityCro)?.recreate()
        } else {
            reject()
            cro.showSnackMessage(ecrError)
        }
    }
}
