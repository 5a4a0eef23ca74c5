/*
 * Builds on the base username screen's generated action: it takes the username from the base
 * directions and writes the OIB under the "oib" key of the bundle returned by their
 * getArguments().
 */
package com.torratix.ecr.cro.screenAuth;

import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import com.torratix.ecr.R;
import com.torratix.ecr.screenAuth.UsernameFragmentDirections;

/**
 * Navigation helper holding the directions that leave the first-user name and OIB entry; it is
 * never instantiated.
 */
public class UsernameFragmentCroDirections {
    private UsernameFragmentCroDirections() {
    }

    /**
     * To the PIN screen, which creates the user with this name and OIB.
     */
    public static NavDirections actionUsernameFragmentToPinFragment(@Nullable String username, @Nullable String oib) {
        NavDirections directions = UsernameFragmentDirections.actionUsernameFragmentToPinFragment(username);
        directions.getArguments().putString("oib", oib);
        return directions;
    }
}
