/*
 * Carries the single nullable orderId between a Bundle and a typed object. fromBundle and toBundle
 * use the same key, so the value round-trips.
 */
package com.torratix.ecr.screenParkedReceipts;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

/**
 * Arguments of the orders management screen: the id (hex string) of the order the cash register
 * had open, or null.
 */
public class OrdersManagementFragmentArgs implements NavArgs {
    @Nullable
    private final String orderId;

    private OrdersManagementFragmentArgs(@Nullable String orderId) {
        this.orderId = orderId;
    }

    @NonNull
    public static OrdersManagementFragmentArgs fromBundle(@NonNull Bundle bundle) {
        bundle.setClassLoader(OrdersManagementFragmentArgs.class.getClassLoader());
        // A missing key and a stored null both give null.
        String orderId = bundle.containsKey("orderId") ? bundle.getString("orderId") : null;
        return new OrdersManagementFragmentArgs(orderId);
    }

    @Nullable
    public String getOrderId() {
        return orderId;
    }

    @NonNull
    public Bundle toBundle() {
        Bundle result = new Bundle();
        // A null orderId is still written, so the key is always present in the result.
        result.putString("orderId", orderId);
        return result;
    }
}
