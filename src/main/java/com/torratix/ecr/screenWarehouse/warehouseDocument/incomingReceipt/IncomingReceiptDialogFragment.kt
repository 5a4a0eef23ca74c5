/*
 * Runs a dialog that creates or edits an incoming-receipt warehouse document. It holds the
 * document's items in memory and shows them in a data table, along with a supplier picked from a
 * whisperer list, a receipt type and a date and time. On a fresh start it loads the stored items
 * for the document id, which is a new EntityId when no document was passed in, then builds the
 * pickers and wires the table and buttons. Saving checks the name, the item count and the last
 * inventory date. A new document then goes through the presenter, and an existing one through
 * updateWarehouseDocument, which writes the header first and then each item, adjusting stock and
 * product prices through callbacks that are counted toward one completion. Instance state carries
 * the id, entity, partner, items, type, date and editability across recreation.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.formatters.DateFormats
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenSettings.partners.PartnerDialogDelegate
import com.torratix.ecr.screenSettings.partners.PartnersDialogFragment
import com.torratix.ecr.screenWarehouse.warehouseDocument.IAddItemToWarehouseDocument
import com.torratix.ecr.screenWarehouse.warehouseDocument.IWarehouseDocumentDialogFragmentDelegate
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentItemsMemoryViewModel
import com.torratix.ecr.utils.DateUtils
import com.torratix.ecr.views.Whisperer
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecr.views.tabScreen.WhispererAdapter
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.partners.PartnerAdapter
import com.torratix.ecrmodel.entity.partners.PartnerEntity
import com.torratix.ecrmodel.entity.warehousedocument.TypeOfIncomingReceipt
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemAdapter
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity
import kotlinx.android.synthetic.main.dialog_incoming_receipt.*
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date

/**
 * A null warehouseDocumentEntity means a new document is being created. When isEditable is false,
 * applyIsEditableProperty and the data table's own isEditable flag make the dialog read-only. When
 * the system recreates the fragment it uses these defaults, so onViewStateRestored restores both
 * values from the saved bundle.
 */
open class IncomingReceiptDialogFragment(
        private var warehouseDocumentEntity: WarehouseDocumentEntity? = null,
        private var isEditable: Boolean = true) :
        BaseDialogFragment(),
        IncomingReceiptView.IncomingReceiptDialog,
        IAddItemToWarehouseDocument,
        PartnerDialogDelegate  {

    /**
     * The EXTRA_ keys name the values written by onSaveInstanceState and read back by
     * onViewCreated and onViewStateRestored.
     */
    companion object {

        const val TAG = "IncomingReceiptDialog"
        const val EMPTY = ""
        /**
         * Name of the first entry in partnerList and the picker text shown when no supplier is
         * chosen. saveDocument treats this text, or empty text, as no supplier.
         */
        const val NO_PARTNER = "-"
        /**
         * Name of the last entry in partnerList.
         */
        const val ADD_NEW_PARTNER = "+"
        const val EXTRA_INCOMING_RECEIPT_ID = "com.torratix.ecr.extra.EXTRA_INCOMING_RECEIPT_ID"
        const val EXTRA_INCOMING_RECEIPT = "com.torratix.ecr.extra.EXTRA_INCOMING_RECEIPT"
        const val EXTRA_LIST_OF_ITEMS = "com.torratix.ecr.extra.EXTRA_LIST_OF_ITEMS"
        const val EXTRA_INCOMING_RECEIPT_TYPE = "com.torratix.ecr.extra.EXTRA_INCOMING_RECEIPT_TYPE"
        const val EXTRA_INCOMING_RECEIPT_DATE = "com.torratix.ecr.extra.EXTRA_INCOMING_RECEIPT_DATE"
        const val EXTRA_INCOMING_RECEIPT_PARTNER = "com.torratix.ecr.extra.EXTRA_INCOMING_RECEIPT_PARTNER"
        const val EXTRA_IS_EDITABLE = "com.torratix.ecr.extra.EXTRA_IS_EDITABLE"
    }

    /**
     * In this class it is filled only by onViewStateRestored; getTypeOfIncomingReceipt and
     * updateWarehouseDocument read the spinner instead.
     */
    var incomingReceiptType: TypeOfIncomingReceipt? = null
    /**
     * The chosen supplier. It is set by a whisperer selection, populateData,
     * onPartnerDialogComplete or restored state. saveDocument replaces it with a blank
     * PartnerEntity that has a fresh id when the picker shows no partner.
     */
    var partner: PartnerEntity? = null
    private var partnerWhisperer: Whisperer<PartnerEntity>? = null
    private lateinit var presenter: IncomingReceiptPresenter.IncomingReceiptDialog
    /**
     * The document id that new items are tagged with and passed to the item dialog. A new document
     * gets a fresh EntityId in onViewCreated.
     */
    var warehouseDocumentId: EntityId? = null
    /**
     * Holds both the date and the time of day. It is compared with the current time to decide
     * whether stock changes and to set each item's updated flag.
     */
    var dateOnWarehouseDocument = Date()
    /**
     * The master item list. It keeps items flagged removed so that updateItemsToWarehouseDocument
     * can send the removal, while updateDataTable shows only items that are not removed.
     */
    private var listWarehouseDocumentItems: ArrayList<WarehouseDocumentItemEntity> = ArrayList()
    /**
     * Filled by reloadPartners as the NO_PARTNER placeholder, then the stored suppliers, then the
     * ADD_NEW_PARTNER placeholder. The whisperer and its adapter both read this list.
     */
    private val partnerList = mutableListOf<PartnerEntity>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Creates the presenter only once, so a presenter given through setPresenter or made in an
        // earlier onCreateView is kept.
        if (!::presenter.isInitialized)
            presenter =  createPresenter()

        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_incoming_receipt, container,  false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A saved flag takes priority over the constructor value, and it is read before the views
        // are configured so that setDataTable and applyIsEditableProperty see it.
        savedInstanceState?.let { isEditable = it.getBoolean(EXTRA_IS_EDITABLE, isEditable) }

        // Stored items are loaded and the in-memory view model is attached only on a fresh start;
        // after recreation the items come from the bundle in onViewStateRestored.
        if (savedInstanceState == null) {
            // Editing reuses the stored document's id; creating generates a new id that items are
            // tagged with until the document is saved.
            warehouseDocumentId = if (warehouseDocumentEntity != null)
                warehouseDocumentEntity?._id
            else EntityId()

            listWarehouseDocumentItems.addAll(
                    WarehouseDocumentItemAdapter().findAll(warehouseDocumentId)
            )

            warehouseDocumentId?.let {
                dataTableWarehouseDocumentItems.setViewModel(
                        WarehouseDocumentItemsMemoryViewModel(listWarehouseDocumentItems),
                        this
                )
            }
        }
        // The partner list must be filled before initializePartnerPicker builds its adapter over
        // it.
        reloadPartners()
        initializePartnerPicker()
        // This selects the first receipt type. setDataTable runs afterwards and, through
        // configureDialog and populateData, replaces that choice with an existing document's type.
        initializeReceiptTypePicker()

        setDataTable()
        // Runs last, so the disabled and hidden states apply to views that are already set up. It
        // never re-enables anything.
        applyIsEditableProperty()
    }

    open fun applyIsEditableProperty() {
        if (!isEditable) {
            warehouseDocumentName?.isEnabled = false
            incomingReceiptSpinner?.isEnabled = false
            partnerInputLayout?.isEnabled = false
            partnerPicker?.isEnabled = false
            warehouseDocumentDate?.isEnabled = false
            warehouseDocumentTime?.isEnabled = false
            saveButton?.visibility = View.GONE
            addNewItem?.visibility = View.GONE
        }
    }

    private fun setDataTable() {
        // The table receives the fragment's formatters, model and editability so it can format and
        // render rows for an incoming receipt.
        dataTableWarehouseDocumentItems?.apply {
            numberFormatter = this@IncomingReceiptDialogFragment.numberFormatter
            dateFormatter = this@IncomingReceiptDialogFragment.dateFormatter
            ecrModel = this@IncomingReceiptDialogFragment.ecrModel
            isEditable = this@IncomingReceiptDialogFragment.isEditable
            type = WarehouseDocumentType.INCOMING_RECEIPT
        }
        if (isEditable) {
            // Tapping a row reopens the item dialog with that entity, so the item can be edited in
            // place.
            dataTableWarehouseDocumentItems?.primaryAction = { _, entity ->
                warehouseDocumentId?.let {
                    openAddWarehouseDocumentItemDialog(it, entity)
                }
            }

            // An item never saved (null _id) is dropped from the list outright. A stored item is
            // only flagged removed, so that updateItemsToWarehouseDocument sends removed=true and
            // editStockAmount takes its quantity back out of stock.
            dataTableWarehouseDocumentItems?.deleteAction = { _, entity ->
                if (entity._id == null) {
                    listWarehouseDocumentItems.remove(entity)
                }
                else {
                    entity.removed = true
                }
                updateDataTable()
            }
        }
        // configureDialog, which fills the fields and wires the buttons and date pickers, runs
        // only while a context is attached.
        context?.let {
            configureDialog(it)
        }
        updateDataTable()
    }

    /**
     * Clears and refills the same list object instead of replacing it, so the whisperer and
     * adapter that hold it see the new contents. For example, with stored suppliers A and B the
     * list becomes "-", A, B, "+".
     */
    private fun reloadPartners() {
        // addNewPartner carries the NO_PARTNER name and newPartner the ADD_NEW_PARTNER name;
        // neither has been stored.
        val addNewPartner = PartnerEntity().run{ name = NO_PARTNER; this }
        val newPartner = PartnerEntity().run{ name = ADD_NEW_PARTNER; this }

        val partners: Sequence<PartnerEntity> = PartnerAdapter().findAllSuppliers()

        partnerList.clear()
        partnerList.add(addNewPartner)

        for (partner in partners) {
            partnerList.add(partner)
        }
        partnerList.add(newPartner)
    }

    /**
     * Does nothing for a new document. For an existing one it shows the stored number and type,
     * and looks the supplier up by supplierId; a null supplierId leaves partner null and the
     * picker showing "-".
     */
    open fun populateData() {
        warehouseDocumentEntity?.let { document ->
            warehouseDocumentName.setText(document.warehouseDocumentNumber)
            incomingReceiptSpinner?.selectItem(document.incomingReceiptType)
            val supplier = document.supplierId?.let { PartnerAdapter().findPartnerById(it) }
            partner = supplier
            partnerWhisperer?.selectedItem = supplier
            partnerPicker.setText(partner?.toString() ?: NO_PARTNER)
        }
        if (warehouseDocumentEntity != null)
            setStringsForEditingDocument()
    }

    /**
     * Cancel closes the dialog with dataChanged=false. Add New Item opens the item dialog with a
     * null entity, meaning a new item.
     */
    private fun configureDialog(context: Context) {
        populateData()
        saveButton?.setOnClickListener { saveDocument() }
        cancelButton?.setOnClickListener { showClosingDialog(false) }
        addNewItem?.setOnClickListener {
            warehouseDocumentId?.let {
                openAddWarehouseDocumentItemDialog(it, null)
            }
        }
        configureDatePicker(context)
    }

    /**
     * Switches the title and the save button to their editing texts. It is also called after
     * restore, because a recreated fragment starts with a null document.
     */
    private fun setStringsForEditingDocument(){
        titleTextView?.text = context?.getString(R.string.incoming_receipt_edit_title)
        saveButton?.text = context?.getString(R.string.button_save)
    }

    /**
     * The spinner offers every TypeOfIncomingReceipt value and starts on the first one.
     */
    private fun initializeReceiptTypePicker() {
        val receiptTypes = TypeOfIncomingReceipt.values().toMutableList() as ArrayList<TypeOfIncomingReceipt>
        incomingReceiptSpinner?.apply {
            setList(receiptTypes)
            selectItem(receiptTypes[0])
        }
    }

    /**
     * The whisperer filters partnerList as the user types in partnerPicker, and shows errors in
     * partnerInputLayout.
     */
    private fun initializePartnerPicker() {
        val adapter = WhispererAdapter<PartnerEntity>(hostActivity(), R.layout.holder_spinner_item, partnerList)
        partnerWhisperer = Whisperer<PartnerEntity>(hostActivity(),
                partnerPicker, partnerInputLayout)

        // A picked supplier's name is written into the field and stored as partner, and the
        // keyboard is hidden.
        partnerWhisperer?.onSelectItem = {
            val selectedPartner = partnerWhisperer?.selectedItem as PartnerEntity
            partnerPicker.setText(selectedPartner.name)
            hostActivity().hideKeyboard(partnerPicker)
            partner = selectedPartner
        }

        // Choosing the add entry clears the field and asks the presenter to open the partner
        // dialog; a created partner is handled by onPartnerDialogComplete.
        partnerWhisperer?.onAddItem = {
            partnerPicker?.setText(EMPTY)
            presenter.openPartnerDialog()
        }
        // partner is a public var, so a value set before the view exists is shown here; otherwise
        // the field shows "-".
        if (partner != null) {
            partnerWhisperer?.selectedItem = partner
            partnerPicker.setText(partner.toString())
        }
        else
            partnerPicker.setText(NO_PARTNER)

        partnerWhisperer?.list = partnerList

        partnerWhisperer?.initializeWhisperer(adapter)

    }
    /**
     * Making this fragment the target lets PartnersDialogFragment report its result back to this
     * dialog.
     */
    override fun openPartnerDialog() {
        val partnersDialog = PartnersDialogFragment()
        partnersDialog.show(parentFragmentManager, "PartnersFragmentPartnersDialogFragment")
        partnersDialog.setTargetFragment(this, 0)
    }
    /**
     * The item dialog receives the document id and the item (null for a new one) as serializable
     * arguments. Its target is this fragment, whose onAddItem and onEditItem handle the result.
     */
    open fun openAddWarehouseDocumentItemDialog(
            warehouseDocumentId: EntityId,
            warehouseDocumentItemEntity: WarehouseDocumentItemEntity?) {

        val addWarehouseDocumentItemDialogFragment
                = AddIncomingReceiptItemDialogFragment()

        addWarehouseDocumentItemDialogFragment.apply {
            setTargetFragment(this@IncomingReceiptDialogFragment, 0)
            arguments = Bundle().apply {
                putSerializable("warehouseDocumentId", warehouseDocumentId)
                putSerializable("warehouseDocumentItemEntity", warehouseDocumentItemEntity)
            }
        }
        addWarehouseDocumentItemDialogFragment.show(parentFragmentManager,
                "IncomingReceiptDialogAddWarehouseItemDialogFragment")

    }

    /**
     * The calendar starts at the stored document date, or at the current time for a new document.
     * Year, month, day, hour and minute are captured once, so the pickers always open at these
     * starting values rather than at the last value picked.
     */
    private fun configureDatePicker(context: Context) {
        val calendar = Calendar.getInstance()
        warehouseDocumentEntity?.warehouseDocumentDate?.let { calendar.time = it }
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)

        // Both listeners change the same calendar, so a picked date keeps the earlier picked time
        // and the reverse. monthOfYear is zero-based, matching Calendar.MONTH.
        val dateSetListener = DatePickerDialog.OnDateSetListener { _, year_ , monthOfYear, dayOfMonth ->
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            calendar.set(Calendar.MONTH, monthOfYear)
            calendar.set(Calendar.YEAR, year_)
            dateOnWarehouseDocument = calendar.time
            warehouseDocumentDate.setText(this@IncomingReceiptDialogFragment.dateFormatter.formatShortDate(context, dateOnWarehouseDocument))

        }

        val timeSetListener = TimePickerDialog.OnTimeSetListener { _, hour, minute ->
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
            dateOnWarehouseDocument = calendar.time
            warehouseDocumentTime?.setText(dateFormatter.format(dateOnWarehouseDocument, DateFormats.TIME_SHORT))
        }
        // Sets the starting value of dateOnWarehouseDocument and shows it in both fields before
        // any picker is used.
        val date = warehouseDocumentEntity?.warehouseDocumentDate ?: calendar.time
        dateOnWarehouseDocument = date

        warehouseDocumentDate.setText(dateFormatter.formatShortDate(context, dateOnWarehouseDocument))

        warehouseDocumentTime.setText(dateFormatter.format(dateOnWarehouseDocument, DateFormats.TIME_SHORT))

        warehouseDocumentDate?.setOnClickListener {
            val dialog = DatePickerDialog(hostActivity(), R.style.ECRDesign_datepicker, dateSetListener, year, month, day)
            // Only an existing document dated in the past caps the picker at today; a new document
            // has no upper limit.
            if(warehouseDocumentEntity?.warehouseDocumentDate?.before(Date()) == true)
                dialog.datePicker.maxDate = Date().time
            dialog.show()
        }

        warehouseDocumentTime?.setOnClickListener {
            // The false argument selects 12-hour mode in TimePickerDialog.
            TimePickerDialog(hostActivity(), timeSetListener, hour, minute, false).show()
        }
    }

    /**
     * Disables the save button first to block repeated taps. Each failing path re-enables it,
     * whether validation fails or a save callback reports an error.
     */
    protected open fun saveDocument() {
        var alertDialogHasItems = true
        var validEnteredData: Boolean
        // Refreshes the suppliers from storage and hands the whisperer the rebuilt list.
        reloadPartners()
        partnerWhisperer?.list = partnerList
        saveButton?.isEnabled = false
        validEnteredData = true
        // A name made only of spaces or line breaks counts as empty. For example, "  \n " trims
        // and strips down to "".
        if (warehouseDocumentName?.text?.toString()?.trim()?.replace("\n", "")?.isEmpty() == true) {
            warehouseDocumentNameInputLayout?.error = getString(R.string.error_field_empty)
            validEnteredData = false
        }
        else
            warehouseDocumentNameInputLayout?.error = null

        // Uses the adapter's count, which includes only items that are not removed. An empty table
        // shows an error snack and blocks the save.
        dataTableWarehouseDocumentItems?.apply{
            adapter?.let {
                if (it.itemCount == 0){
                    this@IncomingReceiptDialogFragment.context?.let {
                        Snack.build(it, dialog?.window)
                            .setText(getString(R.string.incoming_receipt_empty_datatable_msg))
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .setAboveDialogFooterElements()
                            .show()
                    }
                    alertDialogHasItems = false
                }
            }
        }
        // Without a last inventory date the check is false. A document dated before that inventory
        // shows a warning and blocks the save.
        val userSelectedDocumentDateBeforeInventory =
                ecrModel.warehouseDocumentProvider.lastInventoryDate?.let {
                    dateOnWarehouseDocument.before(it)
                }?: false

        if (userSelectedDocumentDateBeforeInventory) {
            context?.let {
                Snack.build(it, dialog?.window)
                        .setText(getString(R.string.document_before_last_inventory_warning))
                        .setBackgroundColor(Snack.COLOR_WARNING)
                        .setAboveDialogFooterElements()
                        .show()
            }
            validEnteredData = false
        }
        // Empty picker text or "-" turns partner into a blank PartnerEntity with a fresh id and
        // empty strings. That id and those blank supplier fields are what the save writes.
        val partnerName = partnerPicker.text.toString()
        if(partnerName.isEmpty() || partnerName == NO_PARTNER){
            partner = PartnerEntity()
            partner?._id = EntityId()
            partner?.name = ""
            partner?.addressLine1 = ""
            partner?.vatId = ""
            partner?.companyId = ""
        }

        //---------------------------------------------------Saving-------------------------------------------------

        if (validEnteredData && alertDialogHasItems)
            // A new document is handed to the presenter with the pre-generated id. An existing
            // document goes to updateWarehouseDocument(true), which first compares it with the
            // last inventory date.
            if(warehouseDocumentEntity == null)
                presenter.createWarehouseDocument(warehouseDocumentId, ecrModel)
            else
                updateWarehouseDocument(true)
        else
            saveButton.isEnabled = true
    }


    /**
     * Returns true when the picker text matches a partnerList name, ignoring case, and sets or
     * clears the field error to match. For example, "acme" matches "ACME".
     */
    private fun validateSelection(): Boolean {

        val itemIsInvalid: Boolean = !enteredTextExistsInList(partnerPicker.text.toString())
        return if (itemIsInvalid) {
            partnerInputLayout.error = context?.getString(R.string.whisperer_error_msg)
            false
        } else {
            partnerInputLayout.error  = null
            true
        }
    }
    private fun enteredTextExistsInList(text: String): Boolean {
        for (partner in partnerList) {
            // Empty text returns true at the first entry. With an empty partnerList the loop body
            // never runs, so any text, empty or not, returns false.
            if (partner.name.equals(text, ignoreCase = true) || text.isEmpty()) {
                return true
            }
        }
        return false
    }

    /**
     * These getters let the presenter read the dialog's current values. The supplier receipt
     * number and the delivered and paid flags come from the inherited implementations.
     */
    override fun getWarehouseDocumentName(): String = this.warehouseDocumentName?.text.toString()

    override fun getTypeOfIncomingReceipt(): TypeOfIncomingReceipt? = this.incomingReceiptSpinner?.getSelectedItem<TypeOfIncomingReceipt>()

    override fun getWarehouseDocumentPartner(): PartnerEntity? = this.partner

    override fun getDocumentDate(): Date = dateOnWarehouseDocument

    override fun getWarehouseSupplierReceiptNumber(): String? = super.getWarehouseSupplierReceiptNumber()


    override fun getDeliveredReceipt(): Boolean = super.getDeliveredReceipt()

    override fun getPaidReceipt(): Boolean = super.getPaidReceipt()

    /**
     * Shows the snack over this dialog's window, above its footer, and only while a context is
     * attached.
     */
    override fun showSnackMessage(message: String, color: Int) {
        context?.let {
            Snack.build(it, dialog?.window)
                .setText(message)
                .setBackgroundColor(color)
                .setAboveDialogFooterElements()
                .show()
        }
    }

    override fun setPresenter(presenter: IncomingReceiptPresenter.IncomingReceiptDialog) {
        this.presenter = presenter
    }

    override fun createPresenter(): IncomingReceiptPresenter.IncomingReceiptDialog = IncomingReceiptPresenterImpl.IncomingReceiptDialog(this)

    /**
     * Saves every visible item. On success it closes with dataChanged=true; on error it re-enables
     * save and posts the error snack through MainThreadExecutor.
     */
    override fun addNewWarehouseDocumentItem() {
        addItemsToWarehouseDocument { warehouseDocumentItemError ->
            if (warehouseDocumentItemError == null){
                showClosingDialog(true)
            } else {
                saveButton.isEnabled = true
                MainThreadExecutor().execute {
                    context?.let {
                        Snack.build(it, dialog?.window)
                            .setText(warehouseDocumentItemError.message.toString())
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .setAboveDialogFooterElements()
                            .show()
                    }
                }
            }
        }
    }

    /**
     * Counts one completion per item through checkCompletion and calls the callback only when that
     * count equals the list size. A product price error is only recorded, so each item is counted
     * once, by the stock callback.
     */
    open fun addItemsToWarehouseDocument(completion: (error: ECRError?) -> Unit) {

        // Reads the adapter's current list, which holds only items that are not removed, so
        // removed items are never added.
        val warehouseDocumentItems =
                dataTableWarehouseDocumentItems.adapter.currentList
        var amountReturned = 0
        val listSize = warehouseDocumentItems?.size ?: 0
        var returnedError: ECRError? = null

        // For example, with three items the completion fires on the third counted callback. Each
        // item counts once, either from its stock callback or from its add error.
        val checkCompletion : () -> Unit = {
            amountReturned++
            if (amountReturned == listSize)
                completion(returnedError)
        }

        warehouseDocumentItems?.forEach { item ->

            val product : ProductCatalogItemEntity? =
                    item.productId?.let { ecrModel.productProvider.getProductById(it) }

            //change product price
            val oldProductBuyingPrice = product?.buyingPrice
            val oldProductSellingPrice = product?.price
            // BigDecimal != compares through equals, which also compares scale, so a stored 10.0
            // and an entered 10.00 count as a price change.
            val priceChanged = oldProductBuyingPrice != item.grossCostPrice || oldProductSellingPrice != item.grossSellingPrice
            // Compares with the current instant, not the start of today, and passes the result to
            // the provider as the item's updated flag.
            val documentDateIsBeforeToday = dateOnWarehouseDocument.before(Date())

            ecrModel.warehouseDocumentItemProvider.add(
                entity = item,
                warehouseDocumentId = warehouseDocumentId,
                productId = item.productId,
                productName = item.productName,
                measuringUnitId = item.measuringUnitId,
                measuringUnitName = item.measuringUnitName,
                quantity = item.quantity,
                netCostPrice = item.netCostPrice,
                grossCostPrice = item.grossCostPrice,
                netSellingPrice = item.netSellingPrice,
                grossSellingPrice = item.grossSellingPrice,
                marginPercentage = item.marginPercentage,
                inputVatPercentageRate = item.inputVatPercentageRate,
                inputVatAmount = item.inputVatAmount,
                updated = documentDateIsBeforeToday
            ) { updatedWarehouseItem, error ->
                if (error == null) {
                    // Stock is adjusted only after the item is stored, using the entity the
                    // provider returns.
                    addStockAmount(updatedWarehouseItem) { stockError ->
                        stockError?.let { returnedError = it }
                        checkCompletion()
                    }

                    product?.let { productCatalogItemEntity ->
                        changeProductPrice(
                            product = productCatalogItemEntity,
                            priceIsChanged = priceChanged,
                            oldProductBuyingPrice = oldProductBuyingPrice,
                            oldProductSellingPrice = oldProductSellingPrice,
                            grossCostPrice = item.grossCostPrice,
                            grossSellingPrice = item.grossSellingPrice,
                            completion = { priceError ->
                                if (priceError != null) {
                                    // A price change never calls checkCompletion, so it does not
                                    // move the counter.
                                    returnedError = priceError
                                }
                            }
                        )
                    }
                } else {
                    // A failed add skips the stock and price changes for that item but still
                    // counts it toward completion.
                    returnedError = error
                    checkCompletion()
                }
            }
        }

        // With no items nothing calls checkCompletion, so the completion is called here directly
        // with a null error.
        if (listSize == 0)
            completion(returnedError)

    }

    /**
     * Does nothing when the prices are unchanged, and in that case completion is never called.
     * Otherwise it writes the new selling and buying prices and a margin from marginCalculator
     * (null when there is no calculator), keeping the product's other flags, with a null
     * productForSale written as false.
     */
    open fun changeProductPrice(
            product: ProductCatalogItemEntity,
            priceIsChanged: Boolean,
            oldProductBuyingPrice: BigDecimal?,
            oldProductSellingPrice: BigDecimal?,
            grossCostPrice: BigDecimal?,
            grossSellingPrice: BigDecimal?,
            completion: (ECRError?) -> Unit
    ) {
        if (priceIsChanged)
            ecrModel.productProvider.update(
                entity = product,
                price = grossSellingPrice,
                buyingPrice = grossCostPrice,
                margin = ecrModel.marginCalculator?.getMarkup(grossCostPrice, grossSellingPrice),
                isVolatilePrice = product.isVolatilePrice,
                productForSale = product.isProductForSale ?: false,
                returnablePackaging = product.returnablePackaging,
                variationsEnabled = product.variationsEnabled
            ) { _, error: ECRError? ->
                if (error == null) {
                    // Only after a successful product update is the price change recorded against
                    // this document, with the old and new values of both prices.
                    ecrModel.priceChangeProvider.addPriceChange(
                            productId = product._id,
                            warehouseDocumentId = warehouseDocumentId,
                            oldBuyingPrice = oldProductBuyingPrice,
                            newBuyingPrice = grossCostPrice,
                            oldSellingPrice = oldProductSellingPrice,
                            newSellingPrice = grossSellingPrice
                    ) { _, priceChangeError ->
                        completion(priceChangeError)
                    }
                }
            }
    }

    /**
     * Adds the item's quantity to the product's stock. An item without a productId, or a null
     * entity, changes nothing, and the completion is called in every case.
     */
    private fun addStockAmount(warehouseDocumentItemEntity: WarehouseDocumentItemEntity?, completion: (ECRError?) -> Unit) {
        var returnedError: ECRError? = null
        // A document dated after now leaves stock unchanged and dismisses the dialog.
        if (dateOnWarehouseDocument > DateUtils.now()) {
            dismiss()
        } else {
            warehouseDocumentItemEntity?.let {item ->
                item.productId?.let{
                    ecrModel.stockProvider.updateStockAmount(
                            productId = it,
                            differenceAmount = item.quantity) { _, stockError ->
                        returnedError = stockError
                    }
                }
            }
        }
        completion(returnedError)
    }

    /**
     * The dialog cannot be cancelled by tapping outside it. OK saves while skipping the inventory
     * check, and Cancel only closes the alert, because the caller has already re-enabled save.
     */
    open fun showInventoryWarningDialog() {
        context?.let {
            AlertDialog.Builder(it, R.style.ECRAlertDialogs).apply {
                setTitle(it.getString(R.string.inventory_dialog_warning_title))
                setMessage(it.getString(R.string.inventory_dialog_warning_msg))
                setCancelable(false)
                setPositiveButton(it.getString(android.R.string.ok)) { _, _ ->
                    updateWarehouseDocument(false)
                }
                setNegativeButton(it.getString(android.R.string.cancel)){
                    _, _ -> null
                }
                setIcon(resources.getDrawable(R.drawable.ic_warning, null))
            }.create().apply {
                show()
            }
        }
    }

    /**
     * The inventory check uses the stored document date, not a newly picked one. For example, if
     * the last inventory is later than the stored date, the warning dialog opens and nothing is
     * written until OK is pressed.
     */
    open fun updateWarehouseDocument(checkInventory: Boolean) {
        if (checkInventory) {
            val lastInventoryDate = ecrModel.warehouseDocumentProvider.lastInventoryDate
            if (lastInventoryDate?.after(warehouseDocumentEntity?.warehouseDocumentDate) == true) {
                showInventoryWarningDialog()
                saveButton.isEnabled = true
                return
            }
        }
        // The name and type are read from the views at save time, not from the stored entity.
        val warehouseDocumentName=  warehouseDocumentName?.text.toString()
        val incomingReceiptType = this.incomingReceiptSpinner?.getSelectedItem<TypeOfIncomingReceipt>()

        warehouseDocumentEntity?.let {
            // The supplier fields are copied from partner, so the blank partner made in
            // saveDocument writes empty strings with its fresh id. The current user is recorded as
            // the editor.
            ecrModel.warehouseDocumentProvider.update(
                    document = it,
                    name = warehouseDocumentName,
                    incomingReceiptType = incomingReceiptType,
                    warehouseDocumentDate = dateOnWarehouseDocument,
                    supplierId = partner?._id,
                    supplierVatId = partner?.vatId,
                    supplierName = partner?.name,
                    supplierAddress = partner?.addressLine1,
                    supplierCompanyId = partner?.companyId,
                    userId = ecrModel.userService.currentUser?._id,
                    completion = {warehouseDocumentEntity: WarehouseDocumentEntity?, warehouseDocumentError: ECRError? ->
                if (warehouseDocumentError != null){
                    // A header error re-enables save and leaves the items untouched.
                    saveButton?.isEnabled = true
                    context?.let {
                        Snack.build(it, dialog?.window)
                                .setText(warehouseDocumentError.message.toString())
                                .setBackgroundColor(Snack.COLOR_ERROR)
                                .setAboveDialogFooterElements()
                                .show()
                    }
                }
                else {
                    // Items are written only after the header succeeds; a full success closes the
                    // dialog with dataChanged=true.
                    updateItemsToWarehouseDocument { itemsError ->
                        if (itemsError == null) {
                            showClosingDialog(true)
                        } else {
                            saveButton?.isEnabled = true
                            showSnackMessage(itemsError.message.toString(), Snack.COLOR_ERROR)
                        }
                    }
                }
            })}
    }

    /**
     * Used while editing for items that have no _id yet. An add error shows a snack and completes
     * right away; otherwise the stock callback completes, and a price error is recorded in
     * returnedError.
     */
    open fun addSingleItemToWarehouseDocument(
            warehouseDocumentItem: WarehouseDocumentItemEntity,
            completion: (error: ECRError?) -> Unit) {
        var returnedError: ECRError? = null
        val product : ProductCatalogItemEntity? =
                warehouseDocumentItem.productId?.let { ecrModel.productProvider.getProductById(it) }

        val oldProductBuyingPrice = product?.buyingPrice
        val oldProductSellingPrice = product?.price
        val priceChanged = oldProductBuyingPrice != warehouseDocumentItem.grossCostPrice || oldProductSellingPrice != warehouseDocumentItem.grossSellingPrice
        // Like the batch path, this passes whether the document date is before now as the updated
        // flag.
        val documentDateIsBeforeToday = dateOnWarehouseDocument.before(Date())


        ecrModel.warehouseDocumentItemProvider.add(
                warehouseDocumentItem,
                warehouseDocumentId,
                productId = warehouseDocumentItem.productId,
                productName = warehouseDocumentItem.productName,
                measuringUnitId = warehouseDocumentItem.measuringUnitId,
                measuringUnitName = warehouseDocumentItem.measuringUnitName,
                quantity = warehouseDocumentItem.quantity,
                netCostPrice = warehouseDocumentItem.netCostPrice,
                grossCostPrice = warehouseDocumentItem.grossCostPrice,
                netSellingPrice = warehouseDocumentItem.netSellingPrice,
                grossSellingPrice = warehouseDocumentItem.grossSellingPrice,
                marginPercentage = warehouseDocumentItem.marginPercentage,
                inputVatPercentageRate = warehouseDocumentItem.inputVatPercentageRate,
                inputVatAmount = warehouseDocumentItem.inputVatAmount,
                updated = documentDateIsBeforeToday
        ) { entity, error ->
            if (error != null){
                context?.let {
                    Snack.build(it, dialog?.window)
                            .setText(error.message.toString())
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .setAboveDialogFooterElements()
                            .show()
                }
                completion(error)
            }
            else {
                addStockAmount(entity) { stockError ->
                    stockError?.let { returnedError = it }
                    completion(returnedError)
                }

                product?.let {productCatalogItemEntity ->
                    changeProductPrice(
                            product = productCatalogItemEntity,
                            priceIsChanged = priceChanged,
                            oldProductBuyingPrice = oldProductBuyingPrice,
                            oldProductSellingPrice = oldProductSellingPrice,
                            grossCostPrice = warehouseDocumentItem.grossCostPrice,
                            grossSellingPrice = warehouseDocumentItem.grossSellingPrice,
                            completion = { priceError ->
                                priceError?.let { returnedError = it }
                            }
                    )
                }
            }
        }

    }

    // Quantity of the last already updated item of the same product in the stored document
    private fun findOldUpdatedWarehouseDocumentItemQuantity(warehouseDocumentItemEntity: WarehouseDocumentItemEntity?): BigDecimal? {
        val storedItems = warehouseDocumentItemEntity?.warehouseDocumentId?.let {
            ecrModel.warehouseDocumentItemProvider.find(it)
        }
        // Starts at ZERO, so when no stored item matches, zero is returned as the previous
        // quantity.
        var oldQuantity: BigDecimal? = BigDecimal.ZERO
        storedItems?.forEach {
            // Only stored items of the same product with updated == true count, and the last match
            // wins. For example, matches with quantities 5 and then 3 return 3.
            if (warehouseDocumentItemEntity?.productId == it.productId && it.updated == true)
                oldQuantity = it.quantity
        }
        return oldQuantity
    }

    /**
     * Walks the whole master list, including removed items, unlike addItemsToWarehouseDocument.
     * Stored items are updated, which carries their removed flag, and new items are added; each
     * item counts once toward completion.
     */
    open fun updateItemsToWarehouseDocument(completion: (error: ECRError?) -> Unit) {

        var amountReturned = 0
        var returnedError: ECRError? = null
        val listItemsSize = listWarehouseDocumentItems.size

        // With no items the completion is called at once with a null error.
        if (listItemsSize == 0){
            completion(returnedError)
            return
        }

        val checkCompletion : () -> Unit = {
            amountReturned++
            if (amountReturned == listItemsSize)
                completion(returnedError)
        }

        listWarehouseDocumentItems.forEach { item ->
            val product : ProductCatalogItemEntity? =
                    item.productId?.let { ecrModel.productProvider.getProductById(it) }

            val oldProductBuyingPrice = product?.buyingPrice
            val oldProductSellingPrice = product?.price
            val priceChanged = oldProductBuyingPrice != item.grossCostPrice || oldProductSellingPrice != item.grossSellingPrice

            // A non-null _id means the item is already stored, so it is updated rather than added.
            if (item._id != null) {

                // Read before the update call, so it reflects the quantity stored before this
                // save.
                val oldQuantity = findOldUpdatedWarehouseDocumentItemQuantity(item)

                val documentDateIsBeforeToday = dateOnWarehouseDocument.before(Date())

                ecrModel.warehouseDocumentItemProvider.update(
                    item,
                    productId = item.productId,
                    productName = item.productName,
                    quantity = item.quantity,
                    netCostPrice = item.netCostPrice,
                    grossCostPrice = item.grossCostPrice,
                    netSellingPrice = item.netSellingPrice,
                    grossSellingPrice = item.grossSellingPrice,
                    marginPercentage = item.marginPercentage,
                    inputVatPercentageRate = item.inputVatPercentageRate,
                    inputVatAmount = item.inputVatAmount,
                    removed = item.removed,
                    updated = documentDateIsBeforeToday,
                    completion = { updatedWarehouseDocumentItem: WarehouseDocumentItemEntity?,
                                   warehouseDocumentItemError: ECRError? ->
                        if (warehouseDocumentItemError == null) {
                            // Stock moves from the earlier quantity to the new one, or the item's
                            // quantity is taken out when it is flagged removed.
                            editStockAmount(updatedWarehouseDocumentItem, oldQuantity) { stockError ->
                                stockError?.let { returnedError = it }
                                checkCompletion()
                            }

                            product?.let {productCatalogItemEntity ->
                                changeProductPrice(
                                        product = productCatalogItemEntity,
                                        priceIsChanged = priceChanged,
                                        oldProductBuyingPrice = oldProductBuyingPrice,
                                        oldProductSellingPrice = oldProductSellingPrice,
                                        grossCostPrice = item.grossCostPrice,
                                        grossSellingPrice = item.grossSellingPrice,
                                        completion = { priceError ->
                                            if (priceError != null) {
                                                returnedError = priceError
                                            }
                                        }
                                )
                            }
                        } else {
                            returnedError = warehouseDocumentItemError
                            checkCompletion()
                        }
                    }
                )
            } else {
                // An item added during editing has no _id, so it goes through the single-item add
                // path, which also adds its stock.
                addSingleItemToWarehouseDocument(
                        warehouseDocumentItem = item,
                        completion = { addError ->
                            addError?.let { returnedError = it }
                            checkCompletion()
                        }
                )
            }
        }
    }

    /**
     * Future-dated documents skip stock and dismiss the dialog. A removed item has its quantity
     * subtracted, and any other item changes stock from oldItemQuantity to its new quantity. The
     * completion is called in every case.
     */
    private fun editStockAmount(warehouseDocumentItemEntity: WarehouseDocumentItemEntity?, oldItemQuantity: BigDecimal?, completion: (ECRError?) -> Unit) {
        var returnedError: ECRError? = null
        if (dateOnWarehouseDocument > DateUtils.now()) {
            dismiss()
        } else {
            warehouseDocumentItemEntity?.let {wdiEntity ->
                wdiEntity.productId?.let{
                    if (wdiEntity.removed == true) {
                        deleteStockAmount(wdiEntity) { deleteError ->
                            returnedError = deleteError
                        }
                    } else {
                        ecrModel.stockProvider.editStockAmount(
                                productId = it,
                                previousAmount = oldItemQuantity,
                                newAmount = wdiEntity.quantity) { _, editError ->
                            returnedError = editError
                        }
                    }
                }
            }
        }
        completion(returnedError)
    }

    /**
     * Subtracts the item's quantity from stock only when the document date is not after now. For
     * example, a quantity of 4 becomes a difference of -4; a null quantity passes null.
     */
    private fun deleteStockAmount(warehouseDocumentItemEntity: WarehouseDocumentItemEntity, completion: (ECRError?) -> Unit) {
        var returnedError: ECRError? = null
        if (dateOnWarehouseDocument <= DateUtils.now()) {

            warehouseDocumentItemEntity.productId?.also { catalogItemId ->
                ecrModel.stockProvider.updateStockAmount(
                        productId = catalogItemId,
                        differenceAmount = warehouseDocumentItemEntity.quantity?.negate()) { _, stockError ->
                    returnedError = stockError
                }
            }
        }
        completion(returnedError)
    }

    /**
     * Notifies the target fragment, when it implements IWarehouseDocumentDialogFragmentDelegate,
     * through MainThreadExecutor. dataChanged=true sends true and the "saved" text; false sends
     * false and null. The dialog is dismissed right after the notification is posted.
     */
    fun showClosingDialog(dataChanged: Boolean = false){
        if (dataChanged) {
            MainThreadExecutor().execute {
                context?.let {
                    val resultMessage = getString(R.string.saved)
                    if (targetFragment is IWarehouseDocumentDialogFragmentDelegate)
                        (targetFragment as IWarehouseDocumentDialogFragmentDelegate)
                                .onDialogClosed(this, true, resultMessage)
                }
            }
        } else {
            MainThreadExecutor().execute {
                context?.let {
                    if (targetFragment is IWarehouseDocumentDialogFragmentDelegate)
                        (targetFragment as IWarehouseDocumentDialogFragmentDelegate)
                                .onDialogClosed(this, false, null)
                }
            }
        }
        dismiss()
    }

    /**
     * An item matching an existing one by name, product id and VAT rate is merged. A removed match
     * is revived with the new quantity, so a removed 2 plus 3 gives 3. A visible match adds the
     * quantities, so 2 plus 3 gives 5. Otherwise the entity is tagged with this document's id and
     * appended.
     */
    override fun onAddItem(entity: WarehouseDocumentItemEntity?) {

        var wasAdded = false
        for (item in listWarehouseDocumentItems) {
            if (areItemsTheSame(item, entity)) {
                if (item.removed == true) {
                    item.removed = false
                    item.quantity = entity?.quantity
                } else {
                    item.quantity = item.quantity?.add(entity?.quantity)
                }
                wasAdded = true
                break
            }
        }

        if (!wasAdded && entity != null) {
            entity.warehouseDocumentId = warehouseDocumentId
            listWarehouseDocumentItems.add(entity)
        }

        updateDataTable()
    }
    /**
     * Items are the same only when productName, productId and inputVatPercentageRate are all
     * equal; a product added at a different VAT rate stays a separate row.
     */
    private fun areItemsTheSame(existingItem: WarehouseDocumentItemEntity, itemToAdd: WarehouseDocumentItemEntity?) : Boolean {
        return existingItem.productName == itemToAdd?.productName &&
                existingItem.productId == itemToAdd?.productId &&
                existingItem.inputVatPercentageRate == itemToAdd?.inputVatPercentageRate
    }

    /**
     * The edited entity is not looked up in the list; the adapter is only redrawn.
     */
    override fun onEditItem(entity: WarehouseDocumentItemEntity?) {
        dataTableWarehouseDocumentItems.adapter.notifyDataSetChanged()
    }

    /**
     * When the master list is empty, it is first filled from the adapter's current list, so the
     * bundle carries whatever the table shows.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(EXTRA_INCOMING_RECEIPT_ID, warehouseDocumentId)
        outState.putSerializable(EXTRA_INCOMING_RECEIPT, warehouseDocumentEntity)
        outState.putSerializable(EXTRA_INCOMING_RECEIPT_PARTNER, partner)
        if (listWarehouseDocumentItems.size == 0) {
            val list = dataTableWarehouseDocumentItems?.adapter?.currentList
            if (list != null) {
                listWarehouseDocumentItems.addAll(list)
            }
        }
        outState.putSerializable(EXTRA_LIST_OF_ITEMS, listWarehouseDocumentItems)
        outState.putSerializable(EXTRA_INCOMING_RECEIPT_TYPE, this.incomingReceiptSpinner?.getSelectedItem<TypeOfIncomingReceipt>())
        // The full date and time is saved, but only the date field is refilled on restore.
        outState.putSerializable(EXTRA_INCOMING_RECEIPT_DATE, dateOnWarehouseDocument)
        outState.putBoolean(EXTRA_IS_EDITABLE, isEditable)
        super.onSaveInstanceState(outState)
    }

    /**
     * Runs after onViewCreated. A recreated fragment starts with a null document, so the editing
     * texts are set again here when a document comes back from the bundle.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        (savedInstanceState?.getSerializable(EXTRA_INCOMING_RECEIPT) as? WarehouseDocumentEntity)?.let {
            warehouseDocumentEntity = it
            setStringsForEditingDocument()
        }
        (savedInstanceState?.getSerializable(EXTRA_INCOMING_RECEIPT_ID) as? EntityId)?.let {
            warehouseDocumentId = it
        }
        (savedInstanceState?.getSerializable(EXTRA_INCOMING_RECEIPT_PARTNER) as? PartnerEntity)?.let {
            partner = it
        }
        (savedInstanceState?.getSerializable(EXTRA_LIST_OF_ITEMS) as? ArrayList<WarehouseDocumentItemEntity>)?.let {
            // The restored list replaces the master list field and is pushed to the table straight
            // away.
            listWarehouseDocumentItems = it
            updateDataTable()
        }
        (savedInstanceState?.getSerializable(EXTRA_INCOMING_RECEIPT_TYPE) as? TypeOfIncomingReceipt)?.let {
            incomingReceiptType = it
        }
        (savedInstanceState?.getSerializable(EXTRA_INCOMING_RECEIPT_DATE) as? Date)?.let {
            dateOnWarehouseDocument = it

            // Only the date field is refreshed here; the time field keeps the text set when the
            // view was created.
            context?.run {
                warehouseDocumentDate.setText(this@IncomingReceiptDialogFragment.dateFormatter.formatShortDate(this,
                        dateOnWarehouseDocument))
            }
        }
        // Restores editability, which onViewCreated has already read from the same saved state
        // before setting up the views.
        savedInstanceState?.let{
            isEditable = it.getBoolean(EXTRA_IS_EDITABLE)
        }
        updateDataTable()
    }

    /**
     * Submits only items whose removed flag is not true, so a null flag counts as visible, and
     * then forces a full redraw.
     */
    private fun updateDataTable() {
        dataTableWarehouseDocumentItems.adapter
                .submitAnyList(listWarehouseDocumentItems.filter {
                    it.removed != true
                })
        dataTableWarehouseDocumentItems.adapter.notifyDataSetChanged()
    }

    /**
     * Shows and selects the returned partner and appends it to partnerList so the whisperer can
     * offer it; the next reloadPartners rebuilds that list from the stored suppliers.
     */
    override fun onPartnerDialogComplete(partner: PartnerEntity?, error: Error?, message: String, baseDialog: BaseDialogFragment?) {
        this.partner = partner
        partnerWhisperer?.selectedItem = partner
        partnerPicker.setText(this.partner.toString())
        partner?.let {
            partnerList.add(it)
        }
    }
}
