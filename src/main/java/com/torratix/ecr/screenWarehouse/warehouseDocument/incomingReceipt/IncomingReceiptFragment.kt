/*
 * Shows incoming-receipt warehouse documents in a data table and lets the user filter, create,
 * edit, view, print and delete them. The fragment builds a BSON Document query from the selected
 * filter mode and the on-screen date or partner controls. applyFilter hands that query to a fresh
 * WarehouseDocumentViewModel on the table and redraws it. Row actions check the current user's
 * permissions, the last inventory date and any existing supplier returns before they open a dialog
 * or delete. Deleting marks the document as deleted and then takes its updated items back out of
 * stock. When a dialog closes it calls onDialogClosed, which rebuilds the active filter.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ListPopupWindow
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.fragment.app.Fragment
import com.torratix.ecr.Device
import com.torratix.ecr.MainActivity
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecr.screenWarehouse.warehouseDocument.IWarehouseDocumentDialogFragmentDelegate
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentDataTable
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentViewModel
import com.torratix.ecr.utils.DateRangePicker
import com.torratix.ecr.views.ConfirmDeleteDialog
import com.torratix.ecr.views.NotificationDialog
import com.torratix.ecr.views.Spinner
import com.torratix.ecr.views.Whisperer
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecr.views.tabScreen.WhispererAdapter
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.entity.partners.PartnerAdapter
import com.torratix.ecrmodel.entity.partners.PartnerEntity
import com.torratix.ecrmodel.entity.warehousedocument.TypeOfIncomingReceipt
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import com.torratix.ecrmodel.user.AppPermission
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import org.bson.Document
import java.io.Serializable
import java.util.Date
import java.util.UUID

open class IncomingReceiptFragment :
    BaseViewStubFragment(),
    IncomingReceiptView.BaseFragment,
    IWarehouseDocumentDialogFragmentDelegate {

    /**
     * Stays null until partner-name filtering is chosen; initializePartnerPicker replaces it on
     * each call, and getFilter reads it only for logging.
     */
    private var partnerWhisperer: Whisperer<PartnerEntity>? = null

    /**
     * Assigned in onCreate unless setPresenter ran first; every row action and the create button
     * call through it.
     */
    private lateinit var presenter: IncomingReceiptPresenter.BaseFragment
    /**
     * Holds the start and end dates that getByDatesFilter queries on and that updateDateFilterView
     * prints on the two filter buttons.
     */
    val filterDateRangePicker = DateRangePicker(R.style.ECRDesign_datepicker)
    /**
     * Read by getFilter and onDialogClosed to decide which query and controls are active; starts
     * in date mode.
     */
    var selectedFilter: Filters = Filters.FILTER_BY_DATES
    /**
     * Reloaded with all suppliers each time the partner picker is initialised and shared with the
     * whisperer as its item list.
     */
    private var partnerList: MutableList<PartnerEntity> = mutableListOf()

    /**
     * Each position is the row index in the filter popup, and each type is the string resource
     * shown for that row.
     */
    enum class Filters(val position: Int, val type: Int) : Serializable {
        FILTER_BY_DATES(0, R.string.filter_by_date),
        FILTER_BY_PARTNER_NAME(1, R.string.filter_by_partner_name),
        FILTER_BY_SELLER_NAME(2, R.string.filter_by_seller_name);

        companion object {
            /**
             * Built once from position to entry, so fromPosition returns null for any index that
             * has no entry, e.g. 3.
             */
            private val map = values().associateBy(Filters::position)
            fun fromPosition(type: Int) = map[type]
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A presenter injected through setPresenter before creation is kept, and one exists before
        // the base class onCreate runs.
        if (!::presenter.isInitialized) {
            presenter = createPresenter()
        }
        super.onCreate(savedInstanceState)
    }

    override fun getViewStubLayoutResource(): Int = R.layout.fragment_incoming_receipt
    override fun setPresenter(presenter: IncomingReceiptPresenter.BaseFragment) {
        this.presenter = presenter
    }
    override fun createPresenter(): IncomingReceiptPresenter.BaseFragment = IncomingReceiptPresenterImpl(this)

    override fun addDataTableColumns(dataTableWarehouseDocument: WarehouseDocumentDataTable) {
        // Columns are added in display order: number, date, receipt type, then the actions column.
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).addColumns(
            DataTable.Column<WarehouseDocumentEntity>(
                requireView().findViewById(R.id.dataTableWarehouseDocuments),
                getString(R.string.incoming_receipt_number)
            ).text {
                // A document without a number shows "-" instead of an empty cell.
                it.warehouseDocumentNumber ?: "-"
            },
            DataTable.Column<WarehouseDocumentEntity>(
                requireView().findViewById(R.id.dataTableWarehouseDocuments),
                getString(R.string.incoming_receipt_date)
            ).text {
                // A missing document date is shown as the current date; when the fragment is
                // detached the cell is blank.
                this.context?.let { ctx -> dateFormatter.formatShortDate(ctx, it.warehouseDocumentDate ?: Date()) } ?: ""
            },
            DataTable.Column<WarehouseDocumentEntity>(
                requireView().findViewById(R.id.dataTableWarehouseDocuments),
                getString(R.string.incoming_receipt_select_type)
            ).text {
                // Depends on TypeOfIncomingReceipt having its resources set in setDataTable before
                // the table draws.
                it.incomingReceiptType?.toString() ?: "-"
            },
            DataTable.ActionsColumn(requireView().findViewById(R.id.dataTableWarehouseDocuments))
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The drawer is locked while this screen is shown.
        hostActivity().mainDrawer.configure(MainDrawer.Behavior.LOCKED)

        // Picker listeners are wired before initDateFilter so the button labels and the first
        // query use the picker's current range.
        initDateRangePicker()
        initDateFilter()

        // The end icon clears the partner text, closes the keyboard and reruns the query, so the
        // list is no longer limited to one supplier.
        requireView().findViewById<TextInputLayout>(R.id.partnerInputLayoutIncomingReceipt).setEndIconOnClickListener {
            hostActivity().hideKeyboard()
            requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.partnerPickerIncomingReceipt)?.text?.clear()
            requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.partnerPickerIncomingReceipt)?.clearFocus()
            applyFilter()
        }

        requireView().findViewById<MaterialButton>(R.id.filterDropDown).setOnClickListener {
            createAndShowFilterMenu()
        }

        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.partnerPickerIncomingReceipt).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only clearing the field refilters; typed text narrows the list only after a
                // suggestion is picked through the whisperer's onSelectItem.
                if (s.toString().isEmpty()) {
                    applyFilter()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Sets up formatters, the initial view model, columns and row actions, which depend on the
        // current user's permissions.
        setDataTable()
        // A context that is not MainActivity, or a null result, still shows the create button;
        // only an explicit false or a missing edit permission hides it.
        if ((context as? MainActivity)?.canUseEcr() != false && ecrModel.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_INCOMING_RECEIPT)) {
            // The button is shown only when the ECR check passes and the user has the create/edit
            // permission.
            requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument)?.visibility = View.VISIBLE
            requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument).setOnClickListener {
                presenter.openDialog()
            }
        } else {
            requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument)?.visibility = View.GONE
        }
    }

    override fun showIncomingReceiptDialog(warehouseDocumentEntity: WarehouseDocumentEntity?, editable: Boolean) {
        val incomingReceiptDialog = IncomingReceiptDialogFragment(warehouseDocumentEntity, editable)
        // A random UUID in the tag keeps several dialogs shown at once from sharing one fragment
        // tag.
        incomingReceiptDialog.show(parentFragmentManager, "${TAG}IncomingReceiptDialog${UUID.randomUUID()}")
        // Makes this fragment the dialog's target so the dialog can reach it when it closes.
        incomingReceiptDialog.setTargetFragment(this, 0)
    }

    /**
     * Lists only the date and partner rows, so the seller-name filter cannot be picked here unless
     * a subclass overrides this list.
     */
    open fun populateSpinnerList(): ArrayList<String> {
        val spinnerArrayList = ArrayList<String>()
        Filters.FILTER_BY_DATES.type.let { filter ->
            spinnerArrayList.add(getString(filter))
        }
        Filters.FILTER_BY_PARTNER_NAME.type.let { filter ->
            spinnerArrayList.add(getString(filter))
        }
        return spinnerArrayList
    }

    private fun createAndShowFilterMenu() {
        val spinnerList = populateSpinnerList()
        context?.let { ctx ->
            val listPopupWindow = ListPopupWindow(ctx)
            listPopupWindow.anchorView = requireView().findViewById(R.id.filterDropDown)
            // POPUP_WIDTH is in dp, so 240 becomes 480 px on a density-2 screen.
            listPopupWindow.setContentWidth(Device.convertDpToPx(POPUP_WIDTH))

            val adapter = Spinner.SpinnerAdapter(ctx, R.layout.holder_spinner_item, spinnerList)
            adapter.setDropDownViewResource(R.layout.holder_spinner_item)
            listPopupWindow.setAdapter(adapter)

            // The clicked row index maps straight to Filters.position; an index with no entry
            // leaves the popup open and changes nothing.
            listPopupWindow.setOnItemClickListener { _, _, position, _ ->
                Filters.fromPosition(position)?.let { filter ->
                    onFilterSelected(filter)
                    listPopupWindow.dismiss()
                }
            }
            listPopupWindow.show()
        }
    }

    open fun onFilterSelected(filter: Filters) {
        // selectedFilter is set before the handlers run because they call applyFilter, which reads
        // it through getFilter.
        selectedFilter = filter
        when (filter) {
            Filters.FILTER_BY_DATES -> onFilterByDatesSelected()
            Filters.FILTER_BY_PARTNER_NAME -> onFilterByPartnerNameSelected()
            else -> Unit
        }
    }

    fun onFilterByDatesSelected() {
        // Reruns the query with the date range and refreshes the labels, then shows the date
        // buttons in place of the partner field.
        initDateFilter()
        requireView().findViewById<MaterialButton>(R.id.filterFrom).visibility = View.VISIBLE
        requireView().findViewById<MaterialButton>(R.id.filterTo).visibility = View.VISIBLE
        requireView().findViewById<TextInputLayout>(R.id.partnerInputLayoutIncomingReceipt).visibility = View.GONE
    }

    open fun onFilterByPartnerNameSelected() {
        // Rebuilds the picker and reruns the query with the partner text, then shows the partner
        // field in place of the date buttons.
        initializePartnerPicker()
        requireView().findViewById<MaterialButton>(R.id.filterFrom).visibility = View.GONE
        requireView().findViewById<MaterialButton>(R.id.filterTo).visibility = View.GONE
        requireView().findViewById<TextInputLayout>(R.id.partnerInputLayoutIncomingReceipt).visibility = View.VISIBLE
    }

    private fun initializePartnerPicker() {
        // Filters first, so the table follows the text already in the partner field before the
        // suggestion list is rebuilt.
        applyFilter()
        // Suppliers are queried again on every call, so partners added while a dialog was open
        // appear after it closes.
        partnerList = PartnerAdapter().findAllSuppliers().toMutableList()
        val adapter = WhispererAdapter(hostActivity(), R.layout.holder_spinner_item, partnerList)

        partnerWhisperer = Whisperer<PartnerEntity>(
            hostActivity(),
            requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.partnerPickerIncomingReceipt),
            requireView().findViewById<TextInputLayout>(R.id.partnerInputLayoutIncomingReceipt)
        )

        // Picking a suggestion writes the partner's name into the field and filters by that text.
        // The query matches supplierName against the text, not the partner's id.
        partnerWhisperer?.onSelectItem = {
            val item = partnerWhisperer?.selectedItem as PartnerEntity
            requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.partnerPickerIncomingReceipt).setText(item.name)
            hostActivity().hideKeyboard(requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.partnerPickerIncomingReceipt))
            applyFilter()
        }

        partnerWhisperer?.list = partnerList
        partnerWhisperer?.initializeWhisperer(adapter)
    }

    private fun setDataTable() {
        // Formatters, model and document type are set before setViewModel so the table has them
        // when it loads its first rows.
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).numberFormatter = numberFormatter
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).dateFormatter = dateFormatter
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).ecrModel = ecrModel
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).type = WarehouseDocumentType.INCOMING_RECEIPT
        // The first view model always uses the date query, whatever selectedFilter holds.
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).setViewModel(WarehouseDocumentViewModel(WarehouseDocumentType.INCOMING_RECEIPT, getByDatesFilter()), this)
        // Skipped when detached; the type column text depends on these resources.
        context?.resources?.let { TypeOfIncomingReceipt.setResources(it) }
        presenter.addDataTableColumns(requireView().findViewById(R.id.dataTableWarehouseDocuments))
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).invalidate()
        // Editing through the primary action, and hiding the create button while scrolling, are
        // only set up for users with the create/edit permission.
        if (ecrModel.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_INCOMING_RECEIPT)) {
            initHideFloatingButtonOnScrollDown()
            // Rows without an _id ignore the action. A document dated before the last inventory
            // date cannot be edited. When no inventory date exists the check is null, so editing
            // is allowed.
            requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).primaryAction = primaryAction@{ _, entity ->
                entity._id?.let { id ->
                    if (this.ecrModel.warehouseDocumentProvider.lastInventoryDate?.let { entity.warehouseDocumentDate?.before(it) } == true) {
                        context?.let { ctx ->
                            val dialog = NotificationDialog(ctx)
                            dialog.setTitle(ctx.getString(R.string.warehouse_document_can_not_be_edited))
                            dialog.setMessage(ctx.getString(R.string.document_can_not_be_edited_before_last_inventory))
                            dialog.show()
                        }
                        // Leaves the action after the notice so no dialog is opened for a locked
                        // document.
                        return@primaryAction
                    }
                    // The lookup is asynchronous. Editing opens only when no returns to the
                    // supplier refer to this document; otherwise the user is told which returns
                    // block it.
                    ecrModel.warehouseDocumentProvider.findAllReturnsFromDocumentWithId(id) { returnToSupplierDocuments ->
                        if (returnToSupplierDocuments.isEmpty()) {
                            presenter.openDialog(entity)
                        } else {
                            context?.let { ctx ->
                                val message =
                                    StringBuilder().apply {
                                        // Each return adds a line "\n - number (date)", e.g. two
                                        // returns R1 and R2 give two bulleted lines. A return
                                        // without a date shows "(null)".
                                        returnToSupplierDocuments.forEach { doc ->
                                            append("\n - ${doc.warehouseDocumentNumber} (${doc.warehouseDocumentDate?.let { date -> dateFormatter.formatShortDate(ctx, date) }})")
                                        }
                                    }.toString()
                                val dialog = NotificationDialog(ctx)
                                dialog.setTitle(getString(R.string.warehouse_document_can_not_be_edited))
                                dialog.setMessage(getString(R.string.return_from_this_document_exists, message))
                                dialog.show()
                            }
                        }
                    }
                }
            }
        } else {
            // Users without the create/edit permission also lose the create button here, after
            // onViewCreated may have shown it.
            requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument).visibility = View.GONE
        }
        if (ecrModel.userService.currentUserHasPermission(AppPermission.DELETE_INCOMING_RECEIPT)) {
            setDeleteAction()
        }
        // The printer permission is checked by its string name, and printing broadcasts only the
        // document id.
        if (ecrModel.userService.currentUserHasPermission("READ_PRINTERS")) {
            requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).printAction = { _, printAction ->
                context?.let {
                    printAction._id?.let { documentId ->
                        PrintingBroadcasts.printWarehouseDocument(it, documentId)
                    }
                }
            }
        }
        // Viewing is set up for every user and opens the same dialog read-only.
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).viewAction = { _, entity ->
            entity._id?.let {
                presenter.openDialog(entity, editable = false)
            }
        }
    }

    fun setDeleteAction() {
        // Deleting follows the same order as editing: the last-inventory date check first, then
        // the asynchronous returns lookup, and only then the confirmation dialog.
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)?.deleteAction = deleteAction@{ _, supplierReturn ->
            supplierReturn._id?.let { id ->
                if (this.ecrModel.warehouseDocumentProvider.lastInventoryDate?.let { supplierReturn.warehouseDocumentDate?.before(it) } == true) {
                    context?.let { ctx ->
                        val dialog = NotificationDialog(ctx)
                        dialog.setTitle(ctx.getString(R.string.warehouse_document_can_not_be_deleted))
                        dialog.setMessage(ctx.getString(R.string.document_can_not_be_deleted_before_last_inventory))
                        dialog.show()
                    }
                    // A document before the last inventory is never offered for deletion.
                    return@deleteAction
                }
                ecrModel.warehouseDocumentProvider.findAllReturnsFromDocumentWithId(id) { returnToSupplierDocuments ->
                    if (returnToSupplierDocuments.isEmpty()) {
                        // No returns refer to the document, so the user is asked to confirm before
                        // anything is written.
                        openConfirmingDeleteDialog(supplierReturn)
                    } else {
                        context?.let { ctx ->
                            val message =
                                StringBuilder().apply {
                                    returnToSupplierDocuments.forEach { doc ->
                                        append("\n - ${doc.warehouseDocumentNumber} (${doc.warehouseDocumentDate?.let { date -> dateFormatter.formatShortDate(ctx, date) }})")
                                    }
                                }.toString()
                            val dialog = NotificationDialog(ctx)
                            dialog.setTitle(getString(R.string.warehouse_document_can_not_be_deleted))
                            dialog.setMessage(getString(R.string.return_from_this_document_exists, message))
                            dialog.show()
                        }
                    }
                }
            }
        }
    }

    fun openConfirmingDeleteDialog(entity: WarehouseDocumentEntity) {
        // With no context nothing is shown and nothing is deleted.
        val dialog = context?.let { ConfirmDeleteDialog(it) }
        dialog?.setMessage(getString(R.string.incoming_receipt_confirmation_delete_with_argument, entity.warehouseDocumentNumber))
        // The delete runs only when the user confirms.
        dialog?.onConfirm = { deleteWarehouseDocument(entity) }
        dialog?.show()
    }

    private fun initDateRangePicker() {
        // Runs only while attached. The button labels are updated before the query is rerun with
        // the new range.
        filterDateRangePicker.onDateRangeSet = {
            context?.let {
                updateDateFilterView()
                applyFilter()
            }
        }

        requireView().findViewById<MaterialButton>(R.id.filterFrom)?.setOnClickListener {
            // The start and end dates are picked separately; onDateRangeSet is the single point
            // where the table refreshes.
            activity?.let { filterDateRangePicker.pickStartDate(it) }
        }

        requireView().findViewById<MaterialButton>(R.id.filterTo)?.setOnClickListener {
            activity?.let { filterDateRangePicker.pickEndDate(it) }
        }
    }

    private fun initDateFilter() {
        // Called on view creation, on switching to date mode and after a dialog closes.
        applyFilter()
        updateDateFilterView()
    }

    open fun getFilter(): Document {
        // The base query matches incoming receipts whose deleted flag is false or missing, so
        // documents marked as deleted never appear.
        var filter =
            Document()
                .append("warehouseDocumentType", WarehouseDocumentType.INCOMING_RECEIPT.name)
                .append("\$or", arrayListOf(Document("deleted", false), Document("deleted", Document("\$exists", false))))
        if (selectedFilter == Filters.FILTER_BY_DATES) {
            // Date mode replaces the base query with getByDatesFilter, which holds the same two
            // conditions plus the date range.
            filter = getByDatesFilter()
        } else if (selectedFilter == Filters.FILTER_BY_PARTNER_NAME) {
            // A blank partner field adds no condition, so every non-deleted receipt is listed.
            if (!requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.partnerPickerIncomingReceipt)?.text.isNullOrBlank()) {
                // The match is on the exact field text, so a typed name that differs from the
                // stored supplierName returns no rows.
                filter = filter.append("supplierName", requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.partnerPickerIncomingReceipt)?.text.toString())
                Log.d("IncomingReceiptFragment", "partner: ${partnerWhisperer?.selectedItem}")
            }
        }
        return filter
    }

    open fun applyFilter() {
        val filter = getFilter()
        // Each call builds a new view model instead of changing the old one, then redraws the
        // table and scrolls it to the top.
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).setViewModel(WarehouseDocumentViewModel(WarehouseDocumentType.INCOMING_RECEIPT, filter), this)
        updateData()
    }

    /**
     * The range is half-open: documents dated at the start instant are included and those at the
     * end instant are not.
     */
    private fun getByDatesFilter(): Document =
        Document()
            .append("warehouseDocumentType", WarehouseDocumentType.INCOMING_RECEIPT.name)
            .append("\$or", arrayListOf(Document("deleted", false), Document("deleted", Document("\$exists", false))))
            .append(
                "warehouseDocumentDate",
                Document()
                    .append("\$gte", filterDateRangePicker.startDate)
                    .append("\$lt", filterDateRangePicker.endDate)
            )

    fun updateData() {
        accessView {
            // Scrolling to the start after redrawing keeps the user from landing in the middle of
            // a shorter result list.
            requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).invalidate()
            requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).scrollToStart()
        }
    }

    private fun updateDateFilterView() {
        context?.let { ctx ->
            val fromDate = dateFormatter.formatShortDate(ctx, filterDateRangePicker.startDate)
            val toDate = dateFormatter.formatShortDate(ctx, filterDateRangePicker.endDate)

            requireView().findViewById<MaterialButton>(R.id.filterFrom)?.text = getString(R.string.filter_from_with_value, fromDate)
            requireView().findViewById<MaterialButton>(R.id.filterTo)?.text = getString(R.string.filter_to_with_value, toDate)
        }
    }

    protected open fun deleteWarehouseDocument(warehouseDocumentEntity: WarehouseDocumentEntity) {
        // Deletion is an update that sets deleted to true and records the current user's id, so
        // the document drops out of every query built here.
        this.ecrModel.warehouseDocumentProvider.update(
            document = warehouseDocumentEntity,
            userId = ecrModel.userService.currentUser?._id,
            deleted = true
        ) { document, error ->
            if (error != null) {
                // On failure the error text is shown and stock is left as it was.
                context?.let {
                    Snack.build(it)
                        .setText(error.message.toString())
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setAboveDialogFooterElements()
                        .show()
                }
            } else {
                // Stock is reversed before the success message, which is posted to the main
                // thread.
                updateDeletedWarehouseDocumentStock(warehouseDocument = document)
                MainThreadExecutor().execute {
                    context?.let {
                        Snack.build(it)
                            .setText(it.getString(R.string.incoming_receipt_deleted))
                            .setBackgroundColor(Snack.COLOR_SUCCESS)
                            .setAboveDialogFooterElements()
                            .show()
                    }
                }
            }
        }
    }

    private fun updateDeletedWarehouseDocumentStock(warehouseDocument: WarehouseDocumentEntity?) {
        // A document dated after the current time only has the table refreshed; its stock is left
        // unchanged.
        if (warehouseDocument?.warehouseDocumentDate?.after(Date()) == true) {
            // This will update the data table
            view?.findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)?.invalidate()
            return
        }
        // A document without an _id has no items looked up, so no stock changes.
        val warehouseDocumentItemList = warehouseDocument?._id?.let { warehouseDocumentId ->
            ecrModel.warehouseDocumentItemProvider.find(warehouseDocumentId)
        }
        warehouseDocumentItemList?.forEach { item ->
            if (item.updated == true) {
                // Items without a product id are skipped.
                item.productId?.let { productId ->
                    ecrModel.stockProvider.updateStockAmount(
                        productId = productId,
                        differenceAmount = item.quantity?.negate()
                    ) { _, error ->
                        if (error != null) {
                            // Error snacks are posted to the main thread, since this callback may
                            // run elsewhere.
                            MainThreadExecutor().execute {
                                context?.let {
                                    Snack.build(it)
                                        .setText(error.message.toString())
                                        .setBackgroundColor(Snack.COLOR_ERROR)
                                        .setAboveDialogFooterElements()
                                        .show()
                                }
                            }
                        }
                        // This will update the data table
                        view?.findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)?.invalidate()
                    }
                }
            }
        }
    }

    private fun initHideFloatingButtonOnScrollDown() {
        // Reaching the bottom hides the create button so it does not cover the last row's actions;
        // scrolling up shows it again.
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).addOnScrolledToBottomCallback { scroll, _ ->
            if (scroll) {
                // Checking the current state avoids restarting the hide animation when the button
                // is already hidden or hiding.
                if (requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument).isOrWillBeShown) {
                    requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument)?.hide()
                }
            }
        }

        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).addOnScrollUpCallback { _, _ ->
            if (requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument).isOrWillBeHidden) {
                requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument)?.show()
            }
        }
    }

    override fun onDialogClosed(dialog: Fragment, dataChanged: Boolean, snackMessage: String?) {
        Log.d(TAG, "dialog close")

        // After a dialog closes the active filter is rebuilt, so in partner mode the supplier list
        // is also reloaded.
        when (selectedFilter) {
            Filters.FILTER_BY_DATES -> initDateFilter()
            Filters.FILTER_BY_PARTNER_NAME -> {
                Log.d(TAG, "refresh partner")
                initializePartnerPicker()
            }
            else -> Unit
        }
        // The table is refreshed again and the dialog's success message shown only when the dialog
        // reports that data changed.
        if (dataChanged) {
            updateData()
            snackMessage?.let { message -> context?.let { ctx -> Snack.build(ctx).setText(message).setBackgroundColor(Snack.COLOR_SUCCESS).show() } }
        }
    }

    override fun onResume() {
        // Redraws the table before the base class resumes, so changes made on other screens are
        // shown.
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)?.invalidate()
        super.onResume()
    }

    companion object {
        const val TAG = "IncomingReceiptFragment"
        /**
         * The filter popup width in dp; it is converted to px in createAndShowFilterMenu.
         */
        const val POPUP_WIDTH = 240f
    }
}
