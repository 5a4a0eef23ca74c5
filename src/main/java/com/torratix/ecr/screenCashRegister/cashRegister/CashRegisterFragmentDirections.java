/*
 * Builds the directions from the calculator to the parked receipts screen as a mutable object. The
 * caller gets it from the static factory, may set an order id, and passes it to navigation, which
 * reads the action id and a bundle built at that moment.
 */
package com.torratix.ecr.screenCashRegister.cashRegister;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import com.torratix.ecr.R;

/**
 * Navigation helper holding the directions that leave the cash register screen; it is never
 * instantiated.
 */
public class CashRegisterFragmentDirections {
    private CashRegisterFragmentDirections() {
    }

    /**
     * From the calculator to the parked receipts (orders management) screen; the order to place on
     * a table may be given with setOrderId.
     */
    @NonNull
    public static CalculatorToParkedReceipts calculatorToParkedReceipts() {
        return new CalculatorToParkedReceipts();
    }

    public static class CalculatorToParkedReceipts implements NavDirections {
        /**
         * Null means no order, and it stays null unless setOrderId is called.
         */
        @Nullable
        private String orderId = null;

        /**
         * Private, so instances come only from calculatorToParkedReceipts().
         */
        private CalculatorToParkedReceipts() {
        }

        public void setOrderId(@Nullable String orderId) {
            this.orderId = orderId;
        }

        @Nullable
        public String getOrderId() {
            return orderId;
        }

        @Override
        public int getActionId() {
            return R.id.calculatorToParkedReceipts;
        }

        @NonNull
        @Override
        public Bundle getArguments() {
            // A new bundle is built on every call, so an order id set after an earlier
            // getArguments shows up in the next one. The key is written even when the id is null.
            Bundle result = new Bundle();
            result.putString("orderId", orderId);
            return result;
        }
    }
}
