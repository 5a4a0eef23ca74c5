/*
 * Shows a settings screen with a data table of returnable packaging products. Users who hold the
 * returnable packaging permission can also create, edit and delete them through dialogs. The views
 * are wired in onViewCreated, while onResume and onPause register and unregister both a local
 * broadcast receiver and a stock update subscription, each of which only invalidates the table.
 * When a dialog reports a saved fee, the fragment broadcasts a warehouse update and recomputes
 * each order whose lines reference a product listing that fee among its returnable packaging.
 * notifyChanges sends the same action and category the receiver listens for, so this fragment's
 * own changes also refresh its table.
 */
package com.torratix.ecr.cro.screenSettings.screenSettingsGeneral

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.torratix.ecr.MainDrawer
import com.torratix.ecr.cro.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenWarehouse.returnablepackaging.ReturnablePackagingDialogFragmentDelegate
import com.torratix.ecr.screenWarehouse.returnablepackaging.ReturnablePackagingRowsViewModel
import com.torratix.ecr.views.ConfirmDeleteDialog
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.torratix.ecrmodel.entity.stock.StockUpdateService
import com.torratix.ecrmodel.user.AppPermission
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * When no default group is passed in, onViewCreated looks one up. The result is handed to every
 * FeesDialogFragment this screen opens.
 */
class FeesFragment(var returnablePackagingDefaultGroup: GroupCatalogItemEntity? = null) : BaseViewStubFragment(),
                                                      StockUpdateService.StockUpdateListener,
                                                      ReturnablePackagingDialogFragmentDelegate {

    /**
     * Cached view lookups. They are cleared in onViewCreated so that a recreated view does not
     * reuse views from the previous layout.
     */
    var dataTableReturnablePackages: FeesRowsDataTable? = null
    var createNewReturnablePackageFab: FloatingActionButton? = null

    //
    //region Showing / Hiding
    //

    private val updateReturnablePackagesDataTableReceiver = object: BroadcastReceiver() {
        // Fires for any local broadcast matching the filter set up in onResume, including the ones
        // notifyChanges sends from this fragment.
        override fun onReceive(context: Context, intent: Intent) {
            dataTableReturnablePackages?.invalidate()
        }
    }

    private fun initializeViewElements() {
        // Views are looked up once per created view and cached; both onViewCreated and onResume call
        // this, and whichever runs first fills the fields.
        if(dataTableReturnablePackages == null) {
            dataTableReturnablePackages = view?.findViewById(R.id.dataTableReturnablePackages)
        }
        if(createNewReturnablePackageFab == null) {
            createNewReturnablePackageFab = view?.findViewById(R.id.createNewReturnablePackageFab)
        }
    }

    override fun onResume() {
        initializeViewElements()
        val filter = IntentFilter().apply {
            addCategory("com.torratix.ecr.CATEGORY_WAREHOUSE")
            addAction("com.torratix.ecr.WAREHOUSE_UPDATED")
        }
        // If there is no context, registration is skipped, and onPause skips the matching
        // unregister in the same way.
        context?.let { LocalBroadcastManager.getInstance(it).registerReceiver(updateReturnablePackagesDataTableReceiver, filter) }
        // While the fragment is subscribed, stock changes reach onStockUpdated, which redraws the
        // table.
        ecrModel.stockUpdateService.subscribe(this)
        // Refreshes on every resume to pick up changes made while the receiver and subscription
        // were inactive.
        dataTableReturnablePackages?.invalidate()
        super.onResume()
    }

    override fun onPause() {
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(updateReturnablePackagesDataTableReceiver) }
        ecrModel.stockUpdateService.unsubscribe(this)
        super.onPause()
    }

    //
    //endregion
    //
    
    //
    //region init/update/populate
    //

    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_settings_fees
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (hostActivity(this).mainDrawer).configure(MainDrawer.Behavior.LOCKED)
        // The fragment instance can outlive its view, so the cache is reset before
        // initializeViewElements looks the views up again.
        dataTableReturnablePackages = null
        createNewReturnablePackageFab = null
        initializeViewElements()

        // The lookup only happens when no group was supplied or found earlier, so the value
        // survives view recreation.
        returnablePackagingDefaultGroup = returnablePackagingDefaultGroup ?: CatalogItemAdapter().findReturnablePackagingDefaultGroup()
        
        dataTableReturnablePackages?.ecrModel = ecrModel
        dataTableReturnablePackages?.priceFormatter = priceFormatter
        dataTableReturnablePackages?.numberFormatter = numberFormatter
        dataTableReturnablePackages?.setViewModel(
            ReturnablePackagingRowsViewModel(
                ecrModel,
                ecrModel.returnablePackagingProvider.getReturnablePackagingFilter()
            ),
            this
        )

        // Without a fragment manager, no actions or button listeners are set up, and the button's
        // visibility is left as the layout defines it.
        val fm = fragmentManager ?: return
        if (ecrModel.userService.currentUserHasPermission(AppPermission.RETURNABLE_PACKAGING)) {
            initHideFloatingButtonOnScrollDown()
            // Tapping a row opens the dialog in edit mode for that row's entity. The target
            // fragment is what lets the dialog call back onDialogClosed.
            dataTableReturnablePackages?.setPrimaryAction { _, entity ->
                val returnablePackagingDialog = FeesDialogFragment(entity, returnablePackagingDefaultGroup)
                returnablePackagingDialog.show(fm, FeesFragment.TAG + "ReturnablePackagingDialog")
                returnablePackagingDialog.setTargetFragment(this, 0)
            }
            dataTableReturnablePackages?.setDeleteAction { _, entity ->
                val dialog = context?.let { ConfirmDeleteDialog(it) }
                dialog?.setMessage(getString(R.string.confirmation_delete_returnable_packaging_with_argument, entity.name))
                // An entity without an id closes the dialog without deleting anything. Otherwise
                // the product is deleted by id, and the callback reports the outcome.
                dialog?.onConfirm = {
                    entity._id?.let {
                        ecrModel.returnablePackagingProvider
                        ecrModel.productProvider.delete(it) { _, deleteError: ECRError? ->
                            if (deleteError != null) {
                                context?.let { Snack.build(it).setText(deleteError.message.toString()).setBackgroundColor(Snack.COLOR_ERROR).show() }
                            } else {
                                notifyChanges()
                                dataTableReturnablePackages?.invalidate()
                                context?.let { Snack.build(it).setText(getString(R.string.returnable_packaging_deleted, entity.name)).setBackgroundColor(Snack.COLOR_SUCCESS).show() }
                            }
                        }
                    }
                }
                dialog?.show()
            }
            createNewReturnablePackageFab?.setOnClickListener {
                // Passing a null entity opens the dialog in create mode.
                val returnablePackagingDialog = FeesDialogFragment(null, returnablePackagingDefaultGroup)
                returnablePackagingDialog.setTargetFragment(this, 0)
                returnablePackagingDialog.show(fm, FeesFragment.TAG + "ReturnablePackagingDialog")
            }
            createNewReturnablePackageFab?.visibility = View.VISIBLE
        } else {
            // INVISIBLE hides the button but keeps its space in the layout.
            createNewReturnablePackageFab?.visibility = View.INVISIBLE
        }

    }

    //
    //endregion
    //

    //
    //region events
    //

    override fun onDialogClosed(snackMessage: String, entity: ProductCatalogItemEntity?) {
        // A null entity means nothing is broadcast, refreshed, announced or recomputed.
        if(entity != null) {
            notifyChanges()
            dataTableReturnablePackages?.invalidate()
            context?.let { Snack.build(it).setText(snackMessage).setBackgroundColor(Snack.COLOR_SUCCESS).show() }
            updateOrdersContainingFees(entity)
        }
    }

    private fun updateOrdersContainingFees(fee: ProductCatalogItemEntity) {
        // Orders arrive through a callback, so the recompute runs whenever the provider delivers
        // them, not necessarily before this method returns.
        ecrModel.receiptProvider.getAllOrders { orders: List<ReceiptEntity> ->
            updateOrdersContainingFees(orders, fee)
        }
    }

    /**
     * Each order is checked through this chain: its lines from receiptLineProvider, then each
     * line's product id, then the product, then the product's returnablePackaging list. For
     * example, if fee F is saved and order O has a line for product P whose list contains F's id,
     * O is recomputed. An order without an id has no lines and is skipped.
     */
    private fun updateOrdersContainingFees(orders: List<ReceiptEntity>, fee: ProductCatalogItemEntity) {
        orders.filter { order -> doesOrderContainFee(order, fee) }
            .forEach { order ->
                recomputeOrder(order)
            }
    }

    /**
     * An order with no id is treated as having no lines, so it never matches.
     */
    private fun doesOrderContainFee(order: ReceiptEntity, fee: ProductCatalogItemEntity): Boolean {
        val entries =
            order._id?.let { id ->
                ecrModel.receiptLineProvider.find(id)
            } ?: ArrayList()
        return findItemWithFee(entries, fee) != null
    }

    /**
     * The search stops at the first matching line, since only whether any line matches is used.
     */
    private fun findItemWithFee(journalEntryItems: List<ReceiptLineEntity>, fee: ProductCatalogItemEntity): ReceiptLineEntity? {
        return journalEntryItems.find { item -> doesItemContainFee(item, fee) }
    }

    private fun doesItemContainFee(journalEntryItem: ReceiptLineEntity, fee: ProductCatalogItemEntity): Boolean {
        val product = journalEntryItem.journalEntryItem?.productId?.let {
            journalEntryItem -> ecrModel.productProvider.getProductById(journalEntryItem)
        }
        // A missing product id, an unknown product or a null returnablePackaging list all count as
        // no match.
        return product?.returnablePackaging?.contains(fee._id) ?: false
    }

    private fun recomputeOrder(order: ReceiptEntity) {
        // Orders without an id are not recomputed.
        order._id?.let { ecrModel.receiptProvider.recompute(it) }
    }

    /**
     * The action and category must match the filter built in onResume, or the receiver will not
     * refresh the table.
     */
    internal fun notifyChanges() {
        context?.let { context ->
            val intent = Intent().apply {
                action = "com.torratix.ecr.WAREHOUSE_UPDATED"
                addCategory("com.torratix.ecr.CATEGORY_WAREHOUSE")
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    /**
     * Only called between onResume and onPause, while this fragment is subscribed.
     */
    override fun onStockUpdated() {
        dataTableReturnablePackages?.invalidate()
    }

    //
    //endregion
    //

    //
    //region util
    //

    private fun initHideFloatingButtonOnScrollDown() {
        // Only installed when the user has the permission. The button hides once the table reports
        // it has reached the bottom, and only if the button is shown or about to be shown.
        dataTableReturnablePackages?.addOnScrolledToBottomCallback { scrolledToBottom, _ ->
            if (scrolledToBottom && createNewReturnablePackageFab?.isOrWillBeShown == true) {
                createNewReturnablePackageFab?.hide()
            }
        }
        // Any upward scroll brings back a button that is hidden or being hidden.
        dataTableReturnablePackages?.addOnScrollUpCallback { _, _ ->
            if (createNewReturnablePackageFab?.isOrWillBeHidden == true) {
                createNewReturnablePackageFab?.show()
            }
        }
    }

    //
    //endregion
    //

    companion object {
        /**
         * Also used as the prefix of the tags given to the dialogs this fragment shows.
         */
        const val TAG = "ReturnablePackagingFragment"
        const val POPUP_WIDTH = 240f
    }
}
