/*
 * Customises navigation and payment setup for the cash register screen. Picker and input moves run
 * on the nested input navigation controller with this module's ids and skip work when the target
 * is already shown. Payment setup, only during an open shift, asks for a method, defaults to Cash,
 * or asks for a default.
 */
package com.torratix.ecr.cro.screenCashRegister.cashRegister

import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavOptions
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.screenSettings.paymentMethods.PaymentMethodDialogFragmentCro
import com.torratix.ecr.screenCashRegister.DefaultPaymentMethodFragment
import com.torratix.ecr.screenCashRegister.cashRegister.CashRegisterFragment

class CashRegisterFragmentCro : CashRegisterFragment() {

    override fun openDefault() {
        openProductPicker()
    }

    override fun getProductPickerDestinationId(): Int {
        return R.id.inputProducts
    }

    override fun getInputToProductsActionId(): Int {
        return R.id.inputToProducts
    }

    override fun openProductPicker(searchText: String?) {
        // Checking whether the picker is displayed keeps repeated calls from stacking more picker
        // destinations; the search text goes into the arguments only when given.
        if (!isPickerDisplayed()) {
            val args = Bundle()
            if (searchText != null) {
                args.putString("com.torratix.ecr.SEARCH_VALUE", searchText)
            }
            navigateToProductPicker(args)
        }
    }

    override fun openInput() {
        // Without an input navigation controller there is nothing to navigate, so the call is
        // ignored.
        val myNavController = inputNavController ?: return

        val inputFragmentDest = R.id.inputFragment
        val inputToProductsActionId = R.id.productToInput

        val onInputDest = myNavController.currentDestination?.id == inputFragmentDest
        if (onInputDest) {
            // Already at the input fragment
            super.openInput()
            return
        }
        // With inclusive set to false, the pop stops at the input destination and leaves it on
        // top; it returns true only if that destination was on the back stack.
        if (myNavController.popBackStack(inputFragmentDest, false)) {
            // Popped back to the input fragment
            super.openInput()
            return
        }

        // Configure navigation options
        val navOptions = NavOptions.Builder()
            .setLaunchSingleTop(true)
            .setRestoreState(true)
            .build()

        // Determine the appropriate navigation action based on the current destination
        val currentDestinationId = myNavController.currentDestination
        // The action is used only if the current destination defines it; single-top avoids a
        // duplicate input entry on top and restores its saved state.
        if (currentDestinationId?.getAction(inputToProductsActionId) != null) {
            // If there's a direct action from products to input, use it
            myNavController.navigate(inputToProductsActionId, null, navOptions)
        } else {
            // Fallback to navigating directly to the input fragment
            myNavController.navigate(inputFragmentDest, null, navOptions)
        }
    }

    override fun createPayment() {
        // Check if the dialog is already displayed
        if (parentFragmentManager.findFragmentByTag("CashRegisterFragmentPaymentMethodDialog") == null) {
            val dialogFragment = PaymentMethodDialogFragmentCro(true)
            dialogFragment.show(parentFragmentManager, "CashRegisterFragmentPaymentMethodDialog")
            dialogFragment.setTargetFragment(this, 0)
        }
    }

    override fun setupPayments() {
        if (!ecrModel.cashRegisterService.isCurrentShiftOpen) return
        // Branches run in order: no payment method available opens the payment dialog; otherwise a
        // missing default is filled with Cash if possible, else chosen by the user.
        if (!ecrModel.cashRegisterService.isAnyPaymentAvailable()) {
            createPayment()
        } else if (!ecrModel.cashRegisterService.isDefaultPaymentAvailable()) {
            // Only active methods whose type is exactly "Cash" match, since ignoreCase is false;
            // the first match wins.
            val cashPaymentMethod = ecrModel.configService.config.paymentMethods.activePaymentMethods.find {
                it.type.equals("Cash", ignoreCase = false)
            }
            if (cashPaymentMethod != null) {
                ecrModel.configService.config.paymentMethods.updateDefaultPaymentMethod(
                    cashPaymentMethod.id!!,
                    cashPaymentMethod.name!!,
                    true
                ) { _, _ ->
                    context?.let {
                        // The broadcast goes out only if the fragment still has a context when the
                        // update callback runs, because it may have detached in the meantime.
                        val intent = Intent("com.torratix.ecr.CHOOSE_PAYMENT_METHOD")
                        intent.addCategory("com.torratix.ecr.ORDER")
                        LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
                    }
                }
            } else {
                // Check if the dialog is already displayed
                if (parentFragmentManager.findFragmentByTag("CashRegisterFragmentDefaultPaymentMethodDialog") == null) {
                    // Reached only when no active Cash method exists; the tag check keeps to one
                    // default-method dialog at a time.
                    DefaultPaymentMethodFragment().also { dialog ->
                        dialog.show(
                            parentFragmentManager,
                            "CashRegisterFragmentDefaultPaymentMethodDialog"
                        )
                        dialog.setTargetFragment(this, 0)
                    }
                }
            }
        }
    }
}
