/*
 * Pairs a navigation action id with a bundle that the auth directions factories fill through
 * chained put calls. Two directions are equal when they share the action id, the set of keys and
 * every value.
 */
package com.torratix.ecr.screenAuth;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import java.io.Serializable;
import java.util.Objects;

/**
 * Directions of the auth graph that carry arguments: an action id and the bundle of its
 * arguments (user, username, oib), put only when given.
 */
public class AuthNavDirections implements NavDirections {
    private final int actionId;
    private final Bundle arguments = new Bundle();

    /**
     * Package-private, so only the directions classes in this package create instances.
     */
    AuthNavDirections(int actionId) {
        this.actionId = actionId;
    }

    /**
     * Puts a string or serializable argument; null values are put too, as the graph declares
     * them nullable.
     */
    public AuthNavDirections put(@NonNull String name, Object value) {
        // A null value goes through putString, which stores the key with a null value, so the key
        // still exists. Any value that is not a string must be Serializable, or the cast throws
        // ClassCastException.
        if (value == null || value instanceof String) {
            arguments.putString(name, (String) value);
        } else {
            arguments.putSerializable(name, (Serializable) value);
        }
        return this;
    }

    @Override
    public int getActionId() {
        return actionId;
    }

    @NonNull
    @Override
    public Bundle getArguments() {
        return arguments;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AuthNavDirections)) return false;
        AuthNavDirections that = (AuthNavDirections) o;
        // Key sets are compared first, so a key present on one side only, even with a null value,
        // makes the two unequal.
        if (actionId != that.actionId || !arguments.keySet().equals(that.arguments.keySet())) return false;
        for (String key : arguments.keySet()) {
            if (!Objects.equals(arguments.get(key), that.arguments.get(key))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Values are left out of the hash. Equal directions still hash alike, because they share
        // the action id and the keys.
        return 31 * actionId + arguments.keySet().hashCode();
    }
}
