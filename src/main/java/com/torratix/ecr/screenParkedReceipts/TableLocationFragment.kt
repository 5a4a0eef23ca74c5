/*
 * Shows one table location's floor plan inside an orders-management parent and turns a tap on a
 * table into an order choice, which it sends to the rest of the app as a local broadcast.
 * onViewCreated builds the location view model, which loads the tables and calls back into this
 * fragment through the table-click delegate. handleTableSelection then does one of three things:
 * it attaches an order handed over from the cash register, opens an empty table, or shows a picker
 * to open, create or merge orders. Merging creates a new receipt and copies the lines of the
 * chosen orders into it through the model's providers. Only after that does it broadcast the
 * merged order together with the ids it replaces. A local receiver, registered in onViewCreated
 * and removed in onDestroyView, lets other screens toggle edit mode for this location by its id.
 */
package com.torratix.ecr.screenParkedReceipts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.findNavController
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseFragment
import com.torratix.ecr.screenParkedReceipts.tables.CornerTableView
import com.torratix.ecr.screenParkedReceipts.tables.LongTableView
import com.torratix.ecr.screenParkedReceipts.tables.RoundTableView
import com.torratix.ecr.screenParkedReceipts.tables.SquareTableView
import com.torratix.ecr.screenParkedReceipts.tables.TableView
import com.torratix.ecr.screenParkedReceipts.viewModels.PickOrderViewModel
import com.torratix.ecr.screenParkedReceipts.viewModels.TableLocationViewModel
import com.torratix.ecr.screenParkedReceipts.viewModels.TablePickerViewModel
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.config.entities.TableLocation
import com.torratix.ecrmodel.entity.receipt.ReceiptAdapter
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implements the view model's click delegate, so table taps come back here; the view model holds
 * this fragment only through the WeakReference set in setupLocationViewModel.
 */
class TableLocationFragment : BaseFragment(), TableLocationViewModel.DelegateTableClick {
    /**
     * Read from the arguments in onCreate and stays null if the argument is missing or of another
     * type; then no view model is built and every tableLocationViewModel call below does nothing.
     */
    private var tableLocation: TableLocation? = null
    /**
     * Created in onViewCreated rather than onCreate, because it needs views from the inflated
     * layout; it is null before then.
     */
    private var tableLocationViewModel: TableLocationViewModel? = null
    /**
     * Built in onViewCreated from the context alone; these two show the popups for choosing a
     * table type and for choosing an order.
     */
    private var tablePickerViewModel: TablePickerViewModel? = null
    private var pickOrderViewModel: PickOrderViewModel? = null


    companion object {
        /**
         * Bundle key for the serialized TableLocation; newInstance writes it and onCreate reads it
         * back.
         */
        private const val EXTRA_TABLE_LOCATION = "com.torratix.ecr.EXTRA_TABLE_LOCATION"
        /**
         * The table layout's minimum size is the screen size times these factors, e.g. a 1280x800
         * screen gives a 2560x1600 canvas.
         */
        const val DEVICE_WIDTH_MULTIPLIER = 2
        const val DEVICE_HEIGHT_MULTIPLIER = 2

        /**
         * The location travels in the fragment arguments, which the fragment manager keeps when it
         * recreates the fragment; putSerializable requires TableLocation to be Serializable.
         */
        fun newInstance(tableLocation: TableLocation): TableLocationFragment {
            val fragment = TableLocationFragment()
            val args = Bundle()
            args.putSerializable(EXTRA_TABLE_LOCATION, tableLocation)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Intent action, category and extra keys shared by the edit receiver below and the
     * order-selected broadcast built in selectOrder.
     */
    object Broadcasts {
        const val CATEGORY_LOCATIONS = "com.torratix.ecr.LOCATION"
        const val ACTION_EDIT_LOCATION = "com.torratix.ecr.LOCATION_EDIT"
        const val EXTRA_TABLE_LOCATION_ID = "com.torratix.ecr.EXTRA_TABLE_LOCATION_ID"
        const val EXTRA_TABLE_ID = "com.torratix.ecr.EXTRA_TABLE_ID"
        const val EXTRA_REMOVED_ORDER_IDS = "com.torratix.ecr.EXTRA_REMOVED_ORDER_IDS"
    }

    /**
     * Any registered instance receives the same edit broadcast, so the id comparison decides which
     * location actually switches mode.
     */
    private val editLocationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra gives null, which matches only when tableLocation or its id is null
            // too.
            val id = intent?.getStringExtra(Broadcasts.EXTRA_TABLE_LOCATION_ID)

            //if id matches current tablelocation id, toggle editing
            if (id == tableLocation?.id) {
                tableLocationViewModel?.toggleEditing()
            }
        }
    }

    /**
     * requireView means this must run after onCreateView has returned a view; the four table
     * shapes are registered before loadState, so they are known when the saved state is loaded.
     */
    private fun setupLocationViewModel(context: Context) {
        tableLocationViewModel = tableLocation?.let {
            TableLocationViewModel(
                context,
                it,
                requireView().findViewById(R.id.tableLayout),
                requireView().findViewById(R.id.addFloatingButton),
                requireView().findViewById(R.id.doneFloatingButton),
                requireView().findViewById(R.id.toolboxView),
                ecrModel
            )
        }
        tableLocationViewModel?.setupToolbox()

        tableLocationViewModel?.registerTableView(SquareTableView.Companion)
        tableLocationViewModel?.registerTableView(RoundTableView.Companion)
        tableLocationViewModel?.registerTableView(LongTableView.Companion)
        tableLocationViewModel?.registerTableView(CornerTableView.Companion)

        // A weak reference, so the view model does not keep the fragment alive after it is gone.
        tableLocationViewModel?.delegate = WeakReference(this)
        tableLocationViewModel?.loadState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // as? gives null instead of throwing when the stored value is not a TableLocation.
        val tableLocationArg = arguments?.getSerializable(EXTRA_TABLE_LOCATION)
        tableLocation = tableLocationArg as? TableLocation
        //fetch the orderId from the cash register fragment
        (parentFragment as? OrdersManagementFragment)?.orderIdFromCashRegister
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_location, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val displayMetrics = resources.displayMetrics
        // These are minimum sizes only, so the layout can still grow beyond them.
        requireView().findViewById<RelativeLayout>(R.id.tableLayout).minimumWidth =
            displayMetrics.widthPixels * DEVICE_WIDTH_MULTIPLIER
        requireView().findViewById<RelativeLayout>(R.id.tableLayout).minimumHeight =
            displayMetrics.heightPixels * DEVICE_HEIGHT_MULTIPLIER

        // With no context, returning here skips the view-model setup, the click listeners and the
        // receiver registration alike.
        val context = this.context ?: return
        setupLocationViewModel(context)
        tablePickerViewModel = TablePickerViewModel(context)
        pickOrderViewModel = PickOrderViewModel(context)

        // Offers the table types from the view model (an empty array when there is none) and
        // creates a table of the type picked.
        requireView().findViewById<FloatingActionButton>(R.id.addFloatingButton)?.setOnClickListener { v ->
            tablePickerViewModel?.showTablePickerPopup(v, tableLocationViewModel?.getTableList() ?: arrayOf()) { tableType ->
                tableLocationViewModel?.createTable(tableType)
            }
        }

        // Flips the same edit mode that the edit broadcast toggles.
        requireView().findViewById<FloatingActionButton>(R.id.doneFloatingButton)?.setOnClickListener {
            tableLocationViewModel?.toggleEditing()
        }

        // The category is added so that intents sent with CATEGORY_LOCATIONS still match this
        // filter.
        val filter = IntentFilter(Broadcasts.ACTION_EDIT_LOCATION).apply {
            addCategory(Broadcasts.CATEGORY_LOCATIONS)
        }
        // Registered once per created view and paired with the unregister call in onDestroyView.
        LocalBroadcastManager.getInstance(context).registerReceiver(
            editLocationReceiver,
            filter
        )
    }

    /**
     * The receiver is removed here rather than in onDestroy because it was registered with the
     * view; without a context, the unregister call is skipped.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(editLocationReceiver)
        }
    }

    /**
     * A plain click and a context click lead into the same selection flow.
     */
    override fun onTableClick(tableView: TableView, tableId: String) {
        handleTableSelection(tableView, tableId)
    }

    override fun onTableContextClick(tableView: TableView, tableId: String) {
        handleTableSelection(tableView, tableId)
    }

    /**
     * Loads every stored order and filters by table id, so the list reflects stored state at the
     * moment of the tap; the cash-register branch below takes priority even when the table already
     * has orders.
     */
    private fun handleTableSelection(tableView: TableView, tableId: String) {
        // 1. Find all orders for this table
        val ordersForTable = ReceiptAdapter().findAllOrders()
            .filter { it.receiptTableId == tableId }
            .toMutableList()

        // 2. Get the new order id from cash register fragment
        val parent = parentFragment as? OrdersManagementFragment
        // Set by the parent when this screen was opened from the cash register; null otherwise,
        // which skips the linking branch.
        val newOrderId = parent?.orderIdFromCashRegister
        // If the lookup gives null, control falls through to the normal selection below.
        val newOrder = newOrderId?.let { ecrModel.receiptProvider.get(it) }

        if (newOrder != null) {
            // User came from cash register and selected a table. Link order to the table and reload
            newOrder.receiptTableId = tableId

            // The stored receipt is written only when the order has an _id, through an upsertor
            // inside a ledger transaction.
            newOrder._id?.let { newOrderIdObject ->
                ecrModel.ledgerSyncService.withTransaction { transaction ->
                    ReceiptAdapter().withUpsertor(transaction, newOrderIdObject) { upsertor ->
                        ReceiptAdapter().setReceiptTableId(upsertor, tableId)
                        upsertor.execute()
                    }
                }
            }

            // Clear the flag so it doesn't persist
            val parent = parentFragment as OrdersManagementFragment
            // Without this, every later tap on any table would relink the same order instead of
            // opening the picker.
            parent.orderIdFromCashRegister = null

            // Redraws the plan so the table shows its new order; unlike the other branches, this
            // one leaves the screen open.
            tableLocationViewModel?.loadState()
            return
        }

        if (ordersForTable.isEmpty()) {
            // No orders for this table, select it immediately (empty table receipt)
            selectOrder(null, tableId)
            // The broadcast carries only the table id here, since there is no order to identify.
            view?.findNavController()?.navigateUp()
            return
        }

        // 3. There are orders for this table: let the user pick one, create a new one or merge them.
        pickOrderViewModel?.showOrderPickerPopup(tableView as View, ordersForTable.toTypedArray()) { selectedOrder, index ->
            when {
                // User selected an existing order
                index < ordersForTable.size -> {
                    // The picker reports a position in its list: 0 to size-1 are existing orders,
                    // size is a new order and size+1 is Merge; e.g. with 2 orders, index 2 creates
                    // and 3 merges. Any other index does nothing.
                    selectOrder(selectedOrder, tableId)
                    view?.findNavController()?.navigateUp()
                }

                // User selected to create a new order
                index == ordersForTable.size -> {
                    // With a null order, no receipt id extra is added, only the table id.
                    selectOrder(null, tableId)
                    view?.findNavController()?.navigateUp()
                }

                // User selected 'Merge'
                index == ordersForTable.size + 1 -> {
                    // Merges every order on this table, whichever entry was tapped; selectedOrder
                    // is not used in this branch.
                    mergeOrders(ordersForTable, tableId) { mergedOrder ->
                        if (mergedOrder != null && mergedOrder._id != null) {
                            // Navigation and the broadcast happen on the main thread, since the
                            // merge callback may arrive on the model's thread; the short wait lets
                            // the last line writes settle before the order is opened.
                            CoroutineScope(Dispatchers.Main).launch {
                                delay(200L)
                                // Keeps each original whose id text differs from the merged
                                // order's id; selectOrder filters the same way again before
                                // building the extra.
                                val removedIds = ordersForTable.filter {
                                    it._id?.toHexString() != mergedOrder._id?.toHexString()
                                }
                                selectOrder(mergedOrder, tableId, removedIds)
                                // view is read after the delay, so if the view is gone by then, no
                                // navigation happens.
                                view?.findNavController()?.navigateUp()
                            }
                        } else {
                            // On failure the user sees an error snack and stays on the table plan.
                            context?.let { ctx ->
                                Snack.build(ctx)
                                    .setText(getString(R.string.error_during_merge))
                                    .setBackgroundColor(Snack.COLOR_ERROR)
                                    .show()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates a new receipt, tags it with the source ids and the table, copies the source lines
     * into it, and passes the reloaded receipt to onMerged, or null if the receipt or its _id is
     * missing. The source orders are not deleted here.
     */
    private fun mergeOrders(
        selectedOrders: List<ReceiptEntity>,
        tableId: String,
        onMerged: (ReceiptEntity?) -> Unit
    ) {
        val newDate = Date().toString()
        ecrModel.receiptProvider.getNewReceipt(newDate) { mergedOrder ->
            if (mergedOrder == null) {
                onMerged(null)
                return@getNewReceipt
            }

            // Both the receipt and its _id are needed, since every later write is keyed by
            // mergedOrderId.
            val mergedOrderId = mergedOrder._id
            if (mergedOrderId == null) {
                onMerged(null)
                return@getNewReceipt
            }

            //update mergedFromIds
            val mergedFromIds = selectedOrders.mapNotNull { it._id }
            // mergedFromIds (orders without an _id are dropped by mapNotNull) and the table id are
            // written in two separate transactions, each executing its own upsertor.
            ecrModel.ledgerSyncService.withTransaction { transaction ->
                ReceiptAdapter().withUpsertor(transaction, mergedOrderId) { upsertor ->
                    ReceiptAdapter().setMergedFromIds(upsertor, mergedFromIds)
                    upsertor.execute()
                }
            }
            ecrModel.ledgerSyncService.withTransaction { transaction ->
                ReceiptAdapter().withUpsertor(transaction, mergedOrderId) { upsertor ->
                    ReceiptAdapter().setReceiptTableId(upsertor, tableId)
                    upsertor.execute()
                }
            }

            // Add all lines from selected orders to the new mergedOrder
            val allTaskList = mutableListOf<() -> Unit>()
            var totalExpectedLines = 0
            var linesFinished = 0

            // Called once per finished line; onMerged fires only when the running count equals
            // totalExpectedLines, e.g. two orders with 3 and 2 lines give 5 expected calls.
            fun checkAndComplete() {
                linesFinished++
                if (linesFinished == totalExpectedLines) {
                    // All lines are done, reload the merged order
                    onMerged(ecrModel.receiptProvider.get(mergedOrderId))
                }
            }

            // Each lookup callback only counts lines and queues copy tasks, so no line is created
            // until the handler post below runs the queue.
            for (order in selectedOrders) {
                //for each order, search for lines
                ecrModel.receiptLineProvider.get(order._id!!) { lines ->
                    if (lines.isEmpty()) {
                        // An order without lines adds nothing to copy and is not counted; when
                        // every order is empty the merged order is reported below.
                        return@get
                    }
                    // The count is raised when a task is queued, not when it runs, so the total is
                    // final before the first copy reports back.
                    lines.forEach { line ->
                        totalExpectedLines++
                        allTaskList.add {
                            // Values are read inside the task, when it runs. Missing item fields
                            // fall back to zero quantity and rate and an empty VAT list, and the
                            // name falls back to "Item" when there is neither a description nor a
                            // product name.
                            val product = line?.journalEntryItem?.productId
                                ?.let { ecrModel.productProvider.getProductById(it) }
                            val quantity = line?.journalEntryItem?.quantity ?: BigDecimal.ZERO
                            val baseRate = line?.journalEntryItem?.baseRate ?: BigDecimal.ZERO
                            // VAT entries for which getVat gives null are left out.
                            val vats = line?.journalEntryVats?.mapNotNull { it.getVat(ecrModel) } ?: emptyList()
                            val itemName = line?.journalEntryItem?.description ?: product?.name ?: "Item"
                            val amountDiscount = line?.journalEntryAmountDiscount?.grossAmount
                            val percentDiscount = line?.journalEntryPercentDiscount?.percentage
                            // Only the first VAT entry's exemption reason is carried over to the
                            // new line.
                            val taxExemptReason = line?.journalEntryVats?.firstOrNull()?.taxExemptReason
                            val feeName = line?.journalEntryItem?.feeName
                            val fee = line?.journalEntryItem?.fee
                            val feeId = line?.journalEntryItem?.feeId
                            val hasAction = line?.hasAction
                            val ingredients = line?.journalEntryItem?.ingredients
                            val minQuantity = line?.journalEntryItem?.minQuantity
                            val weightProductDecimalCount = line?.weightProductDecimalCount
                            val freeProductRelatedToId = line?.freeProductRelatedToId
                            val position = line?.journalEntryItem?.position
                            val productClassification = line?.journalEntryItem?.productClassification
                            val productCode = line?.journalEntryItem?.productCode
                            val feeVatCategory = line?.journalEntryItem?.feeVatCategory

                            // create gives a new line on the merged receipt, and updateLine fills
                            // it with the copied values; its completion calls checkAndComplete, so
                            // onMerged waits for every copied line to report back.
                            ecrModel.receiptLineProvider.create(mergedOrderId) { newLine ->
                                ecrModel.receiptLineProvider.updateLine(
                                    newLine,
                                    itemName,
                                    quantity,
                                    baseRate,
                                    vats,
                                    amountDiscount,
                                    percentDiscount,
                                    product?._id,
                                    weightProductDecimalCount,
                                    ingredients,
                                    hasAction,
                                    freeProductRelatedToId,
                                    minQuantity,
                                    taxExemptReason,
                                    feeName,
                                    fee,
                                    feeId,
                                    position,
                                    productClassification,
                                    productCode,
                                    feeVatCategory
                                ) { checkAndComplete() }
                            }
                        }
                    }
                }
            }

            // With no source orders there is nothing to wait for, so the new receipt is reported
            // at once.
            if (selectedOrders.isEmpty()) {
                onMerged(ecrModel.receiptProvider.get(mergedOrderId))
            } else {
                // The line lookups above run as callbacks posted to the model's handler, so this,
                // posted after them, runs once they have all filled allTaskList and
                // totalExpectedLines; a task started earlier could finish while the count is still
                // short and call onMerged too soon.
                ecrModel.handler.post {
                    // The queue is empty when every source order had no lines; the merged receipt
                    // is then reported from here instead of from checkAndComplete.
                    if (allTaskList.isEmpty()) {
                        onMerged(ecrModel.receiptProvider.get(mergedOrderId))
                    } else {
                        // Tasks are started in the order they were queued: order by order, then
                        // line by line.
                        allTaskList.forEach { it.invoke() }
                    }
                }
            }
        }
    }

    /**
     * Sends the choice as a local broadcast: the receipt id as hex when the order has an _id, the
     * table id when one is given, and the ids to drop after a merge. Nothing is sent when the
     * fragment has no context.
     */
    private fun selectOrder(
        selectedOrder: ReceiptEntity?,
        tableId: String?,
        ordersToRemove: List<ReceiptEntity>? = null
    ) {
        context?.let {
            val intent = Intent("com.torratix.ecr.PARKED_RECEIPTS_ORDER_SELECTED").apply {
                addCategory("com.torratix.ecr.ORDER")
                selectedOrder?._id?.let { selectedId ->
                    putExtra("com.torratix.ecr.PARKED_RECEIPTS_RECEIPT_IDENTIFIER", selectedId.toHexString())
                }
                if (tableId != null) {
                    putExtra(Broadcasts.EXTRA_TABLE_ID, tableId)
                }
                // The removed-ids extra is present, possibly empty, whenever ordersToRemove is
                // passed, which only the merge path does; the selected order and orders without an
                // id are left out.
                if (ordersToRemove != null) {
                    val removedIds = ArrayList<String>()
                    ordersToRemove.forEach { order ->
                        if (order._id?.toHexString() != selectedOrder?._id?.toHexString() && order._id != null) {
                            removedIds.add(order._id!!.toHexString())
                        }
                    }
                    putStringArrayListExtra(Broadcasts.EXTRA_REMOVED_ORDER_IDS, removedIds)
                }
            }
            LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
        }
    }

    /**
     * Callable from outside the fragment; it does nothing before the view model exists.
     */
    fun reloadState() {
        tableLocationViewModel?.loadState()
    }

    /**
     * requireView throws when there is no view, so these hooks may only be called between
     * onCreateView and onDestroyView.
     */
    override fun showProgressBar() {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
    }

    override fun removeProgressBar() {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
    }

}
