/*
 * Runs a dialog for creating or viewing a return of goods against an earlier incoming receipt,
 * acting as the view half of a presenter that reads the form through the getters and calls back to
 * toggle saving, show snacks or dismiss. The user picks a past incoming receipt from one table,
 * whose action opens a supplier dialog aimed at this fragment. Once selections exist, updateUI
 * swaps that table for a selected-items table where quantities are edited or rows removed. Form
 * state goes into the saved-state bundle and is restored after the view is rebuilt. Stock updates
 * are subscribed in setDataTable and unsubscribed in onDestroyView.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.returnincomingreceipt

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatAutoCompleteTextView

import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.formatters.DateFormats
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenSettings.partners.PartnerDialogDelegate
import com.torratix.ecr.screenSettings.partners.PartnersDialogFragment
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.items.EditQuantityDialogFragment
import com.torratix.ecr.screenWarehouse.warehouseDocument.ReturnIncomingReceiptSelectedItemsDataTable
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentDataTable
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentViewModel
import com.torratix.ecr.views.Whisperer
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecr.views.tabScreen.WhispererAdapter
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.partners.PartnerAdapter
import com.torratix.ecrmodel.entity.partners.PartnerEntity
import com.torratix.ecrmodel.entity.stock.StockUpdateService
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentAdapter
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView

import java.math.BigDecimal
import java.util.Calendar
import java.util.Date

import org.bson.Document

/**
 * A null entity means a new document; an entity with an _id is a stored one. isEditable false
 * disables the inputs and hides save. Every parameter has a default, so a no-arg constructor
 * exists for recreation; both values then come back from the bundle instead.
 */
open class ReturnIncomingReceiptDialogFragment(
    private var returnIncomingReceiptEntity: WarehouseDocumentEntity? = null,
    private var isEditable: Boolean = true
) : BaseDialogFragment(), ReturnIncomingReceiptView.ReturnIncomingReceiptDialog, StockUpdateService.StockUpdateListener,
    EditQuantityDialogFragment.DismissSelectQuantityDialog, PartnerDialogDelegate {

    /**
     * Created in onCreateView only if setPresenter has not already supplied one.
     */
    private lateinit var presenter: ReturnIncomingReceiptPresenter.ReturnIncomingReceiptDialog

    /**
     * Supplier shown in the partner picker; null is displayed as "-".
     */
    var partner: PartnerEntity? = null
    /**
     * Built by reloadPartners as a "-" entry, the suppliers, then a "+" entry. The Whisperer holds
     * this same list object.
     */
    private var partnerList = mutableListOf<PartnerEntity>()
    /**
     * Id of the stored document, or a fresh EntityId for a new one. It is non-null once
     * configureDialogue has run.
     */
    private var warehouseDocumentId: EntityId? = null
    /**
     * Id of the incoming receipt the selected items come from.
     */
    private var selectedItemsFromId: EntityId? = null
    /**
     * selectedQuantity is kept with the opposite sign to what the quantity dialog shows: entering
     * 3 there stores -3.
     */
    private var selectedItems: MutableList<ReturnIncomingReceiptItemSelection> = mutableListOf()
    /**
     * Items already saved on a stored return document, loaded in setStartingData.
     */
    private var returnedItems = mutableListOf<WarehouseDocumentItemEntity>()
    /**
     * Date and time chosen with the pickers. configureDatePicker overwrites it with the entity
     * date, or with now.
     */
    private var dateOnWarehouseDocument = Date()
    /**
     * Row whose quantity dialog is open. onDismissSelectQuantity uses it and then clears it.
     */
    private var selectedItem: ReturnIncomingReceiptItemSelection? = null
    private var partnerWhisperer: Whisperer<PartnerEntity>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Keeps a presenter injected through setPresenter before the view is created.
        if(!this::presenter.isInitialized) presenter = createPresenter()
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_return_incoming_receipt, container, false)
    }

    /**
     * Order matters. setStartingData sets partner before initializePartnerPicker reads it.
     * applyIsEditableProperty runs last, after every field it disables has been filled.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // isEditable must be restored here, because setSelectedItemsDataTable checks it before
        // onViewStateRestored runs.
        savedInstanceState?.let { isEditable = it.getBoolean(EXTRA_IS_EDITABLE, isEditable) }
        setStartingData()
        configureDialogue()
        setDataTable()
        setSelectedItemsDataTable()

        if(presenter.usePartner()){
            requireView().findViewById<TextInputLayout>(R.id.partnerInputLayout)?.visibility = View.VISIBLE
            reloadPartners()
            initializePartnerPicker()
        } else {
            requireView().findViewById<TextInputLayout>(R.id.partnerInputLayout)?.visibility = View.GONE
        }

        // The ordinal number is preset only for a new document, never for one opened for viewing
        // or editing.
        if(presenter.useCroOrdinalNumber() && returnIncomingReceiptEntity == null){
            presenter.setOrdinalNumber()
        }

        applyIsEditableProperty()
    }

    /**
     * The dialog targets this fragment, which implements PartnerDialogDelegate.
     * onPartnerDialogComplete handles its result.
     */
    override fun openPartnerDialog() {
        PartnersDialogFragment().apply {
            show(this@ReturnIncomingReceiptDialogFragment.parentFragmentManager, "PartnersFragmentPartnersDialogFragment")
            setTargetFragment(this@ReturnIncomingReceiptDialogFragment, 0)
        }
    }

    override fun getWarehouseDocumentPartner(): PartnerEntity? {
        return partner
    }

    /**
     * Counts RETURN_INCOMING_RECEIPT documents dated in the current calendar year and writes count
     * + 1 into the name field. For example, four returns this year gives "5".
     */
    override fun presetOrdinalNumber() {
        // The year is taken from a separate Calendar, then used to build January 1 at 00:00:00 as
        // the window start.
        val year = Calendar.getInstance().get(Calendar.YEAR)
        Calendar.getInstance().apply {
            set(Calendar.YEAR, year)
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.MONTH, Calendar.JANUARY)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
        }.also { calendar ->
            val startDate = calendar.time
            // The same Calendar is reused for the end bound. This is harmless because
            // calendar.time returned a new Date that is no longer tied to it.
            with(calendar){
                set(Calendar.YEAR, year)
                set(Calendar.MONTH, Calendar.DECEMBER)
                set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH))
                set(Calendar.HOUR_OF_DAY, 23)
                set(Calendar.MINUTE, 59)
                set(Calendar.SECOND, 59)
            }
            // Window end is December 31 at 23:59:59. $lt excludes that instant, while $gte
            // includes the start.
            val endDate = calendar.time
            // The type is filtered both by the argument and inside the $and. The cursor is
            // materialised with toList only to count the results.
            WarehouseDocumentAdapter().findAllWarehouseDocumentsByType(
                WarehouseDocumentType.RETURN_INCOMING_RECEIPT,
                Document("\$and", arrayListOf(
                    Document().append("warehouseDocumentType", WarehouseDocumentType.RETURN_INCOMING_RECEIPT.name),
                    Document("warehouseDocumentDate", Document()
                        .append("\$gte", startDate)
                        .append("\$lt", endDate))
                ))
            ).toList().size.also {
                requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentName)?.apply {
                    setText((it + 1).toString())
                }
            }
        }
    }

    /**
     * Rebuilds partnerList in place with clear and add. The Whisperer and adapter share this
     * object, so they see the new contents.
     */
    private fun reloadPartners(){
        if(presenter.usePartner()){
            val add = PartnerEntity().apply { name = "-" }
            val last = PartnerEntity().apply { name = "+" }
            val list = PartnerAdapter().findAllSuppliers()
            partnerList.clear()
            partnerList.add(add)
            partnerList.addAll(list)
            partnerList.add(last)
        }
    }

    private fun initializePartnerPicker(){
        // The adapter is built on partnerList, so later additions from onPartnerDialogComplete
        // reach it.
        val adapter = WhispererAdapter(hostActivity(), R.layout.holder_spinner_item, partnerList)
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.partnerPicker)?.apply {
            partnerWhisperer = Whisperer<PartnerEntity>(
                hostActivity(),
                this,
                requireView().findViewById<TextInputLayout>(R.id.partnerInputLayout)
            )
            partnerWhisperer?.apply {
                // The picked entry becomes partner, and the keyboard is hidden after the choice.
                onSelectItem = {
                    val item = partnerWhisperer?.selectedItem as PartnerEntity
                    setText(item.name)
                    hostActivity().hideKeyboard(requireView().findViewById(R.id.partnerPicker))
                    partner = item
                }
                // Clears the text and lets the presenter open the partner dialog.
                onAddItem = {
                    setText("")
                    presenter.openPartnerDialog()
                }
                // partner may already be set by setStartingData for a stored document. Otherwise
                // the field starts at "-".
                partner?.let {
                    partnerWhisperer?.selectedItem = it
                    setText(partner.toString())
                } ?: run {
                    setText("-")
                }
                partnerWhisperer?.list = partnerList
                partnerWhisperer?.initializeWhisperer(adapter)
            }
        }
    }

    /**
     * Only inputs and the save button are affected here. Row actions of the selected-items table
     * are withheld separately in setSelectedItemsDataTable.
     */
    private fun applyIsEditableProperty() {
        if (!isEditable) {
            requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentName)?.isEnabled = false
            requireView().findViewById<TextInputEditText>(R.id.noteInput)?.isEnabled = false
            requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentDate)?.isEnabled = false
            requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentTime)?.isEnabled = false
            requireView().findViewById<TextInputLayout>(R.id.partnerInputLayout)?.isEnabled = false
            requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.partnerPicker)?.isEnabled = false
            requireView().findViewById<MaterialButton>(R.id.saveButton)?.visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        // Pairs with the subscribe in setDataTable, so no stock callback reaches a fragment
        // without a view.
        ecrModel.stockUpdateService.unsubscribe(this)
        super.onDestroyView()
    }

    /**
     * Does nothing when no entity was passed, leaving the form blank for a new return.
     */
    private fun setStartingData() {
        // Set initial supplies data
        returnIncomingReceiptEntity?.let {
            selectedItemsFromId = it.returnsGoodsFromId
            requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentName)?.setText(it.warehouseDocumentNumber)
            requireView().findViewById<TextInputEditText>(R.id.noteInput)?.setText(it.note)

            // An _id marks a stored document. Its items become returnedItems, and its supplierId
            // is resolved to a PartnerEntity, or null if it has no supplier.
            if(returnIncomingReceiptEntity?._id != null){
                warehouseDocumentId = returnIncomingReceiptEntity?._id
                returnedItems = ecrModel.warehouseDocumentItemProvider.find(returnIncomingReceiptEntity?._id!!).orEmpty().toMutableList()
                partner = returnIncomingReceiptEntity?.supplierId?.let { supplierId ->
                    returnIncomingReceiptEntity?.let{
                        PartnerAdapter().findPartnerById(supplierId)
                    }
                }
            } else {
                // An entity without _id still gets an id of its own.
                warehouseDocumentId = EntityId()
            }

            // Rebuilds selections by matching each returned item's linkedItemId to an item _id on
            // the source receipt. Returned items with no match are dropped.
            it.returnsGoodsFromId?.let { returnsGoodsFromId ->
                val originalItems = ecrModel.warehouseDocumentItemProvider.find(returnsGoodsFromId).orEmpty()
                returnedItems.forEach { existingItem ->
                    val originalItem = originalItems.find { it._id == existingItem.linkedItemId }
                    originalItem?.let {
                        // Quantity falls back from the returned item, to the original item, to 1.
                        selectedItems.add(
                            ReturnIncomingReceiptItemSelection(
                                it,
                                existingItem.quantity ?: originalItem.quantity ?: BigDecimal.ONE
                            )
                        )
                    }
                }
                // Switches to the selected-items table if anything matched.
                updateUI()
            }
        }
    }

    private fun configureDialogue() {
        requireView().findViewById<MaterialButton>(R.id.saveButton)?.setOnClickListener {
            saveReturnReceipt()
        }

        requireView().findViewById<MaterialButton>(R.id.cancelButton)?.setOnClickListener {
            dismiss()
        }

        configureDatePicker()

        // Covers the case where setStartingData did not run because no entity was given.
        if (warehouseDocumentId == null){
            warehouseDocumentId = EntityId()
        }
    }

    /**
     * Open so subclasses can change how saving starts. By default the presenter does the work.
     */
    protected open fun saveReturnReceipt() {
        presenter.saveDocument(ecrModel)
    }

    private fun setDataTable() {
        // Lists incoming receipts whose deleted flag is false or missing, dated before the moment
        // this query is built.
        val query = Document()
            .append("warehouseDocumentType", WarehouseDocumentType.INCOMING_RECEIPT.name)
            .append("\$or", arrayListOf(
                Document("deleted", false),
                Document("deleted", Document("\$exists", false))
            ))
            .append(
                "warehouseDocumentDate",
                Document()
                    .append("\$lt", Date())
            )

        // onStockUpdated will invalidate the receipts table from now on.
        ecrModel.stockUpdateService.subscribe(this)

        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)?.apply {
            this.numberFormatter = this@ReturnIncomingReceiptDialogFragment.numberFormatter
            this.dateFormatter = this@ReturnIncomingReceiptDialogFragment.dateFormatter
            this.ecrModel = this@ReturnIncomingReceiptDialogFragment.ecrModel
            this.contextLocal = this@ReturnIncomingReceiptDialogFragment.context
            this.type = WarehouseDocumentType.RETURN_INCOMING_RECEIPT
            // The view model loads INCOMING_RECEIPT documents with the query above, while the
            // table's own type is set to the return type.
            this.setViewModel(WarehouseDocumentViewModel(WarehouseDocumentType.INCOMING_RECEIPT, query), this@ReturnIncomingReceiptDialogFragment)

            this.addColumns(
                DataTable.Column(this, getString(R.string.incoming_receipt_number))
                    .text { it.warehouseDocumentNumber ?: "-" },
                DataTable.Column(
                    this,
                    getString(R.string.incoming_receipt_date)
                ).text { item ->
                    this@ReturnIncomingReceiptDialogFragment.context?.let { itemContext ->
                        this@ReturnIncomingReceiptDialogFragment.dateFormatter.formatShortDate(
                            itemContext,
                            item.warehouseDocumentDate ?: Date()
                        )
                    } ?: ""
                },
                DataTable.Column(this, getString(R.string.incoming_receipt_select_type))
                    .text {
                        // Receipts without an incomingReceiptType show "-".
                        it.incomingReceiptType?.toString() ?: "-"
                    },
                DataTable.ActionsColumn(this)
            )

            primaryActionName = getString(R.string.return_incoming_receipt_select_action)
            contextLocal = this@ReturnIncomingReceiptDialogFragment.context
            // Opens the supplier dialog for the clicked receipt, passing its id under
            // "WarehouseDocumentId". Rows with no _id do nothing.
            primaryAction = { _, entity ->
                entity._id?.let { id ->
                    ReturnIncomingReceiptSupplierDialog().apply {
                        arguments = Bundle().apply {
                            putSerializable("WarehouseDocumentId", id)
                        }
                        setTargetFragment(this@ReturnIncomingReceiptDialogFragment, 0)
                    }.show(
                        this@ReturnIncomingReceiptDialogFragment.parentFragmentManager,
                        "ReturnToSupplierSelectionDialog"
                    )
                }
            }
            // Loads the table after all columns and actions are set.
            invalidate()
        }
    }

    private fun setSelectedItemsDataTable() {
        requireView().findViewById<ReturnIncomingReceiptSelectedItemsDataTable>(R.id.dataTableReturnIncomingReceiptSelectedItems)?.apply {
            this.ecrModel = this@ReturnIncomingReceiptDialogFragment.ecrModel
            this.numberFormatter = this@ReturnIncomingReceiptDialogFragment.numberFormatter
            // In read-only mode no edit or delete action is assigned, so rows cannot be changed.
            if(isEditable) {
                // Opens the quantity editor, capped at the original item's quantity. The stored
                // negative quantity is negated back for display.
                requireView().findViewById<ReturnIncomingReceiptSelectedItemsDataTable>(R.id.dataTableReturnIncomingReceiptSelectedItems)?.primaryAction = { _, selectedReceiptItemSelection ->
                    parentFragmentManager.let { fragmentManager ->
                        EditQuantityDialogFragment().apply {
                            // Remembered so onDismissSelectQuantity knows which row the returned
                            // quantity belongs to.
                            this@ReturnIncomingReceiptDialogFragment.selectedItem = selectedReceiptItemSelection
                            setTargetFragment(this@ReturnIncomingReceiptDialogFragment, 0)
                            Bundle().apply {
                                putSerializable(
                                    "EDIT_QUANTITY_MAX_QUANTITY",
                                    selectedReceiptItemSelection.warehouseDocumentItem.quantity
                                )
                                putSerializable(
                                    "EDIT_QUANTITY_INITIAL_QUANTITY",
                                    selectedReceiptItemSelection.selectedQuantity.negate()
                                )
                            }.also {
                                arguments = it
                            }
                        }.also {
                            it.show(fragmentManager, "ReturnIncomingReceiptDialogEditQuantityDialogFragment")
                        }
                    }
                }
                // Removes the row by equality. If the list becomes empty, updateUI brings back the
                // receipts table.
                requireView().findViewById<ReturnIncomingReceiptSelectedItemsDataTable>(R.id.dataTableReturnIncomingReceiptSelectedItems)?.deleteAction = { _, selectedItem ->
                    selectedItems.remove(selectedItem)
                    updateUI()
                    requireView().findViewById<ReturnIncomingReceiptSelectedItemsDataTable>(R.id.dataTableReturnIncomingReceiptSelectedItems)?.adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * One Calendar is shared by both listeners, so a date pick keeps the chosen time and a time
     * pick keeps the chosen date. Without a context it returns early, and dateOnWarehouseDocument
     * keeps its construction-time value.
     */
    private fun configureDatePicker() {
        val context = context ?: return
        val calendar = Calendar.getInstance()
        // Seeds from the entity's date when there is one, otherwise from now.
        returnIncomingReceiptEntity?.warehouseDocumentDate?.let { calendar.time = it }
        // These values are captured once, so each picker opens at the starting date and time, not
        // at the last pick.
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)

        // The lambda parameters year and month shadow the captured ones above.
        val datePicker = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
            calendar[Calendar.MONTH] = month
            calendar[Calendar.YEAR] = year

            dateOnWarehouseDocument = calendar.time
            requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentDate)?.setText(
                dateFormatter.formatShortDate(
                    context,
                    dateOnWarehouseDocument
                )
            )
        }

        val timePicker = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            calendar[Calendar.HOUR_OF_DAY] = hourOfDay
            calendar[Calendar.MINUTE] = minute

            dateOnWarehouseDocument = calendar.time
            requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentTime)?.setText(
                dateFormatter.format(
                    dateOnWarehouseDocument,
                    DateFormats.TIME_SHORT
                )
            )
        }

        // Date
        dateOnWarehouseDocument = calendar.time
        requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentDate)?.setText(
            dateFormatter.formatShortDate(
                context,
                dateOnWarehouseDocument
            )
        )
        requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentTime)?.setText(
            dateFormatter.format(
                dateOnWarehouseDocument,
                DateFormats.TIME_SHORT
            )
        )

        requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentDate)?.setOnClickListener {
            val datePickerDialog = DatePickerDialog(
                hostActivity(),
                R.style.ECRDesign_datepicker,
                datePicker,
                year,
                month,
                day
            )

            // For a stored document dated in the past, the picker cannot go beyond today. New
            // documents have no limit.
            returnIncomingReceiptEntity?.let {
                if(it.warehouseDocumentDate != null && it.warehouseDocumentDate!!.before(Date())){
                    datePickerDialog.datePicker.maxDate = Date().time
                }
            }

            datePickerDialog.show()
        }

        requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentTime)?.setOnClickListener {
            // The false argument gives a 12-hour picker with AM and PM.
            TimePickerDialog(hostActivity(), timePicker, hour, minute, false).show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(EXTRA_INCOMING_RECEIPT_ID, warehouseDocumentId)
        outState.putSerializable(EXTRA_INCOMING_RECEIPT_ENTITY, returnIncomingReceiptEntity)
        // The as? cast stores null if the list is not an ArrayList. mutableListOf and
        // toMutableList produce ArrayList on the JVM.
        outState.putSerializable(SELECTED_ITEMS, selectedItems as? ArrayList<ReturnIncomingReceiptItemSelection>)
        outState.putSerializable(SELECTED_ITEMS_FROM_ID, selectedItemsFromId)
        outState.putSerializable(RETURNED_ITEMS, returnedItems as? ArrayList<WarehouseDocumentItemEntity>)
        outState.putBoolean(EXTRA_IS_EDITABLE, isEditable)
        outState.putSerializable(SELECTED_ITEM, selectedItem)
        super.onSaveInstanceState(outState)
    }

    /**
     * Runs after onViewCreated, so restored values replace those that setStartingData and the
     * setup methods produced.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        savedInstanceState?.let { bundle ->
            (bundle.getSerializable(EXTRA_INCOMING_RECEIPT_ID) as? EntityId)?.let {
                warehouseDocumentId = it
            }
            (bundle.getSerializable(EXTRA_INCOMING_RECEIPT_ENTITY) as? WarehouseDocumentEntity)?.let {
                returnIncomingReceiptEntity = it
            }
            (bundle.getSerializable(SELECTED_ITEMS_FROM_ID) as? EntityId)?.let {
                selectedItemsFromId = it
            }
            (bundle.getSerializable(SELECTED_ITEMS) as? ArrayList<ReturnIncomingReceiptItemSelection>)?.let {
                selectedItems = it.toMutableList()
                // Re-resolves the entity and partner and refreshes the tables for the restored
                // selections.
                if (selectedItemsFromId != null)
                    setSelectedItems(selectedItemsFromId!!, it.toMutableList())
            }
            (bundle.getSerializable(RETURNED_ITEMS) as? ArrayList<WarehouseDocumentItemEntity>)?.let {
                returnedItems = it.toMutableList()
            }
            // getBoolean returns false if the key is missing. onSaveInstanceState always writes
            // it.
            isEditable = bundle.getBoolean(EXTRA_IS_EDITABLE)
            (bundle.getSerializable(SELECTED_ITEM) as? ReturnIncomingReceiptItemSelection)?.let {
                selectedItem = it
            }
        }
    }

    /**
     * Replaces the current selections and shows them. With items present,
     * returnIncomingReceiptEntity becomes the document owning the selections' items, and the last
     * one found wins. Its supplier then becomes partner. An empty list leaves entity and partner
     * as they were.
     */
    fun setSelectedItems(
        selectedItemsFromId: EntityId,
        selectedItems: MutableList<ReturnIncomingReceiptItemSelection>
    ) {
        this.selectedItemsFromId = selectedItemsFromId
        this.selectedItems = selectedItems
        if(selectedItems.isNotEmpty()) {
            selectedItems.forEach { selection ->
                selection.warehouseDocumentItem.warehouseDocumentId?.let { warehouseDocumentId ->
                    returnIncomingReceiptEntity = ecrModel.warehouseDocumentProvider.find(warehouseDocumentId)
                }
            }
            returnIncomingReceiptEntity?.let {
                partner = it.supplierId?.let { supplierId ->
                    PartnerAdapter().findPartnerById(supplierId)
                }
            }
        }
        // Mirrors partner into the picker, or "-" when there is none.
        partner?.let {
            partnerWhisperer?.selectedItem = it
            requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.partnerPicker)?.setText(partner.toString())
        } ?: run {
            requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.partnerPicker)?.setText("-")
        }
        updateUI()
    }

    /**
     * Adopts the partner returned from the partner dialog and shows it in the picker.
     */
    override fun onPartnerDialogComplete(
        partner: PartnerEntity?,
        error: Error?,
        message: String,
        baseDialog: BaseDialogFragment?
    ) {
        this.partner = partner
        partnerWhisperer?.selectedItem = partner
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.partnerPicker)?.setText(partner.toString())
        // A non-null partner is appended at the end of partnerList, after the "+" entry.
        partner?.let {
            partnerList.add(it)
        }
    }

    /**
     * Two modes. With selections, the subtitle changes and only the selected-items table is shown
     * and refreshed. With none, only the receipts table is shown.
     */
    private fun updateUI() {
        if (selectedItems.isNotEmpty()) {
            requireView().findViewById<MaterialTextView>(R.id.dataTableSubtitleTextView)?.text =
                getText(R.string.selected_items_datatable_subtitle)
            requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)?.visibility =
                View.GONE
            requireView().findViewById<ReturnIncomingReceiptSelectedItemsDataTable>(R.id.dataTableReturnIncomingReceiptSelectedItems)?.visibility =
                View.VISIBLE
            requireView().findViewById<ReturnIncomingReceiptSelectedItemsDataTable>(R.id.dataTableReturnIncomingReceiptSelectedItems)?.adapter?.submitAnyList(
                selectedItems
            )
            requireView().findViewById<ReturnIncomingReceiptSelectedItemsDataTable>(R.id.dataTableReturnIncomingReceiptSelectedItems)?.adapter?.notifyDataSetChanged()
        } else {
            requireView().findViewById<MaterialTextView>(R.id.dataTableSubtitleTextView)?.text =
                getText(R.string.incoming_receipt_datatable_selection_subtitle)
            requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)?.visibility =
                View.VISIBLE
            requireView().findViewById<ReturnIncomingReceiptSelectedItemsDataTable>(R.id.dataTableReturnIncomingReceiptSelectedItems)?.visibility =
                View.GONE
        }
    }

    /**
     * Keys for the saved-state bundle written in onSaveInstanceState and read back in
     * onViewStateRestored.
     */
    companion object {
        const val TAG = "ReturnIncomingReceiptDialog"
        const val EXTRA_INCOMING_RECEIPT_ID = "ExtraIncomingReceiptId"
        const val EXTRA_INCOMING_RECEIPT_ENTITY = "ExtraIncomingReceiptEntity"
        const val EXTRA_IS_EDITABLE = "isEditable"
        const val SELECTED_ITEMS = "SelectedItems"
        const val SELECTED_ITEMS_FROM_ID = "SelectedItemsFromId"
        const val RETURNED_ITEMS = "ReturnedItems"
        const val SELECTED_ITEM = "SelectedItem"
    }

    /**
     * Stock Update Listener implementation
     */
    override fun onStockUpdated() {
        // Called by the stock service after subscription in setDataTable, and reloads the receipts
        // table.
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)?.invalidate()
    }

    override fun setPresenter(presenter: ReturnIncomingReceiptPresenter.ReturnIncomingReceiptDialog) {
        this.presenter = presenter
    }

    override fun createPresenter(): ReturnIncomingReceiptPresenter.ReturnIncomingReceiptDialog {
        return ReturnIncomingReceiptPresenterImpl.ReturnIncomingReceiptDialog(this)
    }

    override fun disableSaveButton() {
        requireView().findViewById<MaterialButton>(R.id.saveButton)?.isEnabled = false
    }

    /**
     * Trims, then strips newlines, so " A\nB " becomes "AB".
     */
    override fun getWarehouseDocumentName(): String {
        return requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentName)
            ?.text.toString().trim().replace("\n", "")
    }

    override fun getWarehouseDocumentNote(): String? {
        return requireView().findViewById<TextInputEditText>(R.id.noteInput)?.text?.toString()
    }

    override fun getWarehouseDocumentId(): EntityId? {
        return warehouseDocumentId
    }

    override fun getSelectedItemsFromId(): EntityId? {
        return selectedItemsFromId
    }

    override fun setWarehouseDocumentNameInputLayoutError(resourceId: Int) {
        requireView().findViewById<TextInputLayout>(R.id.warehouseDocumentNameInputLayout)
            ?.error = getString(resourceId)
    }

    override fun removeWarehouseDocumentNameInputLayoutError() {
        requireView().findViewById<TextInputLayout>(R.id.warehouseDocumentNameInputLayout)
            ?.error = null
    }

    /**
     * Counts the adapter's rows, not selectedItems. A missing table or adapter gives false,
     * because null is not equal to 0.
     */
    override fun isSelectedItemsListEmpty(): Boolean {
        return requireView().findViewById<ReturnIncomingReceiptSelectedItemsDataTable>(R.id.dataTableReturnIncomingReceiptSelectedItems)
            ?.adapter?.itemCount == 0
    }

    /**
     * Shows the message inside the dialog's window, above its footer buttons.
     */
    override fun showSnack(resourceId: Int, color: Int) {
        context?.also { context ->
            Snack.build(context, dialog?.window)
                .setText(context.getString(resourceId))
                .setBackgroundColor(color)
                .setAboveDialogFooterElements()
                .show()
        }
    }

    override fun showErrorSnack(message: String, color: Int) {
        context?.let {
            Snack.build(it, dialog?.window)
                .setText(message)
                .setBackgroundColor(color)
                .setAboveDialogFooterElements()
                .show()
        }
    }

    override fun getWarehouseDocumentDate(): Date {
        return dateOnWarehouseDocument
    }

    /**
     * After setSelectedItems this may be the document that owns the selected items, not the one
     * passed in.
     */
    override fun getEntity(): WarehouseDocumentEntity? {
        return returnIncomingReceiptEntity
    }

    /**
     * Not cancelable from outside. OK lets the presenter create the return, and Cancel only closes
     * the dialog.
     */
    override fun showInventoryWarningDialog() {
        context?.let { context ->
            val dialog = AlertDialog.Builder(context, R.style.ECRAlertDialogs)
                .setTitle(context.getString(R.string.inventory_dialog_warning_title))
                .setMessage((context.getString(R.string.inventory_dialog_warning_msg)))
                .setCancelable(false)
                .setPositiveButton(
                    context.getString(android.R.string.ok),
                ) { _, _ ->
                    presenter.createReturnIncomingReceipt(ecrModel)
                }
                .setNegativeButton(context.getString(android.R.string.cancel)) { _, _ ->
                }
                .setIcon(resources.getDrawable(R.drawable.ic_warning, null))
                .create()

            dialog.show()
        }
    }

    override fun enableSaveButton() {
        requireView().findViewById<MaterialButton>(R.id.saveButton)?.isEnabled = true
    }

    /**
     * Refreshes the target fragment when it is a ReturnIncomingReceiptFragment, then closes this
     * dialog.
     */
    override fun onDocumentCreated() {
        (targetFragment as? ReturnIncomingReceiptFragment)?.apply {
            updateUI()
        }
        dismiss()
    }

    /**
     * Returns the live list, so later edits show through.
     */
    override fun getSelectedItems(): List<ReturnIncomingReceiptItemSelection> {
        return selectedItems
    }

    override fun getReturnedItems(): List<WarehouseDocumentItemEntity> {
        return returnedItems
    }

    /**
     * Uses view? so the call does nothing if the view is already gone.
     */
    override fun invalidateDataTable() {
        view?.findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)?.invalidate()
    }

    /**
     * Select quantity dialog interface implementation
     */
    override fun onDismissSelectQuantity(quantity: BigDecimal, amountDiscount: BigDecimal) {
        // A nonzero quantity replaces the row's quantity, negated back to stored form: 2 becomes
        // -2. Zero removes the row. amountDiscount is not used.
        if (quantity.compareTo(BigDecimal.ZERO) != 0) {
            selectedItems.find {
                // The row is matched by equality of its warehouse document item.
                it.warehouseDocumentItem == selectedItem?.warehouseDocumentItem
            }?.apply {
                selectedQuantity = quantity.negate()
            }
            updateUI()
        } else {
            selectedItems.let {
                selectedItem?.let { it1 ->
                    it.remove(it1)
                }
            }
            updateUI()
        }
        requireView().findViewById<ReturnIncomingReceiptSelectedItemsDataTable>(R.id.dataTableReturnIncomingReceiptSelectedItems)?.adapter?.notifyDataSetChanged()
        // Clears the pending row so the next dialog starts fresh.
        selectedItem = null
    }


}
