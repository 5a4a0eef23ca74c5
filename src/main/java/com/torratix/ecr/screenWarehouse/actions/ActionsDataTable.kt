/*
 * Shows ActionEntity records as a table with columns for name, localised type, an active
 * checkmark, an automatic checkmark and a row-actions column. Each of the three constructors sets
 * up the same columns and registers the same row-action provider on the adapter. Row actions are
 * built per row, and only when ecrModel has a userService and the current user holds the
 * WRITE_WAREHOUSE permission. Each action hands the tapped view and the row entity to one of four
 * callback fields, which the owner assigns. The two toggle labels are chosen from the row's flags
 * at the moment its actions are built.
 */
package com.torratix.ecr.screenWarehouse.actions

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.torratix.ecr.R
import com.torratix.ecr.formatters.NumberFormatter
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.CheckmarkField
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.actions.ActionEntity

class ActionsDataTable : DataTable<ActionEntity> {

    /**
     * Read each time a row's actions are built, not at construction, so it can be assigned after
     * the view is created. While it is null, or its userService is null, every row gets an empty
     * action list.
     */
    var ecrModel: Model? = null
    var priceFormatter: PriceFormatter? = null
    var numberFormatter: NumberFormatter? = null

    /**
     * The four callbacks are invoked through a safe call, so leaving one null makes its menu entry
     * do nothing rather than fail. The owner is expected to change the entity; this table only
     * forwards the view and row.
     */
    var primaryAction: ((View, ActionEntity) -> Unit)? = null
    var deleteAction: ((View, ActionEntity) -> Unit)? = null
    var activateAction: ((View, ActionEntity) -> Unit)? = null
    var automaticAction: ((View, ActionEntity) -> Unit)? = null

    /**
     * Used when the table is created from code. The XML constructors below repeat exactly this
     * setup, so any column or action change must be made in all three.
     */
    constructor(context: Context) : super(context) {
        // Column order here fixes the on-screen order. The name column shows "-" when the name is
        // null, and both checkmark columns share one icon factory, differing only in which flag
        // they pass to the update call.
        addColumns(
            DataTable.Column(this, context.getString(R.string.lbl_action_name))
                .text { it.name ?: "-" },
            DataTable.Column(this, context.getString(R.string.lbl_action_type))
                .text { it.actionType?.getLocalisedString(context.resources).toString() },
            DataTable.Column(this, context.getString(R.string.lbl_action_active))
                .view { CheckmarkField.createActionIconView(context) }
                .onViewUpdate { view, entity, _ -> CheckmarkField.updateCheckMarkView(context, view, entity.active, true) },
            DataTable.Column(this, context.getString(R.string.automatic_action))
                .view { CheckmarkField.createActionIconView(context) }
                .onViewUpdate { view, entity, _ -> CheckmarkField.updateCheckMarkView(context, view, entity.automatic, true) },
            DataTable.ActionsColumn(this)
        )

        // Called with the row item and must return that row's action list. The lambda's value is
        // the list itself, because apply returns its receiver after the adds run.
        adapter.setOnSetRowActions { _, rowItem ->
            val rowActions = arrayListOf<DataTable.RowAction<ActionEntity>>()
            rowActions.apply {

                ecrModel?.userService?.let {
                    // Without this permission nothing is added, so a read-only user sees a row
                    // with no actions.
                    if (it.currentUserHasPermission("WRITE_WAREHOUSE")) {
                        // Edit is always first, followed by the activate toggle, the automatic
                        // toggle and delete; the actions column presents them in this order.
                        add(DataTable.RowAction(context.getString(R.string.button_edit), null,
                                action = { view, rItem ->
                                    primaryAction?.let {it(view, rItem)}
                                }))

                        // The label depends on the row's current state, so a row with active true
                        // shows the deactivate text and an inactive row shows activate.
                        add(DataTable.RowAction(toggleActionOption(rowItem), null,
                                action = { view, rItem ->
                                    activateAction?.let { it(view, rItem) }
                                }))

                        // Uses the same pattern as the activate toggle: when automatic is true the
                        // label offers the manual option, otherwise the automatic one.
                        add(DataTable.RowAction(toggleAutomaticOption(rowItem), null,
                                action = { view, rItem ->
                                    automaticAction?.let { it(view, rItem) }
                                }))

                        add(DataTable.RowAction(context.getString(R.string.button_delete), null,
                                action = { view, rItem ->
                                    deleteAction?.let { it(view, rItem) }
                                }))
                    }
                }
            }
        }
    }

    /**
     * Constructor used by layout inflation with attributes. Its body duplicates the code-only
     * constructor.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addColumns(
            DataTable.Column(this, context.getString(R.string.lbl_action_name))
                .text { it.name ?: "-" },
            DataTable.Column(this, context.getString(R.string.lbl_action_type))
                .text { it.actionType?.getLocalisedString(context.resources).toString() },
            DataTable.Column(this, context.getString(R.string.lbl_action_active))
                .view { CheckmarkField.createActionIconView(context) }
                .onViewUpdate { view, entity, _ -> CheckmarkField.updateCheckMarkView(context, view, entity.active, true) },
            DataTable.Column(this, context.getString(R.string.automatic_action))
                .view { CheckmarkField.createActionIconView(context) }
                .onViewUpdate { view, entity, _ -> CheckmarkField.updateCheckMarkView(context, view, entity.automatic, true) },
            DataTable.ActionsColumn(this)
        )

        adapter.setOnSetRowActions { _, rowItem ->
            val rowActions = arrayListOf<DataTable.RowAction<ActionEntity>>()
            rowActions.apply {

                ecrModel?.userService?.let {
                    if (it.currentUserHasPermission("WRITE_WAREHOUSE")) {
                        add(DataTable.RowAction(context.getString(R.string.button_edit), null,
                                action = { view, rItem ->
                                    primaryAction?.let {it(view, rItem)}
                                }))

                        add(DataTable.RowAction(toggleActionOption(rowItem), null,
                                action = { view, rItem ->
                                    activateAction?.let { it(view, rItem) }
                                }))

                        add(DataTable.RowAction(toggleAutomaticOption(rowItem), null,
                                action = { view, rItem ->
                                    automaticAction?.let { it(view, rItem) }
                                }))

                        add(DataTable.RowAction(context.getString(R.string.button_delete), null,
                                action = { view, rItem ->
                                    deleteAction?.let { it(view, rItem) }
                                }))
                    }
                }
            }
        }
    }

    /**
     * Constructor for inflation with a default style attribute. Its setup is again identical to
     * the other two.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        addColumns(
            DataTable.Column(this, context.getString(R.string.lbl_action_name))
                .text { it.name ?: "-" },
            DataTable.Column(this, context.getString(R.string.lbl_action_type))
                .text { it.actionType?.getLocalisedString(context.resources).toString() },
            DataTable.Column(this, context.getString(R.string.lbl_action_active))
                .view { CheckmarkField.createActionIconView(context) }
                .onViewUpdate { view, entity, _ -> CheckmarkField.updateCheckMarkView(context, view, entity.active, true) },
            DataTable.Column(this, context.getString(R.string.automatic_action))
                .view { CheckmarkField.createActionIconView(context) }
                .onViewUpdate { view, entity, _ -> CheckmarkField.updateCheckMarkView(context, view, entity.automatic, true) },
            DataTable.ActionsColumn(this)
        )

        adapter.setOnSetRowActions { _, rowItem ->
            val rowActions = arrayListOf<DataTable.RowAction<ActionEntity>>()
            rowActions.apply {

                ecrModel?.userService?.let {
                    if (it.currentUserHasPermission("WRITE_WAREHOUSE")) {
                        add(DataTable.RowAction(context.getString(R.string.button_edit), null,
                                action = { view, rItem ->
                                    primaryAction?.let {it(view, rItem)}
                                }))

                        add(DataTable.RowAction(toggleActionOption(rowItem), null,
                                action = { view, rItem ->
                                    activateAction?.let { it(view, rItem) }
                                }))

                        add(DataTable.RowAction(toggleAutomaticOption(rowItem), null,
                                action = { view, rItem ->
                                    automaticAction?.let { it(view, rItem) }
                                }))

                        add(DataTable.RowAction(context.getString(R.string.button_delete), null,
                                action = { view, rItem ->
                                    deleteAction?.let { it(view, rItem) }
                                }))
                    }
                }
            }
        }
    }

    /**
     * Maps the active flag to the label for the opposite action. A null item or a null flag both
     * fail the == true test. For example, active null gives the activate text and active true
     * gives the deactivate text.
     */
    private fun toggleActionOption(actionItem: ActionEntity?): String {
        return if (actionItem?.active == true) {
            context.getString(R.string.button_deactivate)
        } else {
            context.getString(R.string.button_activate)
        }
    }

    /**
     * Works like the activate toggle on the automatic flag. For example, automatic true offers the
     * manual label, while false or null offers the automatic label.
     */
    private fun toggleAutomaticOption(actionItem: ActionEntity?): String {
        return if (actionItem?.automatic == true) {
            context.getString(R.string.lbl_manual)
        } else {
            context.getString(R.string.lbl_automatic)
        }
    }

    companion object {
        const val TAG = "ActionsDataTable"
    }

}
