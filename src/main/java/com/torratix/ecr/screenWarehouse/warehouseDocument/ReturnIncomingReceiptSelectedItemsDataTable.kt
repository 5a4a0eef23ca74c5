/*
 * Shows selected return-receipt items in a table with three columns: product name, absolute
 * quantity and row actions. Each constructor adds the same columns and installs the same
 * row-action builder on the adapter. Whenever the adapter invokes that builder, it checks the
 * user's permissions through ecrModel and reads primaryAction, primaryActionName and deleteAction
 * at that moment. Callers may therefore set these properties after construction. An action appears
 * only when its permission is granted and its callback is set.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import com.torratix.ecr.R
import com.torratix.ecr.formatters.NumberFormatter
import com.torratix.ecr.screenWarehouse.warehouseDocument.returnincomingreceipt.ReturnIncomingReceiptItemSelection
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.user.AppPermission
import com.torratix.ecrmodel.user.User
import java.math.BigDecimal

class ReturnIncomingReceiptSelectedItemsDataTable : DataTable<ReturnIncomingReceiptItemSelection> {

    /**
     * Looked up through ecrModel on every read, so it is null whenever ecrModel or its user
     * service is null.
     */
    private val currentUser: User?
        get() = ecrModel?.userService?.currentUser

    var numberFormatter: NumberFormatter? = null

    /**
     * Must be set for any row action to appear: while it is null, both permission checks yield
     * null, which is not equal to true.
     */
    var ecrModel: Model? = null

    /**
     * Label for the primary row action; when null, the action uses the edit string resource.
     */
    var primaryActionName: String? = null
    /**
     * Offered only to users with CREATE_EDIT_RETURN_TO_SUPPLIER; both callbacks receive the view
     * and the item handed over by the row action.
     */
    var primaryAction: ((View, ReturnIncomingReceiptItemSelection) -> Unit)? = null
    /**
     * Offered only to users with DELETE_RETURN_TO_SUPPLIER, and always labelled with the delete
     * string resource.
     */
    var deleteAction: ((View, ReturnIncomingReceiptItemSelection) -> Unit)? = null

    constructor(context: Context) : super(context) {
        // Argument order sets column order. The quantity column shows the magnitude rounded
        // half-up to two places, so -3.455 reads "3.46" and 2 reads "2.00".
        addColumns(
            Column<ReturnIncomingReceiptItemSelection>(this, context.getString(R.string.incoming_receipt_product_name))
                .text { it.warehouseDocumentItem.productName ?: "" }
                .onViewUpdate { view, model, _ ->
                    (view as TextView).text = model.warehouseDocumentItem.productName ?: ""
                },
            Column<ReturnIncomingReceiptItemSelection>(this, context.getString(R.string.incoming_receipt_product_amount))
                .text { it.selectedQuantity.abs().setScale(2, BigDecimal.ROUND_HALF_UP).toString() }
                .onViewUpdate { view, model, _ ->
                    (view as TextView).text =
                            model.selectedQuantity.abs().setScale(2, BigDecimal.ROUND_HALF_UP).toString()
                },
            ActionsColumn(this)
        )

        // The row arguments are ignored, so every row gets the same actions; the list is rebuilt
        // on each call rather than once here.
        adapter.setOnSetRowActions { _,_ ->
            mutableListOf<RowAction<ReturnIncomingReceiptItemSelection>>().apply {
                // Comparing with true turns a null from a missing model or user service into a
                // denial.
                if (ecrModel?.userService?.currentUserHasPermission(AppPermission.CREATE_EDIT_RETURN_TO_SUPPLIER) == true) {
                    // Copying into a local allows the smart cast to non-null and fixes which
                    // callback this list's action calls, even if primaryAction is reassigned
                    // later.
                    val cachedAction = primaryAction
                    if (cachedAction != null) {
                        add(
                            RowAction(
                                text = (primaryActionName ?: context.getString(R.string.button_edit)),
                                action = { v, m -> cachedAction(v, m) }
                            )
                        )
                    }
                }
                // Checked independently of the first permission, so a row may get the primary
                // action only, delete only, both, or an empty list.
                if (ecrModel?.userService?.currentUserHasPermission(AppPermission.DELETE_RETURN_TO_SUPPLIER) == true) {
                    val cachedAction = deleteAction
                    if (cachedAction != null) {
                        add(
                            RowAction(
                                text = context.getString(R.string.button_delete),
                                action = { v, m -> cachedAction(v, m) }
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Used when inflating from XML; repeats the setup of the other constructors exactly, so a
     * change to one must be made in all three.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Each column formats its value twice, in text and in onViewUpdate, and the two
        // expressions are kept identical.
        addColumns(
            Column<ReturnIncomingReceiptItemSelection>(this, context.getString(R.string.incoming_receipt_product_name))
                .text { it.warehouseDocumentItem.productName ?: "" }
                .onViewUpdate { view, model, _ ->
                    (view as TextView).text = model.warehouseDocumentItem.productName ?: ""
                },
            Column<ReturnIncomingReceiptItemSelection>(this, context.getString(R.string.incoming_receipt_product_amount))
                .text { it.selectedQuantity.abs().setScale(2, BigDecimal.ROUND_HALF_UP).toString() }
                .onViewUpdate { view, model, _ ->
                    (view as TextView).text =
                            model.selectedQuantity.abs().setScale(2, BigDecimal.ROUND_HALF_UP).toString()
                },
            ActionsColumn(this)
        )

        adapter.setOnSetRowActions { _,_ ->
            mutableListOf<RowAction<ReturnIncomingReceiptItemSelection>>().apply {
                if (ecrModel?.userService?.currentUserHasPermission(AppPermission.CREATE_EDIT_RETURN_TO_SUPPLIER) == true) {
                    val cachedAction = primaryAction
                    if (cachedAction != null) {
                        add(
                            RowAction(
                                text = (primaryActionName ?: context.getString(R.string.button_edit)),
                                action = { v, m -> cachedAction(v, m) }
                            )
                        )
                    }
                }
                if (ecrModel?.userService?.currentUserHasPermission(AppPermission.DELETE_RETURN_TO_SUPPLIER) == true) {
                    val cachedAction = deleteAction
                    if (cachedAction != null) {
                        add(
                            RowAction(
                                text = context.getString(R.string.button_delete),
                                action = { v, m -> cachedAction(v, m) }
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Constructor with a default style attribute; its body repeats the setup above.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        // The onViewUpdate lambdas cast the cell view to TextView, so the views created for these
        // two columns must be TextViews.
        addColumns(
            Column<ReturnIncomingReceiptItemSelection>(this, context.getString(R.string.incoming_receipt_product_name))
                .text { it.warehouseDocumentItem.productName ?: "" }
                .onViewUpdate { view, model, _ ->
                    (view as TextView).text = model.warehouseDocumentItem.productName ?: ""
                },
            Column<ReturnIncomingReceiptItemSelection>(this, context.getString(R.string.incoming_receipt_product_amount))
                .text { it.selectedQuantity.abs().setScale(2, BigDecimal.ROUND_HALF_UP).toString() }
                .onViewUpdate { view, model, _ ->
                    (view as TextView).text =
                            model.selectedQuantity.abs().setScale(2, BigDecimal.ROUND_HALF_UP).toString()
                },
            ActionsColumn(this)
        )

        adapter.setOnSetRowActions { _,_ ->
            mutableListOf<RowAction<ReturnIncomingReceiptItemSelection>>().apply {
                if (ecrModel?.userService?.currentUserHasPermission(AppPermission.CREATE_EDIT_RETURN_TO_SUPPLIER) == true) {
                    val cachedAction = primaryAction
                    if (cachedAction != null) {
                        add(
                            RowAction(
                                text = (primaryActionName ?: context.getString(R.string.button_edit)),
                                action = { v, m -> cachedAction(v, m) }
                            )
                        )
                    }
                }
                if (ecrModel?.userService?.currentUserHasPermission(AppPermission.DELETE_RETURN_TO_SUPPLIER) == true) {
                    // Read when the list is built; a null callback omits the delete action even
                    // when the permission is granted.
                    val cachedAction = deleteAction
                    if (cachedAction != null) {
                        add(
                            RowAction(
                                text = context.getString(R.string.button_delete),
                                action = { v, m -> cachedAction(v, m) }
                            )
                        )
                    }
                }
            }
        }
    }
}
