/*
 * Builds the tab list for the general settings screen. Each add method creates its tab fragment
 * once, caches it in a field and appends it to the list passed in as a TabScreen with a title and
 * a string key. Creation is gated by a permission check, an "admin" role comparison, or a catalog
 * lookup for the fees tab. The check only runs while the cached field is still null, so a fragment
 * created earlier is appended again on later calls without rechecking access.
 */
package com.torratix.ecr.cro.screenSettings.screenSettingsGeneral

import androidx.fragment.app.Fragment
import com.torratix.ecr.R
import com.torratix.ecr.cro.invoiceSettings.InvoiceSettingsFragmentCro
import com.torratix.ecr.cro.otherSettings.OtherSettingsFragmentCro
import com.torratix.ecr.cro.screenSettings.cashregister.CashRegisterSettingsFragmentCro
import com.torratix.ecr.cro.screenSettings.paymentMethods.PaymentMethodsFragmentCro
import com.torratix.ecr.cro.screenSettings.vatgroups.VatGroupsFragmentCro
import com.torratix.ecr.screenSettings.screenSettingsGeneral.SettingsGeneralTabFragment
import com.torratix.ecr.views.tabScreen.TabScreen
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.user.AppPermission

class SettingsGeneralTabFragmentCro : SettingsGeneralTabFragment () {

    /**
     * Each of these fields holds a tab fragment once it is created; null means it has not been
     * created yet or access was denied, and creation is retried on each call while it stays null.
     */
    private var invoiceAdjustmentsSettingsFragmentCro: InvoiceSettingsFragmentCro? = null
    private var paymentMethodsFragmentCro: PaymentMethodsFragmentCro? = null
    private var vatGroupsFragmentCro: VatGroupsFragmentCro? = null
    private var cashRegisterSettingsFragmentCro: CashRegisterSettingsFragmentCro? = null
    private var feesFragment: FeesFragment? = null
    private var otherSettingsFragmentCro: OtherSettingsFragmentCro? = null

    override fun addPaymentMethodFragment(arrayListOfScreens: ArrayList<TabScreen>){
        // Permission is checked only before the first creation; once cached, the fragment is
        // appended regardless of the current user's permissions.
        if (paymentMethodsFragmentCro == null && ecrModel.userService.currentUserHasPermission("READ_PAYMENT_METHOD"))
            paymentMethodsFragmentCro = PaymentMethodsFragmentCro()
        paymentMethodsFragmentCro?.let { arrayListOfScreens.add(TabScreen(it, getString(R.string.settings_tab_payment_methods), "payment_methods")) }
    }

    override fun addVatGroupFragment(arrayListOfScreens: ArrayList<TabScreen>){
        if (vatGroupsFragmentCro == null && ecrModel.userService.currentUserHasPermission("READ_VATS"))
            vatGroupsFragmentCro = VatGroupsFragmentCro()
        vatGroupsFragmentCro?.let { arrayListOfScreens.add(TabScreen(it, getString(R.string.settings_tab_vat_groups), "vat_groups")) }
    }

    override fun addCashRegisterFragment(arrayListOfScreens: ArrayList<TabScreen>){
        // This tab is gated by comparing the role string to "admin" rather than by a permission,
        // and a null current user fails the check.
        if (cashRegisterSettingsFragmentCro == null && ecrModel.userService.currentUser?.role == "admin"){
            cashRegisterSettingsFragmentCro = CashRegisterSettingsFragmentCro()
        }
        cashRegisterSettingsFragmentCro?.let { arrayListOfScreens.add(TabScreen(it, getString(R.string.settings_tab_cash_register), "cash_registers")) }
    }

    override fun addFeesFragment(arrayListOfScreens: ArrayList<TabScreen>) {

        // Only a non-null TabScreen from getFeesTabScreen is appended, so the tab is simply absent
        // when the lookup finds nothing.
        if(feesFragment == null ) {
            getFeesTabScreen()?.let {
                arrayListOfScreens.add(it)
            }
        } else {
            (context)?.let {
                TabScreen(feesFragment!!,
                    it.getString(R.string.warehouse_tab_returnable_packaging),
                    "returnable_packaging")
            }
        }
    }

    /**
     * Returns null when no default returnable-packaging group exists, when it is marked deleted,
     * or when the fragment has no context; otherwise it wraps a new FeesFragment built for that
     * group.
     */
    private fun getFeesTabScreen(): TabScreen? {
        val pFee = CatalogItemAdapter().findReturnablePackagingDefaultGroup()
        return if(pFee != null && pFee.deleted == false) {
            (context)?.let {
                it.getString(R.string.warehouse_tab_returnable_packaging)?.let { title ->
                    TabScreen(
                        FeesFragment(pFee),
                        title,
                        "returnable_packaging"
                    )
                }
            }
        } else
            null
    }

    override fun addOthersFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        // The others tab uses the RETURNABLE_PACKAGING enum permission rather than a string
        // permission name.
        if (otherSettingsFragmentCro == null && ecrModel.userService.currentUserHasPermission(AppPermission.RETURNABLE_PACKAGING))
            otherSettingsFragmentCro = OtherSettingsFragmentCro()
        otherSettingsFragmentCro?.let { arrayListOfScreens.add(TabScreen(it, getString(R.string.settings_tab_others), "other_settings")) }
    }

    override fun addInvoiceAdjustments(arrayListOfScreens: ArrayList<TabScreen>) {
        // No access check here, so this tab is appended on every call.
        if (invoiceAdjustmentsSettingsFragmentCro == null){
            invoiceAdjustmentsSettingsFragmentCro = InvoiceSettingsFragmentCro()
        }
        invoiceAdjustmentsSettingsFragmentCro?.let{arrayListOfScreens.add(TabScreen(it, getString(R.string.payment_type_name_Bank_transfer), "invoice_adjustments"))}
    }
}
