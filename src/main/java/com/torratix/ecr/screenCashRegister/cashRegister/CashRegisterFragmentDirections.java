package com.torratix.ecr.screenCashRegister.cashRegister;

import androidx.navigation.ActionOnlyNavDirections;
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
     * From the calculator to the parked receipts (orders management) screen.
     */
    public static NavDirections calculatorToParkedReceipts() {
        return new ActionOnlyNavDirections(R.id.calculatorToParkedReceipts);
    }
}
