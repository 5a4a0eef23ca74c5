/*
 * Supplies the NavDirections for the pop_to_settings_cze action, which carries only that action id
 * and no arguments.
 */
package com.torratix.ecr;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class SettingsDirections {
    private SettingsDirections() {
    }

    public static NavDirections popToSettingsCze() {
        return new ActionOnlyNavDirections(R.id.pop_to_settings_cze);
    }
}
