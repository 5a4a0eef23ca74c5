/*
 * Shows the warehouse product-group table and wires its row, delete and create actions according
 * to the current user's permissions. Opening a group goes through the presenter, which calls back
 * into openProductGroupDialog to show a dialog that has this fragment as its target. Deletion asks
 * for confirmation, is refused when an action references the group, and otherwise runs through
 * ProductGroupProvider. Successful deletions, and dialogs that return a created item, send a local
 * warehouse-updated broadcast. While resumed, the fragment listens for that same broadcast and
 * invalidates its table, so its own changes also refresh it.
 */
package com.torratix.ecr.screenWarehouse.productgroups

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.MainActivity
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.views.ConfirmDeleteDialog
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.productgroup.ProductGroupProvider
import com.torratix.ecrmodel.user.AppPermission
import com.google.android.material.floatingactionbutton.FloatingActionButton

open class ProductGroupsFragment: BaseViewStubFragment(), ProductGroupDialogFragmentDelegate, ProductGroupsFragmentView {

    companion object {
        const val TAG = "ProductGroupsFragment"
    }

    private lateinit var presenter: ProductGroupsFragmentPresenter

    /**
     * Invalidates the table on the warehouse-updated action; it is registered only between
     * onResume and onPause, so broadcasts sent while paused are not seen here.
     */
    private val updateGroupsDataTableReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.torratix.ecr.WAREHOUSE_UPDATED") {
                (view?.findViewById(R.id.dataTableProductGroups) as ProductGroupRowsDataTable?)?.invalidate()
            }
        }
    }

    /**
     * Lets a presenter be injected before onCreate, which then keeps it instead of creating its
     * own.
     */
    override fun setPresenter(presenter: ProductGroupsFragmentPresenter) {
        this.presenter = presenter
    }

    override fun createPresenter(): ProductGroupsFragmentPresenter {
        return ProductGroupsFragmentPresenterImpl(this)
    }

    /**
     * With no fragment manager nothing is shown; a null group opens the dialog empty for creation,
     * a non-null one opens it for that group.
     */
    override fun openProductGroupDialog(productGroup: GroupCatalogItemEntity?) {
        val fragmentManager = fragmentManager ?: return
        val dialog =
            if (productGroup == null) ProductGroupDialogFragment()
            else ProductGroupDialogFragment(productGroup)

        // Makes this fragment the dialog's target, so the dialog can reach it through
        // targetFragment.
        dialog.setTargetFragment(this, 0)
        dialog.show(fragmentManager, "$TAG EditProductGroupDialog")
    }

    override fun onResume() {
        val actionFilter = IntentFilter()
        // The category must match the one notifyChanges adds, because an intent's categories must
        // all appear in the filter for it to be delivered.
        actionFilter.addCategory("com.torratix.ecr.CATEGORY_WAREHOUSE")
        actionFilter.addAction("com.torratix.ecr.WAREHOUSE_UPDATED")
        context?.let { LocalBroadcastManager.getInstance(it).registerReceiver(updateGroupsDataTableReceiver, actionFilter) }
        (view?.findViewById(R.id.dataTableProductGroups) as ProductGroupRowsDataTable?)?.invalidate()
        super.onResume()
    }

    override fun onPause() {
        // Pairs with the registration in onResume so the receiver never outlives the visible
        // fragment.
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(updateGroupsDataTableReceiver) }
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Only creates a presenter when setPresenter has not already supplied one.
        if (!this::presenter.isInitialized) presenter = createPresenter()
        super.onCreate(savedInstanceState)
    }

    override fun getViewStubLayoutResource() = R.layout.fragment_warehouse_product_groups

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hostActivity().mainDrawer.configure(MainDrawer.Behavior.LOCKED)

        // ensure that dialogs can be opened from this fragment
        fragmentManager ?: return

        view.findViewById<ProductGroupRowsDataTable>(R.id.dataTableProductGroups)
            .ecrModel = ecrModel
        view.findViewById<ProductGroupRowsDataTable>(R.id.dataTableProductGroups)
            .setViewModel(ProductGroupRowsViewModel(ecrModel), this)

        // Without edit permission, rows get no primary action, no scroll callbacks are added, and
        // the button is made INVISIBLE, which hides it but keeps its layout space.
        if(ecrModel.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_PRODUCT_GROUP)) {
            initHideFloatingButtonOnScrollDown()

            view.findViewById<ProductGroupRowsDataTable>(R.id.dataTableProductGroups)
                .primaryAction = { _, productGroup ->
                    presenter.openProductGroupDialog(productGroup)
                }

            view.findViewById<FloatingActionButton>(R.id.createNewProductGroupFab)
                .setOnClickListener { presenter.openProductGroupDialog(null) }

            // If the context is not a MainActivity the button stays visible; it is removed with
            // GONE only when the host reports it cannot use the ECR.
            val activity = context as? MainActivity
            if (activity != null && !activity.canUseEcr()) {
                view.findViewById<FloatingActionButton>(R.id.createNewProductGroupFab)?.visibility = View.GONE
            } else {
                view.findViewById<FloatingActionButton>(R.id.createNewProductGroupFab)?.visibility = View.VISIBLE
            }
        } else {
            view.findViewById<FloatingActionButton>(R.id.createNewProductGroupFab).visibility = View.INVISIBLE
        }

        if (ecrModel.userService.currentUserHasPermission(AppPermission.DELETE_PRODUCT_GROUP)) {
            view.findViewById<ProductGroupRowsDataTable>(R.id.dataTableProductGroups)
                .deleteAction = { _, productGroup ->
                    // a group referenced by an action cannot be deleted
                    val action = productGroup._id?.let { ecrModel.actionProvider.findActionByProductGroupId(it) }

                    if (action != null) {
                        context?.let {
                            val msgInvalidActionBody = it.getString(
                                R.string.msg_product_group_has_related_action
                            )
                            Snack.build(it).setText(msgInvalidActionBody)
                                .setBackgroundColor(Snack.COLOR_WARNING).show()
                        }
                    } else {
                        // Passes the parent group to delete, or with no parent the first entry of
                        // groups, which requires groups to be non-empty.
                        val item = productGroup.parentGroup ?: productGroup.groups[0]

                        // Without a context no dialog is built and the whole delete path does
                        // nothing.
                        val dialog = context?.let { ConfirmDeleteDialog(it) }
                        dialog?.setMessage(
                            getString(R.string.confirmation_delete_product_group_with_argument, productGroup.name)
                        )
                        // On confirm, deletion reports back through the callback: an error shows
                        // its message in an error snack, success shows a confirmation and
                        // broadcasts the change.
                        dialog?.onConfirm = {
                            productGroup._id?.let { id ->
                                ProductGroupProvider(ecrModel).delete(id, item) { _, error ->
                                    if (error != null) {
                                        context?.let {
                                            Snack.build(it).setText(error.message.toString())
                                                .setBackgroundColor(Snack.COLOR_ERROR)
                                                .show()
                                        }
                                    } else {
                                        context?.let {
                                            val msgMerchItemDeleted = getString(
                                                R.string.warehouse_item_deleted, productGroup.name
                                            )
                                            Snack.build(it).setText(msgMerchItemDeleted)
                                                .setBackgroundColor(Snack.COLOR_SUCCESS)
                                                .show()
                                        }
                                        // This broadcast is also what refreshes this fragment's
                                        // own table, through its receiver.
                                        notifyChanges()
                                    }
                                }
                            }
                        }
                        dialog?.show()
                    }
                }
        }
    }

    /**
     * The table is always invalidated and the message shown; the broadcast goes out only when the
     * dialog hands back an item.
     */
    override fun onDialogClosed(messageForSnack: String, createdItem: GroupCatalogItemEntity?) {
        view?.findViewById<ProductGroupRowsDataTable>(R.id.dataTableProductGroups)?.invalidate()
        context?.let { Snack.build(it).setText(messageForSnack).setBackgroundColor(Snack.COLOR_SUCCESS).show() }
        if (createdItem != null) notifyChanges()
    }

    /** Hides the create button when the table is scrolled to the bottom and shows it again on scroll up. */
    private fun initHideFloatingButtonOnScrollDown() {
        view?.findViewById<ProductGroupRowsDataTable>(R.id.dataTableProductGroups)?.addOnScrolledToBottomCallback { scrolledToBottom, _ ->
            if (scrolledToBottom && view?.findViewById<FloatingActionButton>(R.id.createNewProductGroupFab)?.isOrWillBeShown == true) {
                view?.findViewById<FloatingActionButton>(R.id.createNewProductGroupFab)?.hide()
            }
        }

        view?.findViewById<ProductGroupRowsDataTable>(R.id.dataTableProductGroups)?.addOnScrollUpCallback { _, _ ->
            if (view?.findViewById<FloatingActionButton>(R.id.createNewProductGroupFab)?.isOrWillBeHidden == true) {
                view?.findViewById<FloatingActionButton>(R.id.createNewProductGroupFab)?.show()
            }
        }
    }

    /**
     * Sends the local broadcast that every registered warehouse receiver, including this
     * fragment's own, reacts to.
     */
    private fun notifyChanges() {
        context?.let {
            val refreshIntent = Intent()
            // Action and category here must stay in step with the filter built in onResume.
            refreshIntent.action = "com.torratix.ecr.WAREHOUSE_UPDATED"
            refreshIntent.addCategory("com.torratix.ecr.CATEGORY_WAREHOUSE")
            LocalBroadcastManager.getInstance(it).sendBroadcast(refreshIntent)
        }
    }
}
