/*
 * Builds the argument-free directions for the two ways out of the auth entry screen. Each call
 * returns a new ActionOnlyNavDirections that carries only the action id declared in the navigation
 * graph.
 */
package com.torratix.ecr.screenAuth;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.torratix.ecr.R;

/**
 * Navigation helper holding the directions that leave the auth entry screen; it is never
 * instantiated.
 */
public class AuthFragmentDirections {
    /**
     * The private constructor leaves the static factories as the only way in.
     */
    private AuthFragmentDirections() {
    }

    /**
     * To the user list, shown when at least one user exists.
     */
    public static NavDirections actionAuthFragmentToLoginFragment() {
        return new ActionOnlyNavDirections(R.id.action_authFragment_to_loginFragment);
    }

    /**
     * To the first-user name entry, shown when no user exists yet.
     */
    public static NavDirections actionAuthFragmentToUsernameFragment() {
        return new ActionOnlyNavDirections(R.id.action_authFragment_to_usernameFragment);
    }
}
