/*
 * Builds the two directions that carry arguments out of the user list. Both put the chosen user
 * under "user", the key that PinFragmentArgs reads.
 */
package com.torratix.ecr.screenAuth;

import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import com.torratix.ecr.R;
import com.torratix.ecrmodel.user.User;

/**
 * Navigation helper holding the directions that leave the user list; it is never instantiated.
 */
public class LoginFragmentDirections {
    private LoginFragmentDirections() {
    }

    /**
     * Back to the auth entry screen with the chosen user.
     */
    public static NavDirections actionLoginFragmentToAuthFragment(@Nullable User user) {
        // A null user is still put, so the destination finds the key with a null value.
        return new AuthNavDirections(R.id.action_loginFragment_to_authFragment).put("user", user);
    }

    /**
     * To the PIN screen for the chosen user.
     */
    public static NavDirections actionLoginFragmentToPinFragment(@Nullable User user) {
        // Same key as the auth route, so PinFragmentArgs.fromBundle picks the user up.
        return new AuthNavDirections(R.id.action_loginFragment_to_pinFragment).put("user", user);
    }
}
