/*
 * Converts between a navigation bundle and the PIN screen's two optional arguments. fromBundle
 * builds an immutable args object, and toBundle writes it back under the same "user" and
 * "username" keys that the directions classes put.
 */
package com.torratix.ecr.screenAuth;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import com.torratix.ecrmodel.user.User;

/**
 * Arguments of the PIN screen: the user signing in, or the name of the user to create. Both are
 * optional and default to null.
 */
public class PinFragmentArgs implements NavArgs {
    @Nullable
    private final User user;
    @Nullable
    private final String username;

    public PinFragmentArgs(@Nullable User user, @Nullable String username) {
        this.user = user;
        this.username = username;
    }

    @NonNull
    public static PinFragmentArgs fromBundle(@NonNull Bundle bundle) {
        // The class loader is set before reading, so a Bundle that came from a parcel can resolve
        // the serialized User class.
        bundle.setClassLoader(PinFragmentArgs.class.getClassLoader());
        // A missing key gives null, and so does a key that was stored with a null value.
        User user = bundle.containsKey("user") ? (User) bundle.getSerializable("user") : null;
        String username = bundle.containsKey("username") ? bundle.getString("username") : null;
        return new PinFragmentArgs(user, username);
    }

    @Nullable
    public User getUser() {
        return user;
    }

    @Nullable
    public String getUsername() {
        return username;
    }

    @NonNull
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // Both keys are always written, even when null, so a bundle made here always contains
        // them.
        bundle.putSerializable("user", user);
        bundle.putString("username", username);
        return bundle;
    }
}
