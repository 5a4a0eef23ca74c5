/*
 * Lets the user create or edit an action that links a product to buy, or a product group, and a
 * buy quantity to a second product and a get quantity. After the layout is inflated,
 * configureDialog creates the two quantity input builders, then builds three autocomplete pickers
 * from the catalog and wires the buttons. Each picker starts from a selection the fragment already
 * holds, or else from the ids stored on the action being edited. Inputs survive recreation through
 * the companion's Bundle keys, which onSaveInstanceState writes and onViewStateRestored reads.
 * confirm validates everything and then calls actionProvider add or update, reporting the result
 * with a snack or to the target fragment.
 */
package com.torratix.ecr.screenWarehouse.actions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenCashRegister.helper.InputBuilder
import com.torratix.ecr.screenCashRegister.helper.PrecisionQuantityBuilder
import com.torratix.ecr.views.NumericTextInputEditText
import com.torratix.ecr.views.NumericTextWatcher
import com.torratix.ecr.views.ProductGroupWhispererAdapter
import com.torratix.ecr.views.ProductWhispererAdapter
import com.torratix.ecr.views.Whisperer
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.entity.actions.ActionEntity
import com.torratix.ecrmodel.entity.actions.ActionType
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.partners.PartnerEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import java.math.BigDecimal
import java.util.Date

class ActionNextProductFreeDialogFragment : ActionNextDialogFragment() {

    companion object {
        const val TAG = "ActionNextDialogFragment"

        /**
         * Fallback maximum input length for both quantity fields, used when the integer resource
         * cannot be read because the fragment has no activity.
         */
        const val DEFAULT_LENGTH = 10

        /**
         * Bundle keys for the dialog's state: each is written in onSaveInstanceState and read back
         * under the same key in onViewStateRestored.
         */
        const val EXTRA_ACTION = "com.torratix.ecr.extra.ActionDialogFragment_action_entity"
        const val EXTRA_QUANTITY_BUY =
            "com.torratix.ecr.extra.ActionDialogFragment_action_quantity_buy"
        const val EXTRA_QUANTITY_GET =
            "com.torratix.ecr.extra.ActionDialogFragment_action_quantity_get"
        const val EXTRA_ACTION_TYPE = "com.torratix.ecr.extra.ActionDialogFragment_action_type"
        const val EXTRA_ACTION_NAME = "com.torratix.ecr.extra.ActionDialogFragment_action_name"
        const val EXTRA_ACTION_DIALOG_WIDTH =
            "com.torratix.ecr.extra.ActionDialogFragment_dialog_width"
        const val EXTRA_ACTION_DIALOG_HEIGHT =
            "com.torratix.ecr.extra.ActionDialogFragment_dialog_height"
        const val EXTRA_ACTION_START_DATE =
            "com.torratix.ecr.extra.ActionDialogFragment_action_start_date"
        const val EXTRA_ACTION_END_DATE =
            "com.torratix.ecr.extra.ActionDialogFragment_action_end_date"
        const val EXTRA_ACTION_PARTNER =
            "com.torratix.ecr.extra.ActionNextDialogFragment_action_partner"
        const val EXTRA_ACTION_PAYMENT =
            "com.torratix.ecr.extra.ActionNextDialogFragment_action_payment"
        const val EXTRA_PRODUCT_BUY =
            "com.torratix.ecr.extra.ActionNextDialogFragment_action_product_buy"
        const val EXTRA_PRODUCT_FREE =
            "com.torratix.ecr.extra.ActionNextDialogFragment_action_product_free"
        const val EXTRA_GROUP_TRIGGER =
            "com.torratix.ecr.extra.ActionNextDialogFragment_action_group_trigger"
    }

    /**
     * Holds the buy product restored from saved state or loaded from the action being edited. It
     * is used only when the buy picker has no selection of its own.
     */
    var productBuy: ProductCatalogItemEntity? = null
    /**
     * Holds the free product restored or loaded from the action. confirm falls back to it when the
     * get picker has no selection.
     */
    var productFree: ProductCatalogItemEntity? = null
    private var productBuyWhisperer: Whisperer<ProductCatalogItemEntity>? = null
    private var productGetWhisperer: Whisperer<ProductCatalogItemEntity>? = null

    /**
     * Holds the group trigger restored or loaded from the action. It seeds the group picker when
     * the picker is built.
     */
    var groupTrigger: GroupCatalogItemEntity? = null
    private var groupWhisperer: Whisperer<GroupCatalogItemEntity>? = null

    private var numericTextWatcherQtyBuy: NumericTextWatcher? = null
    private var numericTextWatcherQtyGet: NumericTextWatcher? = null
    /**
     * These builders are assigned in configureDialogByActionType, which configureDialog runs from
     * onViewCreated. The text watchers and onSaveInstanceState read them, so they fail with an
     * uninitialized-property error if used before that.
     */
    private lateinit var quantityBuyInputBuilder: InputBuilder
    private lateinit var quantityGetInputBuilder: InputBuilder


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The window appearance is applied before inflating, so it is in place when the dialog's
        // view is created.
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_action_next_product_free, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view must already exist here, because configureDialog looks up every widget through
        // requireView().
        configureDialog()
    }

    /**
     * Each watcher ties one quantity builder to its edit field, so typed digits go through that
     * builder's precision and length rules.
     */
    override fun initializeNumericTextWatcher() {
        val quantityBuy = requireView().findViewById<NumericTextInputEditText>(R.id.quantityBuy)
        numericTextWatcherQtyBuy = NumericTextWatcher(quantityBuyInputBuilder, quantityBuy)
        requireView().findViewById<NumericTextInputEditText>(R.id.quantityBuy)
            .addTextChangedListener(numericTextWatcherQtyBuy)

        val quantityGet = requireView().findViewById<NumericTextInputEditText>(R.id.quantityGet)
        numericTextWatcherQtyGet = NumericTextWatcher(quantityGetInputBuilder, quantityGet)
        requireView().findViewById<NumericTextInputEditText>(R.id.quantityGet)
            .addTextChangedListener(numericTextWatcherQtyGet)
    }

    /**
     * Detaches both watchers and drops their references, so further text changes no longer reach
     * the builders. initializeNumericTextWatcher has to run again to reattach them.
     */
    override fun removeTextWatcher() {
        requireView().findViewById<NumericTextInputEditText>(R.id.quantityBuy)
            .removeTextChangedListener(numericTextWatcherQtyBuy)
        numericTextWatcherQtyBuy = null
        requireView().findViewById<NumericTextInputEditText>(R.id.quantityGet)
            .removeTextChangedListener(numericTextWatcherQtyGet)
        numericTextWatcherQtyGet = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(EXTRA_ACTION, action)
        // Quantities are saved as the builders' BigDecimal values rather than the displayed text.
        // On restore they are fed back through reset and output.
        outState.putSerializable(EXTRA_QUANTITY_BUY, quantityBuyInputBuilder.toBigDecimal())
        outState.putSerializable(EXTRA_QUANTITY_GET, quantityGetInputBuilder.toBigDecimal())
        outState.putSerializable(EXTRA_ACTION_TYPE, actionType)
        outState.putSerializable(EXTRA_ACTION_NAME, name)
        outState.putSerializable(EXTRA_ACTION_DIALOG_WIDTH, dialogWidth)
        outState.putSerializable(EXTRA_ACTION_DIALOG_HEIGHT, dialogHeight)
        outState.putSerializable(EXTRA_ACTION_START_DATE, dateFrom)
        outState.putSerializable(EXTRA_ACTION_END_DATE, dateTo)
        outState.putSerializable(EXTRA_ACTION_PARTNER, partner)
        outState.putSerializable(EXTRA_ACTION_PAYMENT, paymentMethod)

        // The picker's live selection takes precedence. The held field is saved only when nothing
        // is selected or the selected item is not a product, so a selection made since the dialog
        // opened is not lost.
        outState.putSerializable(
            EXTRA_PRODUCT_BUY,
            productBuyWhisperer?.selectedItem as? ProductCatalogItemEntity ?: productBuy
        )
        outState.putSerializable(
            EXTRA_PRODUCT_FREE,
            productGetWhisperer?.selectedItem as? ProductCatalogItemEntity ?: productFree
        )
        outState.putSerializable(
            EXTRA_GROUP_TRIGGER,
            groupWhisperer?.selectedItem as? GroupCatalogItemEntity ?: groupTrigger
        )
    }

    /**
     * Android calls this after onViewCreated, so the pickers already exist when it runs. The
     * restored products and group go into the held fields that onSaveInstanceState and confirm
     * fall back to. Every key is optional: a missing key or a value of the wrong type leaves the
     * current value unchanged.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        (savedInstanceState?.getSerializable(EXTRA_ACTION) as? ActionEntity)?.run {
            action = this
        }
        (savedInstanceState?.getSerializable(EXTRA_QUANTITY_BUY) as? BigDecimal)?.run {
            // The builder is reset first and the field is then redrawn from its output. This keeps
            // the text and the value that confirm reads in step.
            quantityBuyInputBuilder.reset(this)
            requireView().findViewById<NumericTextInputEditText>(R.id.quantityBuy)
                ?.setText(quantityBuyInputBuilder.output())
        }
        (savedInstanceState?.getSerializable(EXTRA_QUANTITY_GET) as? BigDecimal)?.run {
            quantityGetInputBuilder.reset(this)
            requireView().findViewById<NumericTextInputEditText>(R.id.quantityGet)
                ?.setText(quantityGetInputBuilder.output())
        }
        (savedInstanceState?.getSerializable(EXTRA_ACTION_TYPE) as? ActionType)?.run {
            actionType = this
        }
        (savedInstanceState?.getSerializable(EXTRA_ACTION_NAME) as? String)?.run {
            name = this
        }
        (savedInstanceState?.getSerializable(EXTRA_ACTION_DIALOG_WIDTH) as? Int)?.run {
            dialogWidth = this
        }
        (savedInstanceState?.getSerializable(EXTRA_ACTION_DIALOG_HEIGHT) as? Int)?.run {
            dialogHeight = this
        }
        (savedInstanceState?.getSerializable(EXTRA_ACTION_START_DATE) as? Date)?.run {
            dateFrom = this
        }
        (savedInstanceState?.getSerializable(EXTRA_ACTION_END_DATE) as? Date)?.run {
            dateTo = this
        }
        (savedInstanceState?.getSerializable(EXTRA_ACTION_PARTNER) as? PartnerEntity)?.run {
            partner = this
        }
        (savedInstanceState?.getSerializable(EXTRA_ACTION_PAYMENT) as? PaymentMethod)?.run {
            paymentMethod = this
        }

        (savedInstanceState?.getSerializable(EXTRA_PRODUCT_BUY) as? ProductCatalogItemEntity)?.run {
            productBuy = this
        }
        (savedInstanceState?.getSerializable(EXTRA_PRODUCT_FREE) as? ProductCatalogItemEntity)?.run {
            productFree = this
        }
        (savedInstanceState?.getSerializable(EXTRA_GROUP_TRIGGER) as? GroupCatalogItemEntity)?.run {
            groupTrigger = this
        }

        // The title is set again here, after name and action type may have been restored from the
        // Bundle.
        setTitle(requireView().findViewById(R.id.actionNextProductFreeTitle))

        super.onViewStateRestored(savedInstanceState)
    }

    /**
     * Order matters here. configureDialogByActionType creates the lateinit quantity builders
     * before anything else can read them, and the pickers are then seeded from productBuy,
     * productFree and groupTrigger.
     */
    override fun configureDialog() {
        setTitle(requireView().findViewById(R.id.actionNextProductFreeTitle))

        configureDialogByActionType()
        initializeProductBuyPicker()
        initializeProductGetPicker()
        initializeProductGroupPicker()

        requireView().findViewById<MaterialButton>(R.id.confirmButton).setOnClickListener {
            confirm()
        }

        requireView().findViewById<MaterialButton>(R.id.cancelButton).setOnClickListener {
            // Cancel goes through a closing prompt, while back dismisses the dialog directly.
            showClosingDialog()
        }

        requireView().findViewById<MaterialButton>(R.id.backButton).setOnClickListener {
            dismiss()
        }
    }


    /**
     * Builds the buy-product list with a blank first entry, followed by every product whose
     * isReturnable is not true (false or null pass), sorted by name.
     */
    private fun initializeProductBuyPicker() {
        val firstEntry = ProductCatalogItemEntity().also {
            it.source = "android-product-action next product"
            it.name = ""
        }
        val products = mutableListOf<ProductCatalogItemEntity>().apply {
            add(firstEntry)
            val catalogItemAdapter = CatalogItemAdapter()
            val productItemList =
                catalogItemAdapter.findAllProducts().filter { it.isReturnable != true }
            addAll(productItemList.sortedBy {
                it.name
            }.toMutableList())
        }
        val productWhispererAdapter = ProductWhispererAdapter(
            hostActivity(),
            R.layout.holder_spinner_item, products
        )

        // When an item is picked, the field shows the name and then the price with fees, falling
        // back to the plain price and then to nothing. For example, name Cola with priceWithFees
        // 1.50 shows "Cola 1.50".
        productBuyWhisperer = Whisperer<ProductCatalogItemEntity>(
            this@ActionNextProductFreeDialogFragment.hostActivity(),
            requireView().findViewById(R.id.productBuyAutoComplete),
            requireView().findViewById(R.id.productBuyAutoCompleteLayout)
        ).apply {
            onSelectItem = {
                val frontSelectedProduct = productBuyWhisperer?.selectedItem as? ProductCatalogItemEntity

                val productBuy =
                    requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.productBuyAutoComplete)
                productBuy.setText("${frontSelectedProduct?.name} ${frontSelectedProduct?.priceWithFees ?: frontSelectedProduct?.price ?: ""}")
                hostActivity().hideKeyboard(productBuy)

                //Error
                requireView().findViewById<TextInputLayout>(R.id.productBuyAutoCompleteLayout)
                    ?.error = null
                requireView().findViewById<TextInputLayout>(R.id.groupTriggerAutoCompleteLayout)
                    ?.error = null
            }
        }

        // The action's stored product is looked up only when nothing was restored, so a restored
        // choice wins over the saved action.
        if (productBuy == null) {
            productBuy = action?.productId?.run {
                ecrModel.productProvider.getProductById(this)
            }
        }

        // The preselected product is written into the field with the same name-and-price format
        // the selection callback uses.
        productBuy?.run {
            this@ActionNextProductFreeDialogFragment.productBuyWhisperer?.selectedItem = this

            requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.productBuyAutoComplete)
                .setText("${this.name} ${this.priceWithFees ?: this.price ?: ""}")
        }

        productBuyWhisperer?.list = products

        (productWhispererAdapter as? ArrayAdapter<ProductCatalogItemEntity>)?.run {
            this@ActionNextProductFreeDialogFragment.productBuyWhisperer?.initializeWhisperer(
                this
            )
        }
    }

    /**
     * Builds the same blank-first, non-returnable, name-sorted product list for the product the
     * customer gets.
     */
    private fun initializeProductGetPicker() {
        val firstEntry = ProductCatalogItemEntity().also {
            it.source = "android-product-action next product"
            it.name = ""
        }
        val products = mutableListOf<ProductCatalogItemEntity>().apply {
            add(firstEntry)

            val catalogItemAdapter = CatalogItemAdapter()
            val productItemList =
                catalogItemAdapter.findAllProducts().filter { it.isReturnable != true }
            addAll(productItemList.sortedBy {
                it.name
            }.toMutableList())
        }
        val productWhispererAdapter = ProductWhispererAdapter(
            hostActivity(),
            R.layout.holder_spinner_item, products
        )

        productGetWhisperer = Whisperer<ProductCatalogItemEntity>(
            this@ActionNextProductFreeDialogFragment.hostActivity(),
            requireView().findViewById(R.id.productGetAutoComplete),
            requireView().findViewById(R.id.productGetAutoCompleteLayout)
        ).apply {
            // This callback formats the chosen product like the buy picker does, but leaves all
            // error messages as they are.
            onSelectItem = {
                val frontSelectedProduct = productGetWhisperer?.selectedItem as? ProductCatalogItemEntity

                val productGet =
                    requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.productGetAutoComplete)
                productGet.setText("${frontSelectedProduct?.name} ${frontSelectedProduct?.priceWithFees ?: frontSelectedProduct?.price ?: ""}")
                hostActivity().hideKeyboard(productGet)
            }
        }

        // Seeds the free product from the action's productFreeId, but only when no value was
        // restored.
        if (productFree == null) {
            productFree = action?.productFreeId?.run {
                ecrModel.productProvider.getProductById(this)
            }
        }

        productFree?.run {
            this@ActionNextProductFreeDialogFragment.productGetWhisperer?.selectedItem = this

            requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.productGetAutoComplete)
                .setText("${this.name} ${this.priceWithFees ?: this.price ?: ""}")
        }

        productGetWhisperer?.list = products

        (productWhispererAdapter as? ArrayAdapter<ProductCatalogItemEntity>)?.run {
            this@ActionNextProductFreeDialogFragment.productGetWhisperer?.initializeWhisperer(this)
        }
    }

    /**
     * Builds the group list with a blank first entry followed by all groups sorted by name. The
     * group named default_returnable_packaging_group is then filtered out; the blank entry stays
     * because its name is empty.
     */
    private fun initializeProductGroupPicker() {
        val firstEntry = GroupCatalogItemEntity().also {
            it.source = "android-group-action next"
            it.name = ""
        }

        val groups = mutableListOf<GroupCatalogItemEntity>().apply {
            add(firstEntry)

            val catalogItemAdapter = CatalogItemAdapter()
            val groupItemList = catalogItemAdapter.findAllGroups()
            addAll(groupItemList.sortedBy {
                it.name
            }.toMutableList())
        }.filter {
                    it.name != "default_returnable_packaging_group"
                }.toMutableList()

        val groupWhispererAdapter = ProductGroupWhispererAdapter(
            hostActivity(),
            R.layout.holder_spinner_item, groups
        )

        groupWhisperer = Whisperer<GroupCatalogItemEntity>(
            this@ActionNextProductFreeDialogFragment.hostActivity(),
            requireView().findViewById(R.id.groupTriggerAutoComplete),
            requireView().findViewById(R.id.groupTriggerAutoCompleteLayout)
        ).apply {
            // Shows the chosen group through getGroupName, so a root group appears under the
            // localized default label. Both trigger errors are cleared, as in the buy picker.
            onSelectItem = {
                val frontSelectedGroup = groupWhisperer?.selectedItem as? GroupCatalogItemEntity

                requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.groupTriggerAutoComplete)
                    .setText(getGroupName(frontSelectedGroup))
                hostActivity().hideKeyboard(requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.groupTriggerAutoComplete))

                //Error
                requireView().findViewById<TextInputLayout>(R.id.productBuyAutoCompleteLayout)
                    ?.error = null
                requireView().findViewById<TextInputLayout>(R.id.groupTriggerAutoCompleteLayout)
                    ?.error = null
            }
        }

        // Loads the group from the action's productGroupId through the group provider, unless a
        // group was already restored.
        if (groupTrigger == null) {
            groupTrigger = action?.productGroupId?.run {
                ecrModel.productGroupProvider.getProductGroupById(this)
            }
        }

        groupTrigger?.run {
            this@ActionNextProductFreeDialogFragment.groupWhisperer?.selectedItem = this

            requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.groupTriggerAutoComplete)
                .setText(getGroupName(this))
        }

        groupWhisperer?.list = groups

        (groupWhispererAdapter as? ArrayAdapter<GroupCatalogItemEntity>)?.run {
            this@ActionNextProductFreeDialogFragment.groupWhisperer?.initializeWhisperer(this)
        }
    }

    /**
     * Both quantities start from the action being edited, or zero for a new action. Both share one
     * maximum length read from resources, falling back to DEFAULT_LENGTH when there is no
     * activity.
     */
    private fun configureDialogByActionType() {
        val quantityBuy = action?.quantityBuy ?: BigDecimal.ZERO
        val maximumLength = activity?.applicationContext?.resources?.getInteger(
            R.integer.action_max_amount_length
        ) ?: DEFAULT_LENGTH

        quantityBuyInputBuilder = PrecisionQuantityBuilder(quantityBuy, maxLength = maximumLength)
        requireView().findViewById<TextInputLayout>(R.id.quantityBuyInputLayout)?.hint =
            context?.getString(R.string.lbl_action_quantity_to_buy)
        requireView().findViewById<NumericTextInputEditText>(R.id.quantityBuy)
            ?.setText(quantityBuyInputBuilder.output())

        val quantityGet = action?.quantityFree ?: BigDecimal.ZERO
        quantityGetInputBuilder = PrecisionQuantityBuilder(quantityGet, maxLength = maximumLength)

        requireView().findViewById<TextInputLayout>(R.id.quantityGetInputLayout)
            ?.setHint(context?.getString(R.string.lbl_action_quantity_to_get))
        requireView().findViewById<NumericTextInputEditText>(R.id.quantityGet)
            ?.setText(quantityGetInputBuilder.output())
    }

    /**
     * A root group is shown with the localized default group name. Any other group shows its own
     * name, and a null group or a null name gives an empty string.
     */
    private fun getGroupName(selectedGroup: GroupCatalogItemEntity?) =
        if (selectedGroup?.isRoot == true) {
            context?.getString(R.string.default_product_group)
        } else {
            selectedGroup?.name
        } ?: ""

    private fun confirm() {
        // compareTo is used instead of equals so that scale is ignored. A value of 0.00 counts as
        // zero and is rejected, while 0.5 passes.
        val compareQuantityBuyToZero = quantityBuyInputBuilder.toBigDecimal().compareTo(BigDecimal.ZERO)
        val quantityBuyNotZeroPassed = if (compareQuantityBuyToZero == 0) {
            requireView().findViewById<TextInputLayout>(R.id.quantityBuyInputLayout)?.error =
                getString(R.string.error_field_cannot_be_zero)
            false
        } else {
            requireView().findViewById<TextInputLayout>(R.id.quantityBuyInputLayout)?.error = null
            true
        }

        // Both quantity checks always run, so each field shows or clears its own error in a single
        // tap.
        val quantityGetNotZeroPassed =
            if (quantityGetInputBuilder.toBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
            requireView().findViewById<TextInputLayout>(R.id.quantityGetInputLayout)?.error =
                getString(R.string.error_field_cannot_be_zero)
            false
        } else {
            requireView().findViewById<TextInputLayout>(R.id.quantityGetInputLayout)?.error = null
            true
        }

        // a selection only counts while its field still shows text
        val productBuyId = (productBuyWhisperer?.selectedItem as? ProductCatalogItemEntity)?._id
            ?.run {
                // A picker id counts only while the field still has text. If the user erased the
                // text, the trigger is treated as not chosen even though the whisperer still holds
                // an item.
                if (requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.productBuyAutoComplete).text.isNotEmpty()) {
                    (productBuyWhisperer?.selectedItem as? ProductCatalogItemEntity)?._id
                        ?: productBuy?._id
                } else null
            }
        // The group id follows the same rule: the picker must have an item with an id and the
        // field must not be empty.
        val groupTriggerId = (groupWhisperer?.selectedItem as? GroupCatalogItemEntity)?._id?.run {
            if (requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.groupTriggerAutoComplete).text.isNotEmpty()) {
                (groupWhisperer?.selectedItem as? GroupCatalogItemEntity)?._id ?: groupTrigger?._id
            } else null
        }
        val partnerId = partner?._id

        val paymentMethodId = paymentMethod?.id

        // The free product is taken from the picker, or else from the held field. Unlike the
        // trigger, it is not checked against the field's text.
        var selectedProductFreeId =
            (productGetWhisperer?.selectedItem as? ProductCatalogItemEntity)?._id
                ?: productFree?._id

        selectedProductFreeId?.run {
            requireView().findViewById<TextInputLayout>(R.id.productGetAutoCompleteLayout)
                ?.error = null
        } ?: kotlin.run {
            requireView().findViewById<TextInputLayout>(R.id.productGetAutoCompleteLayout)
                ?.error = getString(R.string.error_field_empty)
        }

        // Choosing both a product and a group is refused with a snack. Otherwise the result is
        // valid only when both quantities are non-zero and a free product is known.
        val hasValue = if (productBuyId != null && groupTriggerId != null) {
            context?.run {
                Snack.build(this, dialog?.window)
                    .setText(getString(R.string.msg_only_one_option))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .setTextCentered()
                    .setAboveDialogFooterElements()
                    .show()
            }
            false
        } else quantityBuyNotZeroPassed && quantityGetNotZeroPassed && selectedProductFreeId != null

        var doTry = false
        // When neither trigger is chosen, both trigger fields are marked empty and nothing is
        // saved. For example: buy product chosen, no group, quantities 2 and 1, free product
        // chosen gives hasValue true and doTry true.
        if (productBuyId == null && groupTriggerId == null) {
            requireView().findViewById<TextInputLayout>(R.id.productBuyAutoCompleteLayout)
                ?.error = getString(R.string.error_field_empty)
            requireView().findViewById<TextInputLayout>(R.id.groupTriggerAutoCompleteLayout)
                ?.error = getString(R.string.error_field_empty)
        } else {
            if (hasValue) {
                doTry = true
            }
        }
        if (doTry) {
            val quantityBuy = quantityBuyInputBuilder.toBigDecimal()
            val quantityGet = quantityGetInputBuilder.toBigDecimal()
            // An action that is already held means editing, so update is called; a null action
            // means a new one is created. The amount is always passed as zero from this dialog.
            if (action == null) {
                createAction(
                    name,
                    BigDecimal.ZERO,
                    actionType,
                    productBuyId,
                    groupTriggerId,
                    dateFrom,
                    dateTo,
                    timeFrom,
                    timeTo,
                    partnerId,
                    paymentMethodId,
                    selectedProductFreeId,
                    quantityBuy,
                    quantityGet
                )
            } else {
                updateAction(
                    name,
                    BigDecimal.ZERO,
                    actionType,
                    productBuyId,
                    groupTriggerId,
                    dateFrom,
                    dateTo,
                    timeFrom,
                    timeTo,
                    partnerId,
                    paymentMethodId,
                    selectedProductFreeId,
                    quantityBuy,
                    quantityGet
                )
            }
        }
    }


    /**
     * Sends the validated inputs to actionProvider.add and handles the callback. An error leaves
     * the dialog open and shows the exception message in a snack.
     */
    private fun createAction(
        name: String?,
        amount: BigDecimal,
        actionType: ActionType?,
        productId: EntityId?,
        productGroupId: EntityId?,
        startDate: Date?,
        endDate: Date?,
        timeFrom: Date?,
        timeTo: Date?,
        partnerId: EntityId?,
        paymentMethodId: String?,
        selectedProductFreeId: EntityId?,
        quantityBuy: BigDecimal,
        quantityFree: BigDecimal
    ) {
        // For a percentage action the amount is divided by 100, so 15 becomes 0.15. Dividing by
        // 100 always terminates, so the exact BigDecimal division cannot throw. Other types pass
        // the amount unchanged.
        val discountValueFromActionType = if (actionType == ActionType.PERCENTAGE_ACTION) {
            amount.divide(BigDecimal(100))
        } else {
            amount
        }

        ecrModel.actionProvider.add(
            name, true,
            discountValueFromActionType,
            actionType, productId, productGroupId, startDate, endDate,
            timeFrom, timeTo, partnerId, paymentMethodId, selectedProductFreeId,
            quantityBuy, quantityFree
        ) { actionEntity, exception ->
            if (exception != null) {
                context?.let {
                    Snack.build(it, dialog?.window)
                        .setText(exception.message.toString())
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setAboveDialogFooterElements()
                        .show()
                }
            } else {
                // The context check guards getString when the fragment is no longer attached. The
                // target fragment is told only if it implements OnActionDialogClosed, but the
                // dialog is dismissed on success either way.
                if (context != null) {
                    val messageText =
                        getString(R.string.action_saved, actionEntity?.name)
                    (targetFragment as? OnActionDialogClosed)?.onDialogClosed(
                        this@ActionNextProductFreeDialogFragment, true, messageText
                    )
                }
                dismiss()
            }
        }
    }

    /**
     * Mirrors createAction but calls actionProvider.update on the held action. That action is
     * non-null here only because confirm calls this when action is not null.
     */
    private fun updateAction(
        name: String?,
        amount: BigDecimal,
        actionType: ActionType?,
        productId: EntityId?,
        productGroupId: EntityId?,
        startDate: Date?,
        endDate: Date?,
        timeFrom: Date?,
        timeTo: Date?,
        partnerId: EntityId?,
        paymentMethodId: String?,
        selectedProductFreeId: EntityId?,
        quantityBuy: BigDecimal,
        quantityFree: BigDecimal
    ) {
        // Applies the same percentage conversion as createAction, so saving an existing action
        // stores the same value a new one would.
        val discountValueFromActionType = if (actionType == ActionType.PERCENTAGE_ACTION) {
            amount.divide(BigDecimal(100))
        } else {
            amount
        }
        ecrModel.actionProvider.update(
            action!!, name, true,
            discountValueFromActionType,
            actionType, productId, productGroupId, startDate, endDate,
            timeFrom, timeTo, partnerId, paymentMethodId, selectedProductFreeId,
            quantityBuy, quantityFree
        ) { actionEntity, exception ->
            if (exception != null) {
                context?.let {
                    Snack.build(it, dialog?.window)
                        .setText(exception.message.toString())
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setAboveDialogFooterElements()
                        .show()
                }
            } else {
                // As with create, a successful save reports the saved action's name to the target
                // fragment when attached, then dismisses. A failed save shows the exception
                // message and keeps the dialog open.
                if (context != null) {
                    val messageText =
                        getString(R.string.action_saved, actionEntity?.name)
                    (targetFragment as? OnActionDialogClosed)?.onDialogClosed(
                        this@ActionNextProductFreeDialogFragment, true, messageText
                    )
                }
                dismiss()
            }
        }
    }

}
