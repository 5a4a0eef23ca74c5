/*
 * The Croatian version of the product edit dialog, built on the shared ProductDialogFragment by
 * overriding its hooks. It sorts VATs into two groups: main VATs for vatSpinner, and
 * consumption-tax rates (labels containing CONSUMPTION_LABEL) for consumptionTaxSpinner. It also
 * handles tax exemption, service products and price fields where the net price is hidden and the
 * price with fees is edited. On save, the chosen main VAT id and then the optional consumption VAT
 * id become vatIds, the checkbox state becomes a CroatiaProductCatalogItemEntity, and both go to
 * productProvider; after an update it records a price change and loads stock. Most methods share
 * state only through the dialog's views and commonPriceTextWatchers, whose price calls do nothing
 * until getCommonTextWatchers has created it.
 */
package com.torratix.ecr.cro.screenWarehouse.products.productDialog

import android.os.Build
import android.util.Log
import android.view.View
import android.widget.CheckBox
import androidx.lifecycle.lifecycleScope
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.screenSettings.screenSettingsGeneral.FeesDialogFragment
import com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels.Currency
import com.torratix.ecr.cro.screenWarehouse.productgroups.ProductGroupDialogFragmentCro
import com.torratix.ecr.cro.utils.CommonPriceTextWatchersCro
import com.torratix.ecr.screenCashRegister.helper.PercentBuilder
import com.torratix.ecr.screenCashRegister.helper.RateBuilder
import com.torratix.ecr.screenWarehouse.products.productDialog.ProductDialogFragment
import com.torratix.ecr.screenWarehouse.products.productDialog.ProductDialogPresenter
import com.torratix.ecr.views.NumericTextInputEditText
import com.torratix.ecr.views.ReturnablePackagingSpinner
import com.torratix.ecr.views.Spinner
import com.torratix.ecr.views.WarehousesSpinner
import com.torratix.ecr.views.WeightProductsSpinner
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.entities.MeasuringUnit
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.CroatiaProductCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A null product means the dialog starts empty: configureProductEdit skips its work and the tax
 * checkboxes keep their layout defaults.
 */
class ProductDialogFragmentCro(product : ProductCatalogItemEntity? = null, group : GroupCatalogItemEntity? = null)
    : ProductDialogFragment(product, group) {

    /**
     * Of these constants, TAX_DIVIDER, PERCENTAGE and CONSUMPTION_LABEL are the ones read in this
     * class; they rebuild and match consumption-tax VAT labels.
     */
    companion object {
        const val EXTRA_CONSUMPTION_TAX_VALUE = "extra_consumption_tax_value"
        const val CONSUMPTION_TAX_PERCENTAGE_INPUT_LENGTH = 6
        const val CONSUMPTION_TAX_PERCENTAGE_MAX_VALUE = "3"
        const val SPACE = " "
        const val TAX_DIVIDER = "100"
        const val PERCENTAGE = " %"
        const val CONSUMPTION_TAX_ID = "CONSUMPTIONTAX"
        const val CONSUMPTION_LABEL = "PNP"
    }

    /**
     * Cache for the returnable-packaging default group, filled on the first press of the
     * create-returnable-packaging action and reused on later presses.
     */
    private var feesDefaultGroup: GroupCatalogItemEntity? = null

    /**
     * The order matters. configureTaxExempt sets the enabled state of the consumption checkbox.
     * configureConsumptionTax then reads that checkbox to show the spinner and lock isTaxExempt.
     * configureProductEdit may tick the box and call configureConsumptionTax again with the stored
     * VAT, which replaces the listener and spinner list set by the first call.
     */
    override fun configureDialog() {
        super.configureDialog()
        configureTaxExempt()
        configureConsumptionTax()
        configureProductEdit()
        configureFinalPrice()
    }

    override fun createPresenter(): ProductDialogPresenter {
        return ProductDialogCroPresenterImpl(this)
    }

    /**
     * Created once per dialog, and only after the view exists because it looks up six views with
     * requireView(). Later calls keep the first instance and its watchers.
     */
    override fun getCommonTextWatchers() {
        if(commonPriceTextWatchers == null) {
            commonPriceTextWatchers = CommonPriceTextWatchersCro(    ecrModel,
                        requireView().findViewById(R.id.productPrice),
                        requireView().findViewById(R.id.productBuyingPrice),
                        requireView().findViewById(R.id.priceWithFees),
                        requireView().findViewById(R.id.productMargin),
                        requireView().findViewById(R.id.productMarkup),
                        requireView().findViewById(R.id.returnablePackagingSpinner))
            commonPriceTextWatchers?.initiateTextWatchers()
        }
    }

    /**
     * For an existing product, this rebuilds the label its stored consumption rate would have. It
     * then ticks the consumption checkbox if any of the product's VATs carries that label, and
     * passes that VAT on so the spinner preselects it.
     */
    private fun configureProductEdit() {
        if(product != null) {
            val symbols = DecimalFormatSymbols()
            symbols.groupingSeparator = '.'
            symbols.decimalSeparator = ','
            // The minus sign is set only on API levels above Q; lower levels keep the default
            // symbol for the locale.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) symbols.minusSign = '-'

            // The label of the stored consumption tax may use either a comma or a dot as decimal separator
            var consumptionTaxLabel = ""
            var consumptionTaxLabelDot = ""
            val consumptionTaxRate = product?.croatiaProduct?.consumptionTaxRate
            if (consumptionTaxRate != null) {
                // Worked example: a rate of 0.03 times 100 gives 3.00, and "##.00" with a comma
                // separator gives "PNP 3,00 %". A rate below 0.01, such as 0.005, gives ",50",
                // because the pattern has no required integer digit.
                val consumptionTaxText =
                    "$CONSUMPTION_LABEL ${DecimalFormat("##.00", symbols).format(consumptionTaxRate.times(
                            BigDecimal(TAX_DIVIDER)
                        )
                    )
                    }$PERCENTAGE"
                // Both variants come from the same text: "PNP 3,00 %" for the comma form and "PNP
                // 3.00 %" for the dot form. The label matches whichever separator the stored VAT
                // uses.
                consumptionTaxLabel = consumptionTaxText.replace(".", ",")
                consumptionTaxLabelDot = consumptionTaxText.replace(",", ".")
            }

            var vatConsumption : VAT? = null
            // Every vatId is checked, not just the first. If several match, the last match wins as
            // vatConsumption.
            product?.vatIds?.forEach {
                val vat = ecrModel.configService.config.vats.getVat(it)
                if(vat?.label == consumptionTaxLabelDot || vat?.label == consumptionTaxLabel) {
                    requireView().findViewById<CheckBox>(R.id.consumptionTaxCheckbox)?.isChecked = true
                    vatConsumption = ecrModel.configService.config.vats.getVat(it)
                }
            }
            // Called with null when nothing matched, so the spinner falls back to the first active
            // consumption rate.
            configureConsumptionTax(vatConsumption)
        }
    }

    override fun didPressCreateGroup() {
        fragmentManager?.let { fm ->
            val dialogFragment = ProductGroupDialogFragmentCro()
            dialogFragment.setTargetFragment(this, 0)
            dialogFragment.show(fm, "ProductDialogFragment EditProductGroupDialog")
        }
    }

    /**
     * Sets the initial visibility from the checkbox state. Consumption tax and tax exemption are
     * kept exclusive here, since isTaxExempt is disabled while the consumption box is checked. It
     * then fills the spinner with only the active VATs whose label contains CONSUMPTION_LABEL.
     */
    private fun configureConsumptionTax(consumptionVat: VAT? = null) {
        if(requireView().findViewById<CheckBox>(R.id.consumptionTaxCheckbox).isChecked) {
            requireView().findViewById<Spinner>(R.id.consumptionTaxSpinner).visibility = View.VISIBLE
            requireView().findViewById<CheckBox>(R.id.isTaxExempt)?.isEnabled = false
        } else {
            requireView().findViewById<Spinner>(R.id.consumptionTaxSpinner).visibility = View.GONE
            requireView().findViewById<CheckBox>(R.id.isTaxExempt)?.isEnabled = true
        }

        val allActiveVats = ecrModel.configService.config.vats.getActiveVats()
        // A VAT with a null label is treated as not a consumption rate.
        val activeVats = allActiveVats.filter { it.label?.contains(CONSUMPTION_LABEL)  ?: false }

        // The listener captures activeVats as computed at this call. A later
        // configureConsumptionTax call replaces both the listener and the captured list.
        requireView().findViewById<CheckBox>(R.id.consumptionTaxCheckbox).setOnCheckedChangeListener { _, _ ->
            if(requireView().findViewById<CheckBox>(R.id.consumptionTaxCheckbox).isChecked) {
                val vatIds = product?.vatIds?.filter { ecrModel.configService.config.vats.getVat(it)?.label?.contains(CONSUMPTION_LABEL) == true }
                // When no consumption rate is active but the edited product already has one in
                // vatIds, the box stays checked and a warning appears. The code then goes on to
                // show the spinner.
                if (activeVats.isEmpty() && vatIds != null && vatIds.isNotEmpty()) {
                    requireView().findViewById<CheckBox>(R.id.consumptionTaxCheckbox).isChecked = true
                    context?.let { it1 ->
                        Snack.build(it1, dialog?.window)
                            .setBackgroundColor(Snack.COLOR_WARNING)
                            .setText(it1.getString(R.string.tax_consumption_product_is_not_active))
                            .setAboveDialogFooterElements()
                            .setTextCentered()
                            .show()
                    }
                } else if(activeVats.isEmpty()) {
                    requireView().findViewById<CheckBox>(R.id.consumptionTaxCheckbox).isChecked = false
                    context?.let { it1 ->
                        Snack.build(it1, dialog?.window)
                            .setBackgroundColor(Snack.COLOR_WARNING)
                            .setText(it1.getString(R.string.tax_consumption_list_is_empty))
                            .setAboveDialogFooterElements()
                            .setTextCentered()
                            .show()
                    }
                    return@setOnCheckedChangeListener
                }
                // This runs on every check unless the box was forced back to unchecked above.
                requireView().findViewById<Spinner>(R.id.consumptionTaxSpinner).visibility = View.VISIBLE
                requireView().findViewById<CheckBox>(R.id.isTaxExempt)?.isEnabled = false
            } else {
                requireView().findViewById<Spinner>(R.id.consumptionTaxSpinner).visibility = View.GONE
                requireView().findViewById<CheckBox>(R.id.isTaxExempt)?.isEnabled = true
            }
        }

        requireView().findViewById<Spinner>(R.id.consumptionTaxSpinner)?.setList(ArrayList(activeVats))
        // If the stored consumption VAT is no longer among the active rates, find returns null and
        // that null is passed to selectItem.
        if(consumptionVat != null) {
            requireView().findViewById<Spinner>(R.id.consumptionTaxSpinner)?.selectItem(activeVats.find { it.id == consumptionVat.id })
        } else if(activeVats.isNotEmpty()) {
            requireView().findViewById<Spinner>(R.id.consumptionTaxSpinner)?.selectItem(activeVats.first())
        }
        setTaxConsumptionInfo()
    }

    /**
     * Only attaches the click handler for the info icon; the snack shows the tax_consumption_info
     * text above the dialog footer.
     */
    private fun setTaxConsumptionInfo() {
        requireView().findViewById<View>(R.id.infoConsumptionTax)?.setOnClickListener {
            context?.let { it1 ->
                Snack.build(it1, dialog?.window)
                    .setBackgroundColor(Snack.COLOR_INFO)
                    .setText(getString(R.string.tax_consumption_info))
                    .setAboveDialogFooterElements()
                    .setTextCentered()
                    .show()
            }
        }
    }

    /**
     * The saved state is applied by calling the apply methods directly, before the listeners are
     * attached. That way, ticking the boxes here does not also run the listeners. The service
     * state goes first, then exemption.
     */
    private fun configureTaxExempt() {
        if(product?.isService == true) {
            requireView().findViewById<CheckBox>(R.id.isServiceCheckbox)?.isChecked = true
            applyProductIsService()
        }

        if(product?.croatiaProduct?.exemptFromTax == true) {
            requireView().findViewById<CheckBox>(R.id.isTaxExempt)?.isChecked = true
            applyExemptFromTax()
        } else {
            // A product that is not exempt, including a new one, goes through removeTaxExempt.
            // This disables the reason field and replaces the VAT spinner list.
            removeTaxExempt()
        }

        requireView().findViewById<CheckBox>(R.id.isTaxExempt)?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                applyExemptFromTax()
            } else {
                removeTaxExempt()
            }
        }

        // Unticking isServiceCheckbox re-enables the fields but does not restore the zeroed buying
        // price, margin or markup values.
        requireView().findViewById<CheckBox>(R.id.isServiceCheckbox).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                applyProductIsService()
            } else {
                applyProductIsNotService()
            }
        }

        setTaxExemptReason()
        setTaxExemptInfo()
    }

    private fun setTaxExemptReason() {
        // A null product or a null croatiaProduct passes null to setText.
        requireView().findViewById<TextInputEditText>(R.id.taxExemptReason).setText(product?.croatiaProduct?.exemptFromTaxReason)
    }

    /**
     * Returns false only when isTaxExempt is ticked and the reason is null or empty. In that case
     * it sets an error on the layout. A reason made of spaces counts as valid. When the box is
     * unticked, any error already shown is left as it is.
     */
    override fun isTaxExemptReasonValid() : Boolean {
        var isValid = true
        if(requireView().findViewById<CheckBox>(R.id.isTaxExempt).isChecked) {
            isValid = requireView().findViewById<TextInputEditText>(R.id.taxExemptReason)?.text.isNullOrEmpty().not()
            if (!isValid) {
                requireView().findViewById<TextInputLayout>(R.id.taxExemptReasonLayout)?.error =
                    getString(com.torratix.ecr.R.string.error_field_empty)
            } else {
                requireView().findViewById<TextInputLayout>(R.id.taxExemptReasonLayout)?.error = null
            }
        }
        return isValid
    }

    private fun setTaxExemptInfo() {
        requireView().findViewById<View>(R.id.infoTaxExempt)?.setOnClickListener {
            context?.let { it1 ->
                Snack.build(it1, dialog?.window)
                    .setBackgroundColor(Snack.COLOR_INFO)
                    .setText(getString(R.string.tax_exempt_info))
                    .setAboveDialogFooterElements()
                    .setTextCentered()
                    .show()
            }
        }
    }

    /**
     * Builds the main VAT list. The product's first VAT comes first, then every other active VAT,
     * leaving out consumption rates. CROVAT0 is dropped unless the product's first VAT is CROVAT0.
     * Example: with vatIds [CROVAT0, consumption id], the list starts with CROVAT0 and keeps it. A
     * product on any other VAT never sees CROVAT0 here.
     */
    override fun createVatAdapter() {
        accessView {
            val uniqueVatsList = arrayListOf<VAT>()

            // Only the first VAT id is taken as the product's main VAT; an empty vatIds list gives
            // none.
            val productVat = product?.vatIds
                ?.firstOrNull()
                ?.let { ecrModel.configService.config.vats.getVat(it) }

            if (productVat != null) {
                uniqueVatsList.add(productVat)
            }

            // getActiveVats() may return null, in which case only productVat stays in the list.
            val activeVats = getActiveVats()
                ?.filterNot { vat ->
                    vat.id == productVat?.id || vat.label?.contains(CONSUMPTION_LABEL) == true
                }
            activeVats?.forEach { vat -> uniqueVatsList.add(vat) }

            val iterator = uniqueVatsList.iterator()
            while (iterator.hasNext()) {
                val vat = iterator.next()
                // Only productVat can still carry the consumption label at this point, because the
                // filter above already removed such labels from the active list. Removing it also
                // stops it from being preselected below.
                if(vat.label?.contains(CONSUMPTION_LABEL) == true) {
                    iterator.remove()
                }

                // The 0% VAT is only offered when the product already uses it
                val vatToRemove = vat.id == "CROVAT0"
                val productVatCriteria = product?.vatIds?.firstOrNull()?.let { ecrModel.configService.config.vats.getVat(it) }?.id == "CROVAT0"
                if (vatToRemove && !productVatCriteria) {
                    iterator.remove()
                }
            }

            requireView().findViewById<Spinner>(R.id.vatSpinner).setList(ArrayList(uniqueVatsList))
            // The product's VAT is selected only if it survived the filtering. Otherwise nothing
            // is selected on that branch.
            if (productVat != null) {
                val selectedVat = uniqueVatsList.find { it.id == productVat.id }
                if (selectedVat != null) {
                    requireView().findViewById<Spinner>(R.id.vatSpinner).selectItem(selectedVat)
                }
            } else {
                // A new product with an empty list lands in the catch block. The error is only
                // logged, and the spinner is left with no selection.
                try {
                    requireView().findViewById<Spinner>(R.id.vatSpinner).selectItem(uniqueVatsList[0])
                } catch (e: IndexOutOfBoundsException) {
                    Log.e("ProductDialogFragment", "Couldn't select active vat: $e")
                }
            }
        }
    }

    /**
     * Non-exempt state: the reason field is disabled, and the VAT spinner and consumption checkbox
     * are enabled. The spinner list is replaced with the active VATs, minus consumption rates and
     * CROVAT0. Nothing is replaced when there are no active VATs.
     */
    private fun removeTaxExempt() {
        requireView().findViewById<TextInputLayout>(R.id.taxExemptReasonLayout)?.isEnabled = false
        requireView().findViewById<Spinner>(R.id.vatSpinner)?.isEnabled = true
        requireView().findViewById<CheckBox>(R.id.consumptionTaxCheckbox)?.isEnabled = true
        if(getActiveVats()?.isNotEmpty() == true) {
            val vats = arrayListOf<VAT>()
            getActiveVats()?.let { vats.addAll(it) }
            val filteredList = vats.filter { vat -> vat.label?.contains(CONSUMPTION_LABEL) != true && vat.id != "CROVAT0" }
            requireView().findViewById<Spinner>(R.id.vatSpinner)?.setList(ArrayList(filteredList))
            requireView().findViewById<Spinner>(R.id.vatSpinner)?.selectItem(getActiveVats()?.get(0))
        }
        return
    }

    /**
     * Exempt state: the VAT spinner is locked on CROVAT0, taken from the full active list. The
     * consumption checkbox is disabled but keeps its ticked state. The reason field is enabled;
     * isTaxExemptReasonValid then requires it to be filled.
     */
    private fun applyExemptFromTax() {
        requireView().findViewById<Spinner>(R.id.vatSpinner)?.isEnabled = false
        requireView().findViewById<CheckBox>(R.id.consumptionTaxCheckbox)?.isEnabled = false

        val listActiveVATs = getActiveVats()
        // If CROVAT0 is not active, vatZero is null and that null is passed to selectItem.
        val vatZero = listActiveVATs?.find { it.id == "CROVAT0" }

        val list = arrayListOf<VAT>()
        listActiveVATs?.let { list.addAll(it) }
        requireView().findViewById<Spinner>(R.id.vatSpinner)?.setList(ArrayList(list))
        requireView().findViewById<Spinner>(R.id.vatSpinner)?.selectItem(vatZero)

        requireView().findViewById<TextInputLayout>(R.id.taxExemptReasonLayout)?.isEnabled = true
    }

    /**
     * Service products carry no purchase side. The buying price and margin builders are reset to
     * zero, and their output is written into the fields. Warehouse selection, variations and stock
     * tracking are cleared and disabled.
     */
    private fun applyProductIsService() {
        commonPriceTextWatchers?.buyingPriceInputBuilder = (
            RateBuilder(
                BigDecimal.ZERO,
                allowZeroAtTheEnd = true
            )
        )
        // The same zeroed margin builder feeds both the margin field and the markup field below,
        // so both show its output.
        commonPriceTextWatchers?.marginInputBuilder = (
            PercentBuilder(
                startingValue = BigDecimal.ZERO
            )
        )

        requireView().findViewById<TextInputLayout>(R.id.productBuyingPriceInputLayout)?.isEnabled = false
        requireView().findViewById<NumericTextInputEditText>(R.id.productBuyingPrice)?.setText(commonPriceTextWatchers?.buyingPriceInputBuilder?.output())

        requireView().findViewById<TextInputLayout>(R.id.productMarginInputLayout)?.isEnabled = false
        requireView().findViewById<NumericTextInputEditText>(R.id.productMargin)?.setText(commonPriceTextWatchers?.marginInputBuilder?.output())

        requireView().findViewById<TextInputLayout>(R.id.productMarkupInputLayout)?.isEnabled = false
        requireView().findViewById<NumericTextInputEditText>(R.id.productMarkup)?.setText(commonPriceTextWatchers?.marginInputBuilder?.output())

        requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner)?.isEnabled = false
        requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner)?.clearWarehouseSelection()

        requireView().findViewById<CheckBox>(R.id.areVariationsEnabled)?.isEnabled = false
        requireView().findViewById<CheckBox>(R.id.areVariationsEnabled)?.isChecked = false
        // Any variations or variation types already entered are discarded, not just hidden.
        productVariations?.clear()
        productVariationTypes?.clear()
        requireView().findViewById<MaterialButton>(R.id.variationsButton)?.isEnabled = false


        requireView().findViewById<CheckBox>(R.id.isStockTracked)?.isEnabled = false
        requireView().findViewById<CheckBox>(R.id.isStockTracked)?.isChecked = false
    }

    /**
     * Re-enables the controls that applyProductIsService disabled. It also enables isCompound and
     * weightSpinner, which that method does not touch. Field values and builders are left as the
     * service path set them.
     */
    private fun applyProductIsNotService() {
        requireView().findViewById<TextInputLayout>(R.id.productBuyingPriceInputLayout)?.isEnabled = true
        requireView().findViewById<TextInputLayout>(R.id.productMarginInputLayout)?.isEnabled = true
        requireView().findViewById<TextInputLayout>(R.id.productMarkupInputLayout)?.isEnabled = true
        requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner)?.isEnabled = true

        requireView().findViewById<CheckBox>(R.id.isCompound)?.isEnabled = true
        requireView().findViewById<CheckBox>(R.id.areVariationsEnabled)?.isEnabled = true
        requireView().findViewById<CheckBox>(R.id.isStockTracked)?.isEnabled = true
        requireView().findViewById<WeightProductsSpinner>(R.id.weightSpinner)?.isEnabled = true
    }

    override fun createNewProduct(
        name: String,
        price: BigDecimal,
        buyingPrice: BigDecimal?,
        priceWithFees: BigDecimal?,
        margin: BigDecimal?,
        vat: VAT,
        group: GroupCatalogItemEntity,
        measuringUnit: MeasuringUnit,
        productClassification: String?,
        warehouses: ArrayList<EntityId>?,
        barcode: String,
        productCode: String?,
        printerId: EntityId?,
        iconId: String?,
        isVolatilePrice: Boolean,
        minimumStock: BigDecimal?,
        weightProductDecimalCount: Int?,
        isCompound: Boolean,
        ingredients: HashMap<EntityId, BigDecimal>?,
        returnablePackaging: ArrayList<EntityId>?,
        productForSale: Boolean,
        variationsEnabled: Boolean,
        variationTypes: HashMap<String, ArrayList<String>>?,
        supplierCode: String?
    ) {
        // The order of vatIds matters. The main VAT comes first because createVatAdapter treats
        // the first id as the product's VAT. The consumption VAT, if any, is appended second.
        // Example: main A with consumption B ticked gives [A, B]; unticked gives [A].
        val newProductVatIds = arrayListOf<String>()
        vat.id?.let { newProductVatIds.add(it) }
        if(requireView().findViewById<CheckBox>(R.id.consumptionTaxCheckbox)?.isChecked == true) {
            // The consumption id is added only when the spinner's selected VAT is still among the
            // active VATs. If the selection is missing or inactive, only the main VAT is saved.
            val consumptionTaxVat = ecrModel.configService.config.vats.getActiveVats()
                .filter { vat -> vat.id == requireView().findViewById<Spinner>(R.id.consumptionTaxSpinner)?.getSelectedItem<VAT>()?.id }
            consumptionTaxVat.firstOrNull()?.id?.let { newProductVatIds.add(it) }
        }

        ecrModel.productProvider.add(
            name = name,
            price = price,
            buyingPrice = buyingPrice,
            priceWithFees = priceWithFees,
            margin = margin,
            vatIds = newProductVatIds,
            group = group,
            measuringUnit = measuringUnit,
            productClassification = productClassification,
            warehouses = warehouses,
            barcode = barcode,
            productCode = productCode,
            printerId = printerId,
            iconId = iconId,
            isVolatilePrice = isVolatilePrice,
            weightProductDecimalCount = weightProductDecimalCount,
            isCompound = isCompound,
            ingredients = ingredients,
            returnablePackaging = returnablePackaging,
            isProductForSale = productForSale,
            variationsEnabled = variationsEnabled,
            variationTypes = productVariationTypes,
            isVariation = false,
            parentId = null,
            variationValues = null,
            variationAvailable = null,
            isService = requireView().findViewById<CheckBox>(R.id.isServiceCheckbox).isChecked,
            croatiaProductCatalogItemEntity = getCroatiaLocalizedPartOfProduct(),
            supplierCode = supplierCode,
            completion = createNewProductCallback(group, minimumStock, warehouses)
        )
    }

    /**
     * Uses a click listener rather than a change listener, so it reacts only to user taps.
     * Compound is refused, with an error snack, while volatile price or variations are on.
     * Otherwise setCompoundProduct runs and stock tracking is unticked, because the two are
     * exclusive.
     */
    override fun configureIsCompound() {
        setCompoundProduct()
        requireView().findViewById<CheckBox>(R.id.isCompound)?.setOnClickListener {
            if (requireView().findViewById<CheckBox>(R.id.isVolatilePrice)?.isChecked == true) {
                requireView().findViewById<CheckBox>(R.id.isCompound)?.isChecked = false
                context?.let { it1 ->
                    Snack.build(it1, dialog?.window)
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setText(getString(com.torratix.ecr.R.string.compound_cant_be_used_with_volatile_msg))
                        .setAboveDialogFooterElements()
                        .setTextCentered()
                        .show()
                }
            } else if (requireView().findViewById<CheckBox>(R.id.areVariationsEnabled)?.isChecked == true) {
                requireView().findViewById<CheckBox>(R.id.isCompound)?.isChecked = false
                context?.let { it1 ->
                    Snack.build(it1, dialog?.window)
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setText(getString(com.torratix.ecr.R.string.compound_cant_be_used_with_product_variations_msg))
                        .setAboveDialogFooterElements()
                        .setTextCentered()
                        .show()
                }
            } else {
                setCompoundProduct()
                requireView().findViewById<CheckBox>(R.id.isStockTracked)?.isChecked = false
            }
        }
    }

    /**
     * Compound products cannot track stock. If stock tracking is ticked on a compound product, it
     * is unticked straight away, minimum stock is hidden, and a warning appears. In every other
     * case this method does nothing.
     */
    override fun isTrackStockChecked(isChecked: Boolean) {
        if (isChecked && requireView().findViewById<CheckBox>(R.id.isCompound).isChecked) {
            requireView().findViewById<TextInputLayout>(R.id.productMinimumStockLayout)?.visibility =
                View.GONE
            requireView().findViewById<CheckBox>(R.id.isStockTracked)?.isChecked = false
            context?.let { it1 ->
                Snack.build(it1, dialog?.window)
                    .setBackgroundColor(Snack.COLOR_WARNING)
                    .setText(getString(R.string.msg_compund_product_track))
                    .setAboveDialogFooterElements()
                    .setTextCentered()
                    .show()
            }
        }
    }

    override fun updateProduct(
        product: ProductCatalogItemEntity,
        name: String,
        sellingPrice: BigDecimal?,
        buyingPrice: BigDecimal?,
        priceWithFees: BigDecimal?,
        margin: BigDecimal?,
        vatId: String?,
        group: GroupCatalogItemEntity?,
        measuringUnitId: String?,
        productClassification: String?,
        warehouses: ArrayList<EntityId>?,
        barcode: String?,
        productCode: String?,
        printerId: EntityId?,
        iconId: String?,
        isVolatilePrice: Boolean,
        weightProductDecimalCount: Int?,
        isCompound: Boolean,
        ingredients: HashMap<EntityId, BigDecimal>?,
        returnablePackaging: ArrayList<EntityId>?,
        productForSale: Boolean,
        variationsEnabled: Boolean?,
        variationTypes: HashMap<String, ArrayList<String>>?,
        isVariation: Boolean?,
        parentId: EntityId?,
        variationValues: HashMap<String, String>?,
        variationAvailable: Boolean?,
        lastChangePrice: Date?,
        isService: Boolean?,
        minimumStock: BigDecimal?,
        supplierCode: String?
    ) {
        // vatIds are rebuilt from the current view state in the same order as createNewProduct:
        // the passed main VAT id, then the active consumption VAT if its box is ticked.
        val updatedProductVatIds = arrayListOf<String>()
        vatId?.let { updatedProductVatIds.add(it) }
        if(requireView().findViewById<CheckBox>(R.id.consumptionTaxCheckbox)?.isChecked == true) {
            val consumptionTaxVat = ecrModel.configService.config.vats.getActiveVats()
                .filter { vat -> vat.id == requireView().findViewById<Spinner>(R.id.consumptionTaxSpinner)?.getSelectedItem<VAT>()?.id }
            consumptionTaxVat.firstOrNull()?.id?.let { updatedProductVatIds.add(it) }
        }

        // The isService argument is not used here; the value comes from the checkbox.
        // croatiaProductCatalogItemEntity is rebuilt from the checkboxes, so unticking everything
        // can send null.
        ecrModel.productProvider.update(
            entity = product,
            name = name,
            price = sellingPrice,
            buyingPrice = buyingPrice,
            priceWithFees = priceWithFees,
            margin = margin,
            vatIds = updatedProductVatIds,
            group = group,
            measuringUnitId = measuringUnitId,
            productClassification = productClassification,
            warehouses = warehouses,
            barcode = barcode,
            productCode = productCode,
            printerId = printerId,
            iconId = iconId,
            isVolatilePrice = isVolatilePrice,
            weightProductDecimalCount = weightProductDecimalCount,
            isCompound = isCompound,
            ingredients = ingredients,
            returnablePackaging = returnablePackaging,
            productForSale = productForSale,
            variationsEnabled = variationsEnabled,
            variationTypes = variationTypes,
            isVariation = isVariation,
            parentId = parentId,
            variationValues = variationValues,
            variationAvailable = variationAvailable,
            lastChangePrice = lastChangePrice,
            isService = requireView().findViewById<CheckBox>(R.id.isServiceCheckbox).isChecked,
            croatiaProductCatalogItemEntity = getCroatiaLocalizedPartOfProduct(),
            supplierCode = supplierCode
        ) { updatedProduct, error ->
            onProductUpdated(
                product,
                updatedProduct,
                error,
                name,
                group?._id,
                minimumStock,
                warehouses?.firstOrNull()
            )
        }
    }

    /**
     * Returns null only when exemption is not ticked, the reason text is empty and no consumption
     * rate is selected. Example: exemption unticked but an old reason still in the field gives an
     * entity with isTaxExempt false and that reason.
     */
    private fun getCroatiaLocalizedPartOfProduct(): CroatiaProductCatalogItemEntity? {
        val isTaxExempt = requireView().findViewById<CheckBox>(R.id.isTaxExempt)?.isChecked
        val exemptFromTaxReason = requireView().findViewById<TextInputEditText>(R.id.taxExemptReason)?.text?.toString()
        var consumptionTaxRate : BigDecimal? = null
        if(requireView().findViewById<CheckBox>(R.id.consumptionTaxCheckbox)?.isChecked == true) {
            // The stored rate is the VAT's own rate. configureProductEdit later multiplies this
            // value by TAX_DIVIDER to rebuild the label it matches on.
            consumptionTaxRate =
                requireView().findViewById<Spinner>(R.id.consumptionTaxSpinner)?.getSelectedItem<VAT>()?.rate
        }
        return if (isTaxExempt != true && exemptFromTaxReason.isNullOrEmpty() && consumptionTaxRate == null) null
        else CroatiaProductCatalogItemEntity(isTaxExempt, exemptFromTaxReason, consumptionTaxRate)
    }

    /**
     * Opens the returnable-packaging dialog as a target fragment of this dialog, passing it the
     * cached default group. The lookup runs only while the cache is still null, so a null result
     * is looked up again on the next press.
     */
    override fun didPressCreateReturnablePackaging() {
        fragmentManager?.let { fm ->
            val dialogFragment = FeesDialogFragment()
            if (feesDefaultGroup == null) {
                feesDefaultGroup =
                    CatalogItemAdapter().findReturnablePackagingDefaultGroup()
            }
            dialogFragment.returnablePackagingDefaultGroup = feesDefaultGroup
            dialogFragment.setTargetFragment(this, 0)
            dialogFragment.show(fm, "ProductDialogFragment ReturnablePackagingDialog")
        }
    }

    override fun setPriceTextViewEnabled(enable: Boolean) {
        // This enable state applies to priceWithFees, the field the user edits, since
        // configureProductPrice keeps productPrice hidden.
        requireView().findViewById<NumericTextInputEditText>(R.id.priceWithFees).isEnabled = enable
    }

    override fun setPriceWithFeesTextViewEnabled(enable: Boolean) {
        requireView().findViewById<NumericTextInputEditText>(R.id.productPrice).isEnabled = false
    }

    /**
     * The net price field stays hidden. Its text is still kept in step with the selling price
     * builder, so code that reads productPrice sees the current value. It runs again whenever the
     * returnable packaging changes.
     */
    override fun configureProductPrice() {
        requireView().findViewById<TextInputLayout>(R.id.productPriceInputLayout)?.visibility = View.GONE
        requireView().findViewById<NumericTextInputEditText>(R.id.productPrice)?.visibility = View.GONE
        requireView().findViewById<NumericTextInputEditText>(R.id.productPrice)?.setText(commonPriceTextWatchers?.sellingPriceInputBuilder?.output())
    }

    override fun configureReturnablePackaging() {
        // The default-group lookup runs on the IO dispatcher. Applying the group is posted back to
        // Main because it changes views. If no default group is found, nothing is applied.
        lifecycleScope.launch(Dispatchers.IO) {
            CatalogItemAdapter().findReturnablePackagingDefaultGroup()?.also { defaultGroup ->
                lifecycleScope.launch(Dispatchers.Main) {
                    applyReturnablePackagingDefaultGroup(defaultGroup)
                }
            }
        }
    }

    override fun configureReturnablePackagingSpinner() {
        requireView().findViewById<ReturnablePackagingSpinner>(R.id.returnablePackagingSpinner)?.apply {
            visibility = View.VISIBLE
            ecrModel = this@ProductDialogFragmentCro.ecrModel
            fragmentManager = this@ProductDialogFragmentCro.fragmentManager

            // needReload is captured by the onReload closure, so the spinner reloads only on the
            // first onReload call for this setup. Later calls are ignored until
            // configureReturnablePackagingSpinner runs again.
            var needReload = true
            onReload = {
                accessView {
                    if (needReload) {
                        requireView().findViewById<ReturnablePackagingSpinner>(R.id.returnablePackagingSpinner)?.reload(it)
                        needReload = false
                    }
                }
            }
            onReturnablePackagingAdded = {
                setHasChanges(true)
            }
            delegate = this@ProductDialogFragmentCro
            // A change of packaging changes the fees, so the hidden net price is rewritten first
            // and the price with fees is recomputed after it.
            onItemChanged = {
                configureProductPrice()
                commonPriceTextWatchers?.setPriceWithFees()
            }
        }
    }

    /**
     * Volatile-price products show the dashable form of the price with fees; all others show the
     * plain output.
     */
    override fun configureFinalPrice() {
        if(product?.isVolatilePrice == true) {
            requireView().findViewById<NumericTextInputEditText>(R.id.priceWithFees)?.setText(commonPriceTextWatchers?.priceWithFeesInputBuilder?.outputDashable())
        } else {
            requireView().findViewById<NumericTextInputEditText>(R.id.priceWithFees)?.setText(commonPriceTextWatchers?.priceWithFeesInputBuilder?.output())
        }
    }

    /**
     * On the volatile path, the watchers are removed before the builders are reset and the fields
     * are rewritten, so those setText calls do not run the price recalculation. They are added
     * back at the end. The non-volatile path rewrites the fields with the watchers still attached.
     */
    override fun refreshPriceEnability(isVolatile: Boolean) {
        if (isVolatile) {
            commonPriceTextWatchers?.removeTextWatchers()
            commonPriceTextWatchers?.sellingPriceInputBuilder?.reset(BigDecimal.ZERO)
            commonPriceTextWatchers?.priceWithFeesInputBuilder?.reset(BigDecimal.ZERO)
            requireView().findViewById<NumericTextInputEditText>(R.id.productPrice)?.setText(commonPriceTextWatchers?.sellingPriceInputBuilder?.outputDashable())
            requireView().findViewById<NumericTextInputEditText>(R.id.priceWithFees)?.setText(commonPriceTextWatchers?.priceWithFeesInputBuilder?.outputDashable())
            commonPriceTextWatchers?.marginInputBuilder?.reset(BigDecimal.ZERO)
            requireView().findViewById<NumericTextInputEditText>(R.id.productMargin)?.setText(
                commonPriceTextWatchers?.marginInputBuilder?.outputDashable()
            )
            commonPriceTextWatchers?.addTextWatchers()
        } else {
            requireView().findViewById<NumericTextInputEditText>(R.id.priceWithFees)?.setText(commonPriceTextWatchers?.priceWithFeesInputBuilder?.output())
            requireView().findViewById<NumericTextInputEditText>(R.id.productPrice)?.setText(commonPriceTextWatchers?.sellingPriceInputBuilder?.outputDashable())
            requireView().findViewById<NumericTextInputEditText>(R.id.productMargin)?.setText(commonPriceTextWatchers?.marginInputBuilder?.output())
        }
    }

    /**
     * Returns now when the edited price with fees differs from the stored one, and otherwise keeps
     * the stored date, falling back to createdAt. The comparison uses BigDecimal equality, so
     * scale counts: 5.0 against 5.00 is treated as a change. For a new product, any entered price
     * compared with null gives now.
     */
    override fun getLastPriceChange(): Date? {
        val productLastPriceChangeDate = product?.lastPriceChangeDate ?: product?.createdAt
        val productPriceWithFees = product?.priceWithFees
        val updatedPriceWithFees = commonPriceTextWatchers?.priceWithFeesInputBuilder?.toBigDecimal()
        return if (productPriceWithFees != updatedPriceWithFees) Date() else productLastPriceChangeDate
    }

    /**
     * When fees are handled as separate products, no price with fees is stored. Otherwise the
     * builder value is used, falling back to the price without fees if the builder is absent.
     */
    override fun getPriceWithFees(priceWithoutFees : BigDecimal?): BigDecimal? {
        return if (ecrModel.useFeesAsProducts.get()) { null }
        else { commonPriceTextWatchers?.priceWithFeesInputBuilder?.toBigDecimal() ?: priceWithoutFees }
    }

    override fun confirm() {
        // Clears any earlier error on priceWithFees before the base confirm runs its checks again.
        requireView().findViewById<TextInputLayout>(R.id.priceWithFeesInputLayout).error = null
        super.confirm()
    }

    override fun onProductUpdated(
        oldProduct: ProductCatalogItemEntity,
        newProduct: ProductCatalogItemEntity?,
        error: ECRError?,
        name: String,
        groupId: EntityId?,
        minimumStock: BigDecimal?,
        warehouseId: EntityId?,
    ) {
        // On error, the confirm button is re-enabled and the dialog stays open.
        if (error != null) {
            // Errors are shown in the dialog window, and the confirm button is re-enabled so the
            // user can retry.
            accessView {
                Snack.build(it, dialog?.window)
                    .setText(error.message.toString())
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .setAboveDialogFooterElements()
                    .show()
                requireView().findViewById<MaterialButton>(R.id.confirmProductButton)?.isEnabled = true
            }
        } else {
            // Marked saved before the follow-up work. Variations are saved only when the saved
            // product has them enabled, the pending list is not empty and a group id was passed.
            setProductSaved(true)
            newProduct?.let { savedProduct ->
                if (savedProduct.variationsEnabled == true) {
                    val variations = productVariations
                    if (variations.isNullOrEmpty().not()) {
                        if (groupId != null) {
                            saveVariations(savedProduct, groupId, minimumStock)
                        }
                    }
                }
            }
            // The name is written onto the returned entity in memory only. No further save call
            // follows here.
            newProduct?.name = name

            val oldBuyingPrice = oldProduct.buyingPrice
            val newBuyingPrice = newProduct?.buyingPrice

            // Selling prices are compared by price with fees, falling back to the plain price on
            // either side when it is null.
            val oldPriceWithFees = oldProduct.priceWithFees ?: oldProduct.price
            val priceWithFees = newProduct?.priceWithFees ?: newProduct?.price

            // The old currency comes from lastPriceChangeDate only, with no createdAt fallback, so
            // it is null for a product whose price never changed. The new currency is based on the
            // current date.
            val oldCurrency = oldProduct.lastPriceChangeDate?.let { Currency.getCurrency(it) }
            val newCurrency = Currency.getCurrency(Date())

            newProduct?._id?.let { id ->
                addPriceChangeCro(id, null, oldBuyingPrice, newBuyingPrice, oldPriceWithFees, priceWithFees, oldCurrency, newCurrency)
            }

            // Stock is looked up by this fragment's product id, not by the id of the returned
            // entity. The callback gets the first warehouse and the minimum stock from the dialog.
            product?._id?.let {
                ecrModel.stockProvider.getStockByProductId(
                    it,
                    stockLoadedCallback(warehouseId, newProduct, it, minimumStock)
                )
            }
        }
    }

    /**
     * Records a price change only when the buying price or the selling price differs, using
     * BigDecimal equality. Example: buying 10 to 10 with selling 12 to 13 records one entry; all
     * values unchanged records nothing. Errors from the provider go to priceChangeErrorCallback
     * through accessView.
     */
    private fun addPriceChangeCro(
        productId: EntityId,
        warehouseDocumentEntityId: EntityId?,
        buyingPriceOld: BigDecimal?,
        buyingPrice: BigDecimal?,
        sellingPriceOld: BigDecimal?,
        sellingPrice : BigDecimal?,
        sellingPriceCurrencyOld: String?,
        sellingPriceCurrency: String?
    ) {
        if (buyingPriceOld != buyingPrice || sellingPriceOld != sellingPrice) {
            ecrModel.priceChangeProvider.addPriceChange(
                productId,
                warehouseDocumentEntityId,
                buyingPriceOld,
                buyingPrice,
                sellingPriceOld,
                sellingPrice,
                sellingPriceCurrencyOld,
                sellingPriceCurrencyOld,
                sellingPriceCurrency,
                sellingPriceCurrency
            ) { _, e ->
                accessView(priceChangeErrorCallback(e))
            }
        }
    }
}
