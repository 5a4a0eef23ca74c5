/*
 * Settings screen that lists currencies in a data table and lets users add, edit or deactivate
 * them, depending on the current user's permissions. When the view is created, the drawer is
 * locked and setDataTable wires the table. With WRITE_CURRENCIES, it also sets up the add button,
 * the row edit action and the delete action. Add and edit open CurrencyDialogFragment with this
 * fragment, a CurrencyDialogDelegate, as its target. Both onCurrencyDialogComplete and
 * deactivation completion show a snack, invalidate the table and recompute the add button's
 * visibility.
 */
package com.torratix.ecr.screenSettings.currencies

import android.os.Bundle
import android.util.Log
import android.view.View
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.views.ConfirmDeleteDialog
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.currency.CurrencyConfigObject
import kotlinx.android.synthetic.main.fragment_settings_currencies.view.*

class CurrenciesFragment: BaseViewStubFragment(), CurrencyDialogDelegate{

    companion object {
        const val TAG = "CurrenciesFragment"
    }

    // Cached result of the last visibility check; it stays null until
    // setupAddCurrencyButtonVisibility first runs.
    private var inactiveCurrencyCodes: List<String>? = null;

    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_settings_currencies;
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hostActivity().mainDrawer.configure(MainDrawer.Behavior.LOCKED)
        setDataTable();
    }

    private fun setDataTable() {
        // READ_CURRENCIES only controls the table setup; without it, the table gets no formatters,
        // model or view model.
        if (ecrModel.userService.currentUserHasPermission("READ_CURRENCIES")) {
            view!!.dataTableCurrencies.dateFormatter = dateFormatter
            view!!.dataTableCurrencies.priceFormatter = priceFormatter
            view!!.dataTableCurrencies.ecrModel = ecrModel
            // Formatters and model are assigned before the view model is attached.
            view!!.dataTableCurrencies.setViewModel(CurrenciesViewModel(ecrModel), this)
        }

        if (ecrModel.userService.currentUserHasPermission("WRITE_CURRENCIES")) {
            // The button is made visible first, so the show() or hide() in
            // setupAddCurrencyButtonVisibility decides its final state.
            view!!.addNewCurrency.visibility = View.VISIBLE;
            setupAddCurrencyButtonVisibility();
            setupAddCurrencyButton();
            setupEditAction();
            setupDeactivateAction();
        } else {
            view!!.addNewCurrency.visibility = View.GONE;
        }
    }

    // Adding is only offered while some foreign currency is still inactive
    private fun setupAddCurrencyButtonVisibility() {
        inactiveCurrencyCodes = ecrModel.configService.config.currency.getInactiveForeignCurrencyCodes();
        // isNullOrEmpty treats a null result the same as an empty list, so either hides the
        // button.
        if (!inactiveCurrencyCodes.isNullOrEmpty())
            view!!.addNewCurrency.show()
        else
            view!!.addNewCurrency.hide()

    }


    private fun setupAddCurrencyButton() {
        view!!.addNewCurrency.setOnClickListener {
            val dialog = CurrencyDialogFragment()
            dialog.show(parentFragmentManager, "CurrenciesFragmentCurrencyDialogFragment")
            dialog.setTargetFragment(this@CurrenciesFragment, 0)
        }
    }


    private fun setupEditAction() {
        // Row tap opens the same dialog used for adding, but pre-filled with the tapped currency;
        // results return through onCurrencyDialogComplete.
        view!!.dataTableCurrencies.primaryAction = { _: View,
                                                      currency: CurrencyConfigObject ->
            val dialog = CurrencyDialogFragment(currency)
            dialog.show(parentFragmentManager, "CurrenciesFragmentCurrencyDialogFragment")
            dialog.setTargetFragment(this@CurrenciesFragment, 0)
        }
    }


    private fun setupDeactivateAction() {
        // If the fragment has no context, no dialog is built, and the safe calls below make the
        // whole action a no-op. A null code is looked up as an empty string, so the label argument
        // may be null.
        view!!.dataTableCurrencies.deleteAction = { _: View,
                                                     currency: CurrencyConfigObject ->
            val deleteAction =
                context?.let { ConfirmDeleteDialog(it) }
            val foundCurrency =
                ecrModel.currenciesManager.getFromCode(currency.code ?: "")
            deleteAction?.setMessage(getString(R.string.settings_currency_delete_dialog, foundCurrency?.getLabel(context?.resources)))
            deleteAction?.onConfirm = {
                deactivateCurrency(currency)
            }
            deleteAction?.show()
        }
    }

    private fun deactivateCurrency(currency: CurrencyConfigObject) {
        // A currency without a code is only logged; no request is made and nothing on screen
        // changes.
        if (currency.code != null) {
            // Both branches of this callback end by refreshing the table and the add button,
            // because deactivation can make a foreign currency inactive again.
            ecrModel.configService.config.currency.deactivateCurrency(currency.code.toString()) { _: String?, error: ECRError? ->
                val foundCurrency =
                    ecrModel.currenciesManager.getFromCode(currency.code ?: "")
                if (error == null) {
                    context?.let {
                        Snack.build(it)
                            .setText(
                                getString(
                                        R.string.settings_currency_deactivated,
                                            foundCurrency?.getLabel(context?.resources)
                            )
                            )
                            .setBackgroundColor(Snack.COLOR_SUCCESS).show()
                    }
                } else {
                    context?.let {
                        Snack.build(it)
                            .setText(error.message.toString())
                            .setBackgroundColor(Snack.COLOR_ERROR).show()
                    }
                }
                view!!.dataTableCurrencies?.invalidate()
                setupAddCurrencyButtonVisibility()
            }
        } else {
            Log.e(TAG, "Currency \'$currency\' didn't have code")
        }
    }


    // The completion handler for add and edit dialogs, called with an error or a success message.
    override fun onCurrencyDialogComplete(currency: CurrencyConfigObject?, error: Error?, message: String, baseDialog: BaseDialogFragment?) {
            if (error==null) {
                context?.let {
                    Snack.build(it)
                        .setText(message)
                        .setBackgroundColor(Snack.COLOR_SUCCESS).show()
                }
            } else {
                context?.let {
                    // Error snacks attach to the dialog's own window, above its footer, so they
                    // appear over the still-open dialog; success snacks use the plain builder.
                    Snack.build(it, baseDialog?.dialog?.window)
                        .setText(error.message.toString())
                        .setAboveDialogFooterElements()
                        .setBackgroundColor(Snack.COLOR_ERROR).show()
                }
            }
            // Refreshes the table and the add button on success and error alike.
            view!!.dataTableCurrencies?.invalidate()
            setupAddCurrencyButtonVisibility()
    }
}
