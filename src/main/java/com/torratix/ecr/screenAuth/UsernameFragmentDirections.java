/*
 * Builds the directions from the first-user name entry to the PIN screen. The typed name goes
 * under "username", the key that PinFragmentArgs reads; a null name is still stored as a present
 * key.
 */
package com.torratix.ecr.screenAuth;

import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import com.torratix.ecr.R;

/**
 * Navigation helper holding the directions that leave the first-user name entry; it is never
 * instantiated.
 */
public class UsernameFragmentDirections {
    private UsernameFragmentDirections() {
    }

    /**
     * To the PIN screen, which creates the user with this name.
     */
    public static NavDirections actionUsernameFragmentToPinFragment(@Nullable String username) {
        return new AuthNavDirections(R.id.action_usernameFragment_to_pinFragment).put("username", username);
    }
}
