/*
 * Shows one closed receipt in a full-screen dialog with two tabs, summary and items, and offers
 * print, email, return-goods and cancel actions through a popup menu. The receipt is loaded in
 * onCreate from the "receiptId" argument and handed to both child fragments. Those fragments call
 * back through listener interfaces when the receipt changes or is cancelled, and the dialog pushes
 * the new state to the other tab. Business actions go through a presenter, which calls back
 * through the ClosedReceiptDetailsView methods, and dismissing sends a local broadcast saying
 * whether a cancellation happened.
 */
package com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.widget.ViewPager2
import com.torratix.ecr.Application
import com.torratix.ecr.MainActivity
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.payment.PublishReceiptDialog
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.items.ItemsOfClosedReceiptFragment
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.summary.SummaryOfClosedReceiptFragment
import com.torratix.ecr.views.ConfirmDeleteDialog
import com.torratix.ecr.views.ListPopupMenu
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecr.views.tabScreen.TabScreen
import com.torratix.ecr.views.tabScreen.TabScreenAdapter
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.cashRegister.CashRegisterService
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.fiscalization.ConnectionWarning
import com.torratix.ecrmodel.fiscalization.FiscalizationTestModeWarning
import com.torratix.ecrmodel.fiscalization.FiscalizationTurnedOffWarning
import com.torratix.ecrmodel.fiscalization.FiscalizationWarning
import com.torratix.ecrmodel.user.AppPermission
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.material.textview.MaterialTextView

/**
 * Acts as the presenter's view, as the listener for both child tabs and as the publish dialog's
 * listener; it is open so subclasses can override setActionsButton, refreshItemsScreen and
 * cancelReceipt.
 */
open class ClosedReceiptDetailsDialog : BaseDialogFragment(), ClosedReceiptDetailsView,
        SummaryOfClosedReceiptFragment.OnReceiptChangedListener,
        ItemsOfClosedReceiptFragment.OnReceiptCanceledListener,
        PublishReceiptDialog.OnPublishReceiptFinished {

    companion object {
        const val TAG = "ClosedReceiptDetails"
    }

    /**
     * Assigned either by setPresenter or by createPresenter in onCreateView, so any presenter call
     * made before either of those runs throws UninitializedPropertyAccessException.
     */
    private lateinit var presenter: ClosedReceiptDetailsPresenter

    /**
     * Filled by setupVisibleTabs only while it is empty, so recreated views reuse the same
     * TabScreen entries; onDestroy clears it.
     */
    val arrayListOfScreens = ArrayList<TabScreen>()

    /**
     * Stays null when the argument is missing or is not an EntityId; isReceiptAvailable then
     * returns false.
     */
    protected var receipt: ReceiptEntity? = null
    private var tabLayoutMediator: TabLayoutMediator? = null

    /**
     * Sent as the refresh extra of the broadcast in onDismiss; both cancellation callbacks set it
     * to true.
     */
    private var isCancellingReceipt: Boolean = false
    /**
     * Once checkForReturnedItems sets this to true, setActionsButton removes the cancel entry.
     */
    private var receiptItemsReturned: Boolean = false

    protected var summaryOfClosedReceiptFragment: Fragment? = null
    protected var itemsOfClosedReceiptFragment: Fragment? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Keeps a presenter that was injected through setPresenter before the view was created,
        // instead of replacing it.
        if (!this::presenter.isInitialized) {
            presenter = createPresenter()
        }
        setWindowAppearance()
        val v = inflater.inflate(R.layout.container_inner_tabs_with_title_line, container, false)

        // The window is stretched to full size and its background is made transparent, so only the
        // inflated layout's own background shows.
        dialog?.let {
            it.window?.let { window ->
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        hostActivity().getMainDrawer().configure(MainDrawer.Behavior.LOCKED)

        // Tabs are built before the actions menu. setupVisibleTabs needs the created view for the
        // pager and tab layout.
        setupVisibleTabs()

        view.findViewById<MaterialButton>(R.id.backButton).setOnClickListener {
            dismiss()
        }

        // Has to run before setActionsButton, because the cancel entry depends on
        // receiptItemsReturned.
        checkForReturnedItems()

        context?.let { context ->
            setActionsButton(
                    ListPopupMenu(
                            context, view.findViewById<MaterialButton>(R.id.actionsButton),
                            Gravity.END,
                            R.menu.receipt_popup_menu_layout
                    )
            )
        }

        // The title is only replaced when the receipt has a closedReceiptNumber; otherwise the
        // layout's own text stays.
        receipt?.let { rec ->
            rec.closedReceiptNumber?.let { receiptNumber ->
                view.findViewById<MaterialTextView>(R.id.containerTitle)?.apply {
                    text = getString(R.string.closed_receipt_number_title, receiptNumber)
                }
            }
        }
    }

    /**
     * The broadcast is sent on every dismiss. Its extra is true only after a cancellation, telling
     * the closed-receipts list to refresh its table.
     */
    override fun onDismiss(dialog: DialogInterface) {
        context?.let { context ->
            val intent = Intent("com.torratix.ecr.ACTION_UPDATE")
            intent.addCategory("com.torratix.ecr.CATEGORY_CLOSED_RECEIPTS")
            intent.putExtra("com.torratix.ecr.EXTRA_REFRESH_DATATABLE", isCancellingReceipt)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
        super.onDismiss(dialog)
    }

    /**
     * Marks the receipt when the provider reports a return-goods receipt for its id. A null
     * receipt or id leaves the flag false.
     */
    private fun checkForReturnedItems() {
        receipt?.let { receipt ->
            receipt._id?.let { id ->
                if (ecrModel.receiptProvider
                                .receiptWithReturnedGoodsExists(id)
                ) receiptItemsReturned = true
            }
        }
    }

    /**
     * Removes menu entries that do not apply before any listener is attached. For example, a user
     * holding RETURN_GOODS who views an available PROFORMA receipt still loses returnGoods.
     * Without canUseEcr, the whole actions button is hidden.
     */
    open fun setActionsButton(popupMenu: ListPopupMenu) {
        if ((this.context as? MainActivity)?.canUseEcr() == true) {
            activity?.let { activity ->
                if ((activity.application as? Application)?.receiptPublisherEnabled != true) {
                    popupMenu.menu.removeItem(R.id.sendEmail)
                }

                if (ecrModel.userService.currentUserHasPermission(AppPermission.RETURN_GOODS)
                        && isReceiptAvailable()
                ) {
                    receipt?.let { receipt ->
                        if (receipt.receiptType == ReceiptEntity.Companion.ReceiptType.PROFORMA) {
                            popupMenu.menu.removeItem(R.id.returnGoods)
                        }
                    }
                } else {
                    popupMenu.menu.removeItem(R.id.returnGoods)
                }

                // The cancel entry is kept only when all three hold: the user has CANCEL_RECEIPT,
                // the receipt is available, and no goods were returned from it.
                if (
                        !(ecrModel.userService.currentUserHasPermission(AppPermission.CANCEL_RECEIPT)
                                && isReceiptAvailable()
                                && !receiptItemsReturned)
                ) {
                    popupMenu.menu.removeItem(R.id.cancelReceipt)
                }

                // For e-invoices, cancel, return, email and print are all removed regardless of
                // permissions.
                if (receipt?.eInvoice == true) {
                    popupMenu.menu.removeItem(R.id.cancelReceipt)
                    popupMenu.menu.removeItem(R.id.returnGoods)
                    popupMenu.menu.removeItem(R.id.sendEmail)
                    popupMenu.menu.removeItem(R.id.printReceipt)
                }

                // For a receipt with an old manual sale number that is neither fiscalizable nor
                // fiscalized, email and print are removed.
                if (receipt?.oldSaleManualNumber != null && receipt?.fiscalizable == false && receipt?.fiscalized == false) {
                    popupMenu.menu.removeItem(R.id.sendEmail)
                    popupMenu.menu.removeItem(R.id.printReceipt)
                }
            }
            // Returning true marks every click as handled, including ids that match no branch.
            popupMenu.setOnMenuItemClickListener { item: MenuItem ->
                when (item.itemId) {
                    R.id.printReceipt -> printReceiptAction()
                    R.id.sendEmail -> sendEmail()
                    R.id.returnGoods -> returnGoods()
                    R.id.cancelReceipt -> openCancelReceiptConfirmation()
                }
                true
            }

            requireView().findViewById<MaterialButton>(R.id.actionsButton)?.let {
                it.setOnClickListener {
                    // These entries are only dimmed, not removed or disabled, so clicks on them
                    // still reach the handlers above. The dimming is applied again on every press
                    // of the button.
                    val disableMenuItems = listOf(R.id.returnGoods, R.id.cancelReceipt)
                    // This check uses CREATE_EDIT_RECEIPT, unlike the RETURN_GOODS and
                    // CANCEL_RECEIPT checks that decide removal.
                    if (!ecrModel.userService
                                    .currentUserHasPermission(AppPermission.CREATE_EDIT_RECEIPT)
                    ) {
                        setColorMenuDisabled(popupMenu, disableMenuItems)
                    }

                    if (!isReceiptAvailable()) {
                        setColorMenuDisabled(popupMenu, disableMenuItems)
                    }
                    popupMenu.show()
                }
            }
        } else {
            requireView().findViewById<MaterialButton>(R.id.actionsButton).visibility = View.GONE
        }
    }

    /**
     * A receipt counts as available when it does not cancel another receipt, is not cancelled
     * itself, and does not return goods from another receipt. A null receipt gives false.
     */
    private fun isReceiptAvailable(): Boolean {
        return receipt?.let {
            it.cancelsReceiptId == null
                    && it.cancelled != true
                    && it.returnsGoodsFromId == null
        } ?: false
    }

    /**
     * Wraps the whole title of each listed item in a dimmed-colour span. Nothing changes when the
     * fragment has no context.
     */
    private fun setColorMenuDisabled(popupMenu: ListPopupMenu, disableMenuItems: List<Int>) {
        context?.let { context ->
            val menu = popupMenu.menu
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                if (disableMenuItems.contains(item.itemId)) {
                    val spanString = SpannableString(item.title)
                    spanString.setSpan(ForegroundColorSpan(context.getColor(R.color.colorTextDimmed)), 0, spanString.length, 0)
                    item.setTitle(spanString)
                }
            }
        }
    }

    /**
     * Called back by the presenter. It always prints a copy and sends an empty currency code when
     * the receipt has none. A null id prints nothing.
     */
    override fun printReceipt(
            receipt: ReceiptEntity,
            context: Context,
            printSignature: Boolean
    ) {
        receipt._id?.let { id ->
            PrintingBroadcasts.printReceipt(
                    context,
                    id,
                    receipt.currencyUsedCode ?: "",
                    isCopy = true,
                    printSignature = printSignature
            )
        }
    }

    /**
     * Prints without a signature. Subclasses can pass true through callPrintInPresenter.
     */
    override fun printReceiptAction() {
        receipt?.let { receipt ->
            callPrintInPresenter(receipt, ecrModel, false)
        }
    }

    protected fun callPrintInPresenter(
            receipt: ReceiptEntity,
            ecrModel: Model,
            printSignature: Boolean
    ) {
        presenter.setPrintAction(receipt, ecrModel, printSignature)
    }

    /**
     * Opens the publish dialog as a copy with email enabled. No publishListener is assigned on
     * this path.
     */
    override fun sendEmail() {
        receipt?.let {
            it._id?.let { receiptId ->
                PublishReceiptDialog(receiptId).apply {
                    emailEnabled = true
                    isCopy = true
                    show(this@ClosedReceiptDetailsDialog.parentFragmentManager, "ClosedReceiptDetailsPublishReceiptDialog")
                }
            }
        }
    }

    /**
     * The dialog gets this fragment as its target and the receipt id under the "receiptId"
     * argument key.
     */
    override fun returnGoods() {
        receipt?.let {
            it._id?.let { receiptId ->
                presenter.getReturnGoodsDialog().apply {
                    setTargetFragment(this@ClosedReceiptDetailsDialog, 0)
                    arguments = Bundle().apply {
                        putSerializable("receiptId", receiptId)
                    }
                    show(this@ClosedReceiptDetailsDialog.parentFragmentManager, "ClosedReceiptDetailsReturnGoods")
                }
            }
        }
    }

    /**
     * The confirmation is only shown when the receipt has a name or an open receipt number and
     * also has an id. Confirming hands the id to presenter.cancelActionConfirmed.
     */
    override fun openCancelReceiptConfirmation() {
        receipt?.let { receipt ->
            val name = receipt.name ?: receipt.openReceiptNumber
            val id = receipt._id
            if (name != null && id != null) {
                context?.let { context ->
                    ConfirmDeleteDialog(context).apply {
                        setMessage(getString(R.string.receipt_cancel_message))
                        setTitle(getString(R.string.receipt_cancel_title))
                        onConfirm = {
                            presenter.cancelActionConfirmed(id)
                        }
                        setNegativeButtonText(getString(R.string.button_confirm))
                        show()
                    }
                }
            }
        }
    }

    override fun showSnackMessage(message: String, backgroundColor: Int) {
        context?.let { context ->
            Snack.build(context)
                    .setBackgroundColor(backgroundColor)
                    .setText(message)
                    .show()
        }
    }

    /**
     * The receipt is resolved here, before onCreateView and onViewCreated read it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        unpackArguments()
    }

    private fun unpackArguments() {
        receipt = arguments?.let { args ->
            val receiptId = args["receiptId"]
            // Any non-EntityId value under "receiptId" leaves the receipt null.
            if (receiptId is EntityId) ecrModel.receiptProvider[receiptId] else null
        }
    }

    /**
     * The pager adapter is rebuilt each time the view is created. Tab titles are read by position
     * from arrayListOfScreens, so the tab order follows the order in which screens were added.
     */
    private fun setupVisibleTabs() {
        if (arrayListOfScreens.isEmpty()) {
            setSummaryOfClosedReceiptScreen(arrayListOfScreens)
            setItemsOfClosedReceiptScreen(arrayListOfScreens)
        }

        view?.findViewById<ViewPager2>(R.id.innerPager)?.let {
            it.adapter = TabScreenAdapter(this@ClosedReceiptDetailsDialog, arrayListOfScreens)
        }

        // Detaches the previous mediator so two mediators never drive the same tab layout and
        // pager.
        if (tabLayoutMediator != null) {
            tabLayoutMediator?.detach()
        }
        tabLayoutMediator = TabLayoutMediator(
                requireView().findViewById(R.id.innerTabLayout),
                requireView().findViewById(R.id.innerPager)
        ) { tab, position ->
            tab.text = arrayListOfScreens[position].title
        }

        tabLayoutMediator?.attach()
    }

    /**
     * The fragment and its listener are set up even without READ_RECEIPT; only the tab is skipped.
     * Without that permission the list stays empty, so setupVisibleTabs rebuilds both fragments on
     * each call.
     */
    override fun setSummaryOfClosedReceiptScreen(arrayListOfScreens: ArrayList<TabScreen>) {
        val fragment = SummaryOfClosedReceiptFragment()
        summaryOfClosedReceiptFragment = fragment

        fragment.apply {
            receipt = this@ClosedReceiptDetailsDialog.receipt
            setOnReceiptChangedListener(this@ClosedReceiptDetailsDialog)
        }

        if (ecrModel.userService.currentUserHasPermission(AppPermission.READ_RECEIPT)) {
            arrayListOfScreens.add(
                    TabScreen(
                            fragment = fragment,
                            title = context?.resources?.getString(R.string.receipt_detail_tab_summary)
                                    ?: ""
                    )
            )
        }
    }

    /**
     * Releases views, fragment references and the receipt, then detaches the presenter from this
     * view. Child fragments are removed with state-loss commits because instance state may already
     * be saved at this point.
     */
    override fun onDestroy() {
        super.onDestroy()
        view?.findViewById<ViewPager2>(R.id.innerPager)?.let {
            it.adapter = null
        }
        tabLayoutMediator?.detach()
        tabLayoutMediator = null
        receipt = null
        summaryOfClosedReceiptFragment = null
        itemsOfClosedReceiptFragment = null
        dismissAllowingStateLoss()
        presenter.setView(null)
        arrayListOfScreens.clear()
        for (fragment in childFragmentManager.fragments) {
            childFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
        setTargetFragment(null, 0)
    }

    /**
     * Lets the presenter reach the model without its own reference.
     */
    override fun getModel(): Model {
        return ecrModel
    }

    override fun getMessageFromResource(stringId: Int): String {
        return getString(stringId)
    }

    /**
     * Handles the result of a cancellation that the presenter started. Printing or publishing
     * happens only when print is true and there is no error or only a FiscalizationWarning. With
     * the publisher enabled and any handing-over method other than PRINT, a publish dialog is
     * shown; otherwise the new receipt is printed.
     */
    override fun onReceiptCanceled(
            error: Error?,
            newReceiptId: EntityId?,
            currencyCode: String,
            print: Boolean
    ) {
        if (error is FiscalizationWarning || error == null) {
            if (print) {
                activity?.let { activity ->
                    if ((activity.application as? Application)?.receiptPublisherEnabled == true &&
                            ecrModel.cashRegisterService.getHandingOverMethod() != CashRegisterService.HandingOverMethod.PRINT
                    ) {
                        newReceiptId?.let {
                            PublishReceiptDialog(it).apply {
                                // With this listener set, onPublishingFinished finishes the
                                // cancellation in the presenter once publishing is done.
                                publishListener = this@ClosedReceiptDetailsDialog
                                publishError = error
                                show(
                                        this@ClosedReceiptDetailsDialog.parentFragmentManager,
                                        "ClosedReceiptsPublishReceiptDialog"
                                )
                            }
                        }
                    } else {
                        context?.let { context ->
                            newReceiptId?.let {
                                PrintingBroadcasts.printReceipt(context, it, currencyCode)
                            }
                        }
                    }
                }
            }
        }

        // Picks the snack text and colour by error type: success for null, warning for the three
        // fiscalization warnings, and error for anything else, which is also logged. An error with
        // no message shows empty text.
        accessView { currentContext ->
            val (text, color) = when (error) {
                null -> Pair(currentContext.getString(R.string.receipt_canceled), Snack.COLOR_SUCCESS)
                is ConnectionWarning -> Pair(
                        currentContext.getString(R.string.warning_fiscalization_postponed),
                        Snack.COLOR_WARNING
                )
                is FiscalizationTestModeWarning -> Pair(
                        currentContext.getString(R.string.warning_fiscalization_testmode),
                        Snack.COLOR_WARNING
                )
                is FiscalizationTurnedOffWarning -> Pair(
                        currentContext.getString(R.string.warning_fiscalization_turned_off),
                        Snack.COLOR_WARNING
                )
                else -> {
                    Log.e(TAG, error.message ?: "receipt cancel error")
                    Pair(
                            error.message ?: "",
                            Snack.COLOR_ERROR
                    )
                }
            }

            Snack.build(currentContext)
                    .setBackgroundColor(color)
                    .setText(text)
                    .show()
        }

        // Set before dismiss so the onDismiss broadcast asks for a table refresh.
        isCancellingReceipt = true
        // This is the negation of the publish condition above, so when a publish dialog was shown
        // the finish call is left to onPublishingFinished. With no activity the condition is true,
        // and the presenter is called here.
        if (((activity?.application as? Application)?.receiptPublisherEnabled != true ||
                        ecrModel.cashRegisterService.getHandingOverMethod() == CashRegisterService.HandingOverMethod.PRINT) &&
                newReceiptId != null) {
            presenter.onReceiptCancelFinished(newReceiptId, error != null, ecrModel)
        }
        dismiss()
    }

    /**
     * Any publishing error is reported to the presenter as a failed finish.
     */
    override fun onPublishingFinished(receiptId: EntityId, error: Error?) {
        presenter.onReceiptCancelFinished(receiptId, error != null, ecrModel)
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        filter.addCategory("com.torratix.ecr.CATEGORY_CLOSED_RECEIPTS")
        filter.addAction("com.torratix.ecr.ACTION_UPDATE")
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Mirrors setSummaryOfClosedReceiptScreen for the items tab, with the cancel listener instead
     * of the change listener.
     */
    override fun setItemsOfClosedReceiptScreen(arrayListOfScreens: ArrayList<TabScreen>) {

        val fragment = ItemsOfClosedReceiptFragment()
        itemsOfClosedReceiptFragment = fragment

        fragment.apply {
            receipt = this@ClosedReceiptDetailsDialog.receipt
            setOnReceiptCanceledListener(this@ClosedReceiptDetailsDialog)
        }

        if (ecrModel.userService.currentUserHasPermission(AppPermission.READ_RECEIPT)) {
            arrayListOfScreens.add(
                    TabScreen(
                            fragment = fragment,
                            title = context?.resources?.getString(R.string.receipt_detail_tab_items)
                                    ?: ""
                    )
            )
        }
    }

    /**
     * The whole receipt entity is saved, so it can be restored without querying the provider.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("closedreceiptdetail-receipt-id", receipt?._id)
        outState.putSerializable("closedreceiptdetail-receipt-entity", receipt)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // A restored entity replaces the receipt loaded from arguments in onCreate.
        if(savedInstanceState != null) {
            (savedInstanceState.getSerializable("closedreceiptdetail-receipt-entity") as ReceiptEntity?)?.let { receipt = it }
        }

        receipt?.let { rec ->
            rec.closedReceiptNumber?.let { receiptNumber ->
                requireView().findViewById<MaterialTextView>(R.id.containerTitle).apply {
                    text = getString(R.string.closed_receipt_number_title, receiptNumber)
                }
            }
        }

        (summaryOfClosedReceiptFragment as? SummaryOfClosedReceiptFragment)?.setOnReceiptChangedListener(this)

        (itemsOfClosedReceiptFragment as? ItemsOfClosedReceiptFragment)?.setOnReceiptCanceledListener(this)
    }

    /**
     * Called by the summary tab. The new receipt is pushed to the items tab and the title is
     * refreshed, so both tabs and the header stay in step.
     */
    override fun onReceiptChanged(newReceipt: ReceiptEntity) {
        receipt = newReceipt
        refreshItemsScreen()
        receipt?.let { rec ->
            rec.closedReceiptNumber?.let { receiptNumber ->
                requireView().findViewById<MaterialTextView>(R.id.containerTitle).apply {
                    text = getString(R.string.closed_receipt_number_title, receiptNumber)
                }
            }
        }
    }

    /**
     * The receipt is assigned before refreshData so the items tab reloads from the new entity.
     */
    open fun refreshItemsScreen() {
        (itemsOfClosedReceiptFragment as? ItemsOfClosedReceiptFragment)?.receipt = receipt
        (itemsOfClosedReceiptFragment as? ItemsOfClosedReceiptFragment)?.refreshData()
    }

    /**
     * Called by the items tab. The receipt is reloaded from the provider and pushed to the summary
     * tab, and the dismiss broadcast is marked for refresh. The receipt becomes null if the
     * provider returns none.
     */
    override fun onReceiptCanceled(originalEntityId: EntityId) {
        isCancellingReceipt = true
        receipt = ecrModel.receiptProvider[originalEntityId]
        (summaryOfClosedReceiptFragment as? SummaryOfClosedReceiptFragment)?.receipt = receipt
    }

    override fun startReceiptCancellation(receiptId: EntityId) {
        cancelReceipt(receiptId)
    }

    /**
     * Open hook between the view contract and the presenter, so subclasses can change how a
     * cancellation starts.
     */
    open fun cancelReceipt(receiptId: EntityId) {
        presenter.cancelReceipt(receiptId)
    }

    override fun setPresenter(presenter: ClosedReceiptDetailsPresenter) {
        this.presenter = presenter
    }

    /**
     * Creates the default presenter and passes this dialog as its view.
     */
    override fun createPresenter(): ClosedReceiptDetailsPresenter {
        return ClosedReceiptDetailsPresenterImpl(this)
    }
}
