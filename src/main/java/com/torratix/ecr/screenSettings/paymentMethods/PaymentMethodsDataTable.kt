/*
 * Shows PaymentMethod records as a table with four columns: name, a type label, a checkmark
 * marking the default method, and a column of per-row actions. The type label is looked up through
 * ecrModel each time a row binds, so assigning the model refreshes every row. Each row offers Edit
 * and Set as default, plus Delete unless its name equals SOFT_POS_PAYMENT_METHOD, and each action
 * forwards to a callback property that the host assigns. The three constructors build identical
 * columns and actions, so any change must be repeated in all three.
 */
package com.torratix.ecr.screenSettings.paymentMethods

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.torratix.ecr.R
import com.torratix.ecr.views.CheckmarkField
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.PaymentMethod

class PaymentMethodsDataTable: DataTable<PaymentMethod> {

    /**
     * While null, the type column cannot resolve resource ids and shows the raw type text instead.
     */
    var ecrModel: Model? = null
        set(value) {
            field = value
            // Type labels are computed at bind time from ecrModel, so without this refresh the
            // rows already on screen would keep their fallback text until they were rebound for
            // some other reason.
            adapter.notifyDataSetChanged()
        }

    // callbacks
    @set:JvmName("assignPrimaryAction") var primaryAction: ((view: View, item: PaymentMethod) -> Unit)? = null
    /**
     * Lets Java and Kotlin callers assign the callback through a setter that only accepts a
     * non-null function.
     */
    fun setPrimaryAction(value: ((view: View, item: PaymentMethod) -> Unit)) { primaryAction = value }
    @set:JvmName("assignSetAsDefaultAction") var setAsDefaultAction: ((view: View, item: PaymentMethod) -> Unit)? = null
    fun setSetAsDefaultAction(value: ((view: View, item: PaymentMethod) -> Unit)) { setAsDefaultAction = value }
    @set:JvmName("assignDeleteAction") var deleteAction: ((view: View, item: PaymentMethod) -> Unit)? = null
    fun setDeleteAction(value: ((view: View, item: PaymentMethod) -> Unit)) { deleteAction = value }

    constructor(context: Context) :
            super(context) {
        addColumns(
            Column<PaymentMethod>(this, context.getString(R.string.settings_payment_method_name))
                .text { it.name.toString() },
            Column<PaymentMethod>(this, context.getString(R.string.settings_payment_method_type))
                .text {
                    // Prefers localizedNameResourceId and falls back to nameResourceId. If
                    // ecrModel is null or paymentTypes has no entry for it.type, both chains yield
                    // null and the column shows it.type.toString().
                    val paymentTypeRes = ecrModel?.paymentTypeManager?.paymentTypes?.get(it.type)?.localizedNameResourceId
                        ?: ecrModel?.paymentTypeManager?.paymentTypes?.get(it.type)?.nameResourceId
                    if (paymentTypeRes != null) {
                        // Uses the context captured by the constructor, so the label follows that
                        // context's locale.
                        context.getString(paymentTypeRes)
                    } else {
                        it.type.toString()
                    }
                },
            Column(this, context.getString(R.string.column_default))
                .view { CheckmarkField.createActionIconView(context) }
                .onViewUpdate { view, item, _ ->
                    CheckmarkField.updateCheckMarkView(context, view, item.isDefault, false)
                 },
            ActionsColumn(this)
        )

        // add actions to action columns
        adapter.setOnSetRowActions { _, item ->
            val actions = mutableListOf<DataTable.RowAction<PaymentMethod>>()
            // The lambda's own item parameter shadows the outer one, so the callback receives
            // whatever item the table passes when the action is invoked.
            actions.add(RowAction(context.getString(R.string.button_edit)) { view, item -> primaryAction?.invoke(view, item) })
            actions.add(RowAction(context.getString(R.string.set_as_default)) { view, item -> setAsDefaultAction?.invoke(view, item) })
            // This is an exact, case-sensitive string match on the name, so a method named
            // SOFT_POS_PAYMENT_METHOD gets only the Edit and Set as default actions.
            if (item.name != SOFT_POS_PAYMENT_METHOD) {
                actions.add(RowAction(context.getString(R.string.button_delete)) { view, item -> deleteAction?.invoke(view, item) })
            }
            // Actions are shown in the order they were added: Edit, Set as default, then Delete
            // when it is present.
            actions
        }
    }

    /**
     * Used when the view is inflated from XML, and it repeats the column and action setup of the
     * first constructor.
     */
    constructor(context: Context, attrs: AttributeSet) :
            super(context, attrs) {
        addColumns(
            Column<PaymentMethod>(this, context.getString(R.string.settings_payment_method_name))
                .text { it.name.toString() },
            Column<PaymentMethod>(this, context.getString(R.string.settings_payment_method_type))
                .text {
                    val paymentTypeRes = ecrModel?.paymentTypeManager?.paymentTypes?.get(it.type)?.localizedNameResourceId
                            ?: ecrModel?.paymentTypeManager?.paymentTypes?.get(it.type)?.nameResourceId
                    if (paymentTypeRes != null) {
                        context.getString(paymentTypeRes)
                    } else {
                        it.type.toString()
                    }
                },
            Column(this, context.getString(R.string.column_default))
                .view { CheckmarkField.createActionIconView(context) }
                .onViewUpdate { view, item, _ ->
                    CheckmarkField.updateCheckMarkView(context, view, item.isDefault, false)
                 },
            ActionsColumn(this)
        )
        // add actions to action columns
        adapter.setOnSetRowActions { _, item ->
            val actions = mutableListOf<DataTable.RowAction<PaymentMethod>>()
            actions.add(RowAction(context.getString(R.string.button_edit)) { view, item -> primaryAction?.invoke(view, item) })
            actions.add(RowAction(context.getString(R.string.set_as_default)) { view, item -> setAsDefaultAction?.invoke(view, item) })
            if (item.name != SOFT_POS_PAYMENT_METHOD) {
                actions.add(RowAction(context.getString(R.string.button_delete)) { view, item -> deleteAction?.invoke(view, item) })
            }
            actions
        }
    }

    /**
     * Adds a default style attribute, and otherwise builds the same columns and row actions as the
     * other constructors.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {
        addColumns(
            Column<PaymentMethod>(this, context.getString(R.string.settings_payment_method_name))
                .text { it.name.toString() },
            Column<PaymentMethod>(this, context.getString(R.string.settings_payment_method_type))
                .text {
                    val paymentTypeRes = ecrModel?.paymentTypeManager?.paymentTypes?.get(it.type)?.localizedNameResourceId
                            ?: ecrModel?.paymentTypeManager?.paymentTypes?.get(it.type)?.nameResourceId
                    if (paymentTypeRes != null) {
                        context.getString(paymentTypeRes)
                    } else {
                        it.type.toString()
                    }
                },
            Column(this, context.getString(R.string.column_default))
                .view { CheckmarkField.createActionIconView(context) }
                .onViewUpdate { view, item, _ ->
                    CheckmarkField.updateCheckMarkView(context, view, item.isDefault, false)
                 },
            ActionsColumn(this)
        )

        // add actions to action columns
        adapter.setOnSetRowActions { _, item ->
            val actions = mutableListOf<DataTable.RowAction<PaymentMethod>>()
            actions.add(RowAction(context.getString(R.string.button_edit)) { view, item -> primaryAction?.invoke(view, item) })
            actions.add(RowAction(context.getString(R.string.set_as_default)) { view, item -> setAsDefaultAction?.invoke(view, item) })
            if (item.name != SOFT_POS_PAYMENT_METHOD) {
                actions.add(RowAction(context.getString(R.string.button_delete)) { view, item -> deleteAction?.invoke(view, item) })
            }
            actions
        }
    }

    companion object {
        const val TAG = "PaymentMethodsDataTable"
        /**
         * Every constructor's row-action builder compares item.name against this value to decide
         * whether to withhold the Delete action.
         */
        const val SOFT_POS_PAYMENT_METHOD = "A1 PocketPOS"
    }
}
