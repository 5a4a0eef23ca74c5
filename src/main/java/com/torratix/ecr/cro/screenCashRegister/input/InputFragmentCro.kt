/*
 * Adds the Croatian cash-register input screen on top of the shared input fragment: it builds the
 * input view model with a filtered VAT list, fills a packaging-fee dropdown, and turns the edited
 * item into order lines. The view model and the fee dropdown are set up inside the active-VAT
 * callback, so both exist only after that callback runs. A fee picked in the dropdown is kept in
 * selectedFee. It survives state saves through the instance Bundle and decides how
 * addItemToCurrentOrder builds its lines. With no fee, one line is sent to the order listener;
 * with a fee, a fee-adjusted line and a separate fee line are sent.
 */
package com.torratix.ecr.cro.screenCashRegister.input

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.screenCashRegister.adapter.FeesAdapter
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenCashRegister.helper.CurrencyRateBuilder
import com.torratix.ecr.screenCashRegister.helper.LineValidator
import com.torratix.ecr.screenCashRegister.input.InputFragment
import com.torratix.ecr.screenCashRegister.input.InputPresenter
import com.torratix.ecr.screenCashRegister.model.Line
import com.torratix.ecr.screenCashRegister.viewModel.InputViewModel
import com.torratix.ecr.views.Spinner
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.math.BigDecimal

class InputFragmentCro: InputFragment() {

    /**
     * Set when a dropdown entry is clicked and restored from saved state; addItemToCurrentOrder
     * reads it and clears it on the fee path once description and rate are present. Choosing the
     * dash entry sets it back to null.
     */
    var selectedFee: ProductCatalogItemEntity? = null

    override fun createPresenter(): InputPresenter = InputCroPresenterImpl(this)

    override fun createInputViewModel() {
        // The VAT field is shown for this screen, and the price field gets its own hint before the
        // view model is built.
        requireView().findViewById<TextInputLayout>(R.id.vatLayout)?.visibility = View.VISIBLE

        requireView().findViewById<TextInputLayout>(R.id.priceLayout).hint = getString(R.string.input_price_label)

        // The whole setup runs in the active-VAT callback, so the input property stays unset until
        // that callback fires.
        ecrModel.configService.config.vats.getActiveVats {  vats ->

            val patchedVats = vats.toMutableList() // Initializing the list of VATs.

            // Filtering the list of VATs to remove labels containing "PNP".
            patchedVats.removeIf { vat ->
                vat.label?.contains(CONSUMPTION_LABEL) == true
            }

            // Finding and adding the selected VAT to the list
            patchedVats
                .filter { o -> o.id == (
                        view?.findViewById<Spinner>(R.id.consumptionTaxSpinner)?.getSelectedItem<VAT>())?.id
                }
                .firstOrNull()?.let { selectedOption ->
                    if (selectedOption.id != null) {
                        // The spinner's selected VAT is looked up by id in the already filtered
                        // list; when it is found with a non-null id, it is appended again.
                        patchedVats.add(selectedOption)
                    }
                }

            // accessView supplies the Context that both the view model and the fees adapter use.
            accessView { context ->

                input = InputViewModel(
                    delegate = this,
                    context = context,
                    ecrModel = ecrModel,
                    sharedPreferences = hostActivity().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE),
                    vats = patchedVats.toTypedArray(),
                    resources = resources,
                    nameLayout = requireView().findViewById(R.id.nameLayout),
                    nameEditText = requireView().findViewById(R.id.nameEditText),
                    priceLayout = requireView().findViewById(R.id.priceLayout),
                    priceEditText = requireView().findViewById(R.id.priceEditText),
                    quantityLayout = requireView().findViewById(R.id.quantityLayout),
                    quantityEditText = requireView().findViewById(R.id.quantityEditText),
                    amountDiscountEditText = requireView().findViewById(R.id.amountDiscountEditText),
                    amountDiscountLayout = requireView().findViewById(R.id.amountDiscountLayout),
                    percentDiscountEditText = requireView().findViewById(R.id.percentDiscountEditText),
                    percentDiscountLayout = requireView().findViewById(R.id.percentDiscountLayout),
                    quantityMinusButton = requireView().findViewById(R.id.quantityMinusButton),
                    quantityPlusButton = requireView().findViewById(R.id.quantityPlusButton),
                    vatDropDown = requireView().findViewById(R.id.vatDropDown),
                    taxExemptReasonEditText = requireView().findViewById(R.id.exemptReasonEditText),
                    numpad = requireView().findViewById(R.id.numpad),
                    consumptionTaxSpinner = requireView().findViewById(R.id.consumptionTaxSpinner),
                    actionDropDown = requireView().findViewById(R.id.actionDropDown)
                )


                // Populate spinner with fees
                ecrModel.returnablePackagingProvider.getAll { fees ->
                    if (!fees.isNullOrEmpty()) {
                        // The fees field is enabled only when the provider returns at least one
                        // fee; a null or empty result disables it.
                        requireView().findViewById<TextInputLayout>(R.id.feesLayout)?.isEnabled = true

                        val initializer = mutableListOf<FeesAdapter.AdapterFeeWraper>()

                        // The first entry is a dash with no fee, so picking it sets selectedFee to
                        // null.
                        initializer
                            .add(FeesAdapter.AdapterFeeWraper(getString(R.string.dash),null))

                        fees.forEach { fee ->
                            val currency = ecrModel.configService.config.currency.baseCurrencyCode?.let {
                                    ecrModel.currenciesManager.getFromCode(it)
                                }

                            // Formats the fee price with two decimals and the base-currency
                            // symbol; the symbol is empty if there is no base code or no match.
                            // The max length comes from the integer resource, or 15 if the
                            // activity is gone.
                            val priceLabel =

                                CurrencyRateBuilder(
                                    amount = fee.price ?: BigDecimal.ZERO,
                                    decimals = 2,
                                    currencyUnit = currency?.symbol ?: "",
                                    maxLength = activity?.applicationContext?.resources?.getInteger(
                                        com.torratix.ecr.R.integer.cash_register_cash_input_max_length
                                    ) ?: 15
                                )

                            // The entry text is the fee name, a space, then the formatted price.
                            val item = fee.name + " " + priceLabel.output()

                            initializer.add(FeesAdapter.AdapterFeeWraper(item, fee))
                        }

                        // The list is copied into an ArrayList before it is handed to FeesAdapter.
                        val arrayListInitializer = ArrayList<FeesAdapter.AdapterFeeWraper>(initializer)
                        val feesAdapter = FeesAdapter(
                            context,
                            com.torratix.ecr.R.layout.holder_spinner_item,
                            arrayListInitializer
                        )

                        val feesDropDown = requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.feesDropDown)
                        feesDropDown?.let {
                            it.setAdapter(feesAdapter)
                            it.setOnItemClickListener(
                                AdapterView.OnItemClickListener { _, _, positionOfFee, _ ->
                                    val selectedFee = feesAdapter.getItem(positionOfFee)?.fee
                                    // Stores the wrapped fee of the clicked position; the dash
                                    // entry stores null.
                                    this.selectedFee = selectedFee
                                    // On this EditText, setSelection(0) moves the text cursor to
                                    // the start of the shown entry.
                                    requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.feesDropDown)
                                        ?.setSelection(0)
                                }
                            )
                        }
                    }
                    else{
                        requireView().findViewById<TextInputLayout>(R.id.feesLayout)?.isEnabled = false
                    }
                }
            }
        }
    }

    /**
     * Store currently edited item to current order, together with the selected fee if there is one.
     */
    override fun addItemToCurrentOrder() {
        // Nothing happens when the view model has no line yet.
        val input = this.input?.line ?: return
        // A local copy so the null checks below can smart-cast.
        val selectedFee = selectedFee

        if (selectedFee == null) {

            if(input.vats?.isNotEmpty() == true){
                // When the first VAT has id CROVAT0, an exemption reason is required; a missing
                // field or missing text counts as empty, and the method stops after showing the
                // error.
                if(input.vats!![0].id == "CROVAT0"){
                        val emptyText = requireView().findViewById<TextInputEditText>(R.id.exemptReasonEditText)?.text?.isEmpty() ?: true

                        if(emptyText){
                            requireView().findViewById<TextInputLayout>(R.id.taxExemptReasonLayout)?.error = context?.getString(R.string.error_field_empty)
                            return
                        }
                    }
            }

            // Clears any earlier exemption error once the check has passed.
            requireView().findViewById<TextInputLayout>(R.id.taxExemptReasonLayout)?.error = null

            // The form is reset only when the listener reports success; the consumption spinner
            // then goes back to the dash VAT.
            hostActivity().orderFragmentListener?.onAddLine(input) { success ->
                if (success == true) {
                    this.input?.saveGenericGoodsName(input.description)
                    this.input?.resetForm()

                    requireView().findViewById<Spinner>(R.id.consumptionTaxSpinner)?.selectItem(VAT("-"))
                }
            }
        } else {
            // The item's rate is lowered by the fee price; for example, rate 10.50 with a fee
            // price of 0.50 gives 10.00, with the fee name, price and id carried on the line. A
            // null fee price subtracts zero, and input.rate must be non-null here.
            val fee = selectedFee?.let {

                Line(
                    description = input.description,
                    quantity = input.quantity,
                    rate = input.rate!!.subtract(selectedFee.price ?: BigDecimal.ZERO),
                    vats = input.vats,
                    product = input.product,
                    amountDiscount = input.amountDiscount,
                    percentageDiscount = input.percentageDiscount,
                    feeName = selectedFee.name,
                    fee = selectedFee.price,
                    feeId = selectedFee._id
                )
            }

            // The adjusted line goes to the listener, and the form resets on success, as in the
            // no-fee branch.
            fee?.let {
                hostActivity().orderFragmentListener?.onAddLine(fee) { success ->
                    if (success == true) {
                        this.input?.saveGenericGoodsName(input.description)
                        this.input?.resetForm()
                    }
                }
            }

            // A second line is built only when both description and rate are present: quantity
            // one, the unadjusted rate, and the fee as its product.
            val description = input.description
            val rate = input.rate
            if (description != null && rate != null) {
                val originalLine = Line(
                    description = description,
                    quantity = BigDecimal.ONE,
                    rate = rate,
                    vats = input.vats,
                    product = selectedFee
                )

                // A zero-priced fee line is only added after the user confirms the warning
                context?.let { ctx ->
                    val validator = LineValidator(ctx, originalLine)
                    // validateCatalogItemPrice throws ZeroPriceError for a zero price. That case
                    // goes through warnZeroProductPrice, whose callback adds the line; otherwise
                    // the line is added at once.
                    try {
                        validator.validateCatalogItemPrice()
                        hostActivity().orderFragmentListener?.onAddLine(originalLine)
                    } catch (e: LineValidator.ZeroPriceError) {
                        warnZeroProductPrice(originalLine) {
                            hostActivity().orderFragmentListener?.onAddLine(originalLine)
                        }
                    }
                }
                // The fee is cleared and the dropdown text reset to the dash only inside this
                // check, so a missing description or rate leaves the fee selected.
                this.selectedFee = null
                // Reset PP
                requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.feesDropDown)
                    .setText(getText(R.string.dash))
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The fee is stored as Serializable before the base class saves its own state.
        outState.putSerializable(SELECTED_FEE, selectedFee)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // The safe cast leaves selectedFee unchanged when the bundle is null, has no entry or
        // holds another type.
        val serializable = savedInstanceState?.getSerializable(SELECTED_FEE)
        val deductiblePackagingFeeAdapterDropDown = serializable as? ProductCatalogItemEntity?
        deductiblePackagingFeeAdapterDropDown?.let { selectedFee = it }
    }

    companion object {
        const val TAG: String = "InputFragment"

        private const val SELECTED_FEE = "SELECTED_FEE"
        /**
         * Name of the private SharedPreferences file handed to InputViewModel.
         */
        private const val SHARED_PREFERENCES = "ECR.InputFragment"
        /**
         * VATs whose label contains this text are left out of the VAT list.
         */
        private const val CONSUMPTION_LABEL= "PNP"
    }
}
