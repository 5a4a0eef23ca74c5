/*
 * Lists returnable packaging items in a data table and lets permitted users create, edit and
 * delete them. onViewCreated connects the table to a rows view model. Only with the
 * RETURNABLE_PACKAGING permission does it add the edit and delete actions and show the add button.
 * The create and edit dialogs report back through onDialogClosed. Each change sends a local
 * warehouse-updated broadcast, which this fragment's own receiver also catches, and stock updates
 * refresh the table too. Both the receiver and the stock subscription are active only between
 * onResume and onPause.
 */
package com.torratix.ecr.screenWarehouse.returnablepackaging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.torratix.ecr.MainDrawer
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.views.ConfirmDeleteDialog
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.stock.StockUpdateService
import com.torratix.ecrmodel.user.AppPermission
import kotlinx.android.synthetic.main.fragment_warehouse_returnable_packaging.*

/**
 * Fragment used to represent create/update/delete item workflow for Returnable Packaging.
 * The fragment contains a table which shows all Returnable Packaging entities
 * and a dialog for creating/updating returnable packaging.
 */
class ReturnablePackagingFragment(var returnablePackagingDefaultGroup: GroupCatalogItemEntity? = null) :
    BaseViewStubFragment(), StockUpdateService.StockUpdateListener, ReturnablePackagingDialogFragmentDelegate {
    // Registered only while resumed; any warehouse-updated broadcast, including the one
    // notifyChanges sends, reloads the table.
    private val updateReturnablePackagesDataTableReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            dataTableReturnablePackages?.invalidate()
        }
    }

    override fun getViewStubLayoutResource() = R.layout.fragment_warehouse_returnable_packaging

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hostActivity().mainDrawer.configure(MainDrawer.Behavior.LOCKED)

        // A group passed to the constructor is kept; the default group is looked up only when none
        // was given.
        returnablePackagingDefaultGroup = returnablePackagingDefaultGroup
            ?: CatalogItemAdapter().findReturnablePackagingDefaultGroup()

        // Set ECR Model
        dataTableReturnablePackages.ecrModel = ecrModel
        dataTableReturnablePackages.priceFormatter = priceFormatter
        dataTableReturnablePackages.numberFormatter = numberFormatter
        dataTableReturnablePackages.setViewModel(
            ReturnablePackagingRowsViewModel(
                ecrModel,
                filter = ecrModel.returnablePackagingProvider.getReturnablePackagingFilter()
            ), this
        )

        // Without a fragment manager setup stops here, so neither the row actions nor the add
        // button's visibility are set.
        val fm = fragmentManager ?: return
        if (ecrModel.userService.currentUserHasPermission(AppPermission.RETURNABLE_PACKAGING)) {
            initHideFloatingButtonOnScrollDown()

            // A row tap opens the dialog for that item, with this fragment, a
            // ReturnablePackagingDialogFragmentDelegate, set as its target fragment.
            dataTableReturnablePackages.primaryAction = { _, returnablePackaging ->
                val dialogFragment = ReturnablePackagingDialogFragment(returnablePackaging, returnablePackagingDefaultGroup)
                dialogFragment.show(fm, TAG + "ReturnablePackagingDialog")
                dialogFragment.setTargetFragment(this, 0)
            }

            // Deletion asks for confirmation first; no dialog appears without a context, and an
            // item without an _id is skipped silently.
            dataTableReturnablePackages.deleteAction = { _, returnablePackaging ->
                val deleteDialog = context?.let { ConfirmDeleteDialog(it) }
                deleteDialog?.setMessage(
                    getString(
                        R.string.confirmation_delete_returnable_packaging_with_argument,
                        returnablePackaging.name
                    )
                )
                deleteDialog?.onConfirm = {
                    returnablePackaging._id?.let {
                        ecrModel.returnablePackagingProvider
                        ecrModel.productProvider.delete(
                            it
                        ) { _, error ->
                            if (error != null) {
                                // Context is read again inside the callback because the fragment
                                // may have been detached by the time it runs.
                                context?.let { context ->
                                    Snack.build(context)
                                        .setText(error.message.toString())
                                        .setBackgroundColor(Snack.COLOR_ERROR)
                                        .show()
                                }
                            } else {
                                // The broadcast and the direct invalidate both reach this table,
                                // so it may reload twice on success.
                                notifyChanges()

                                dataTableReturnablePackages?.invalidate()


                                context?.let { context ->
                                    Snack.build(context)
                                        .setText(getString(R.string.returnable_packaging_deleted, returnablePackaging.name))
                                        .setBackgroundColor(Snack.COLOR_SUCCESS)
                                        .show()
                                }
                            }
                        }
                    }
                }
                deleteDialog?.show()
            }

            createNewReturnablePackageFab.setOnClickListener {
                // Same dialog as the row action, but given no item.
                val dialogFragment = ReturnablePackagingDialogFragment(null, returnablePackagingDefaultGroup)
                dialogFragment.setTargetFragment(this, 0)
                dialogFragment.show(fm, TAG + "ReturnablePackagingDialog")
            }
            createNewReturnablePackageFab.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE, so the button still takes up its layout space.
            createNewReturnablePackageFab.visibility = View.INVISIBLE
        }
    }

    // A null entity means nothing is reported: no broadcast, no refresh and no snack, and
    // snackMessage is ignored.
    override fun onDialogClosed(snackMessage: String, entity: ProductCatalogItemEntity?) {
        if (entity != null) {
            notifyChanges()

            dataTableReturnablePackages?.invalidate()

            context?.let { context ->
                Snack.build(context)
                    .setText(snackMessage)
                    .setBackgroundColor(Snack.COLOR_SUCCESS)
                    .show()
            }
        }
    }

    // The action and category must match the filter built in onResume, or this fragment's receiver
    // will not fire; any other local receiver with a matching filter also gets this intent.
    internal fun notifyChanges() {
        context?.let {
            val intent = Intent().apply {
                action = "com.torratix.ecr.WAREHOUSE_UPDATED"
                addCategory("com.torratix.ecr.CATEGORY_WAREHOUSE")
            }
            LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
        }
    }

    override fun onResume() {
        val productsUpdatedFilter = IntentFilter().apply {
            addCategory("com.torratix.ecr.CATEGORY_WAREHOUSE")
            addAction("com.torratix.ecr.WAREHOUSE_UPDATED")

        }
        context?.let { context ->
            LocalBroadcastManager.getInstance(context)
                .registerReceiver(updateReturnablePackagesDataTableReceiver, productsUpdatedFilter)
        }
        ecrModel.stockUpdateService.subscribe(this)

        // Refreshing on resume picks up changes made while paused, when neither the receiver nor
        // the stock subscription was active.
        dataTableReturnablePackages?.invalidate()

        super.onResume()
    }

    override fun onPause() {
        context?.let { context ->
            LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReturnablePackagesDataTableReceiver)
        }
        ecrModel.stockUpdateService.unsubscribe(this)
        super.onPause()
    }

    override fun onStockUpdated() {
        dataTableReturnablePackages?.invalidate()
    }

    // The add button hides once the table's bottom is fully visible and shows again on any upward
    // scroll; the isOrWillBe checks skip a hide or show that is already done or in progress.
    private fun initHideFloatingButtonOnScrollDown() {
        // Hide add button when table list scrolls to the bottom
        dataTableReturnablePackages.addOnScrolledToBottomCallback { isFullyVisible, _ ->
            if (isFullyVisible && createNewReturnablePackageFab.isOrWillBeShown)
                createNewReturnablePackageFab?.hide()
        }
        // Show add button when table list scrolls to top
        dataTableReturnablePackages.addOnScrollUpCallback { _, _ ->
            if (createNewReturnablePackageFab.isOrWillBeHidden) {
                createNewReturnablePackageFab?.show()
            }
        }
    }

    companion object {
        const val POPUP_WIDTH: Float = 240.0F
        const val TAG = "ReturnablePackagingFragment"
    }
}
