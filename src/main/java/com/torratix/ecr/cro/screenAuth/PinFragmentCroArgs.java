/*
 * Wraps the base PIN screen's arguments and adds "oib" to the same Bundle. fromBundle lets
 * PinFragmentArgs read user and username and reads oib itself. toBundle writes the base arguments
 * first and then adds oib, so both classes read one bundle.
 */
package com.torratix.ecr.cro.screenAuth;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import com.torratix.ecr.screenAuth.PinFragmentArgs;
import com.torratix.ecrmodel.user.User;

/**
 * Arguments of the Croatian PIN screen: those of the PIN screen plus the OIB of the user to
 * create. All are optional and default to null.
 */
public class PinFragmentCroArgs implements NavArgs {
    @Nullable
    private final String oib;
    @Nullable
    private final User user;
    @Nullable
    private final String username;

    public PinFragmentCroArgs(@Nullable String oib, @Nullable User user, @Nullable String username) {
        this.oib = oib;
        this.user = user;
        this.username = username;
    }

    @NonNull
    public static PinFragmentCroArgs fromBundle(@NonNull Bundle bundle) {
        PinFragmentArgs base = PinFragmentArgs.fromBundle(bundle);
        // A bundle without the key gives null, the same as a key that holds null.
        String oib = bundle.containsKey("oib") ? bundle.getString("oib") : null;
        return new PinFragmentCroArgs(oib, base.getUser(), base.getUsername());
    }

    @Nullable
    public String getOib() {
        return oib;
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
        Bundle bundle = new PinFragmentArgs(user, username).toBundle();
        // Written after the base arguments, so the base keys and "oib" sit side by side. A null
        // oib is stored as a present key.
        bundle.putString("oib", oib);
        return bundle;
    }
}
