/*
 * Shows measuring units as table rows with columns for name, symbol, factor, base unit, an active
 * checkmark and row actions. Setting ecrModel or calling invalidate reloads the basic units, all
 * units and the default unit from the model's config. The base-unit column and the row-action
 * builder read those cached values. Edit, delete and activate/deactivate are offered only when
 * there is a current user with WRITE_WAREHOUSE permission and the unit has a basedOn; the toggle
 * is also withheld for the default unit. The three constructors set up identical columns and
 * callbacks.
 */
package com.torratix.ecr.screenWarehouse.measuringunits

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.torratix.ecr.R
import com.torratix.ecr.formatters.NumberFormatter
import com.torratix.ecr.views.CheckmarkField
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.MeasuringUnit
import com.torratix.ecrmodel.user.User

class MeasuringUnitsDataTable : DataTable<MeasuringUnit> {

    companion object {
        const val TAG = "MeasuringUnitsDataTable"
    }

    /**
     * Filled by reload from the config's basic units and searched by getTextForBasedOn to turn a
     * basedOn id into a name; stays empty until a model with a config is set.
     */
    private var basicMeasuringUnits:List<MeasuringUnit> = emptyList()
    /**
     * Loaded only so reload can pass it to getDefaultMeasuringUnit.
     */
    private var allMeasuringUnits:List<MeasuringUnit> = emptyList()
    /**
     * Compared by equality in the row-action builder to hide the activate/deactivate toggle for
     * this unit; null when no model or config is available.
     */
    internal var defaultMeasuringUnit: MeasuringUnit? = null

    /**
     * Invoked by the row actions with the clicked view and unit; while a callback is null,
     * choosing its action does nothing.
     */
    var primaryAction: ((View?, MeasuringUnit) -> Unit)? = null
    var deleteAction: ((View?, MeasuringUnit) -> Unit)? = null
    var activateAction: ((View?, MeasuringUnit) -> Unit)? = null
    var numberFormatter: NumberFormatter? = null

    /**
     * Reloads the cached unit lists so base-unit names and the default unit match the new model;
     * the setter does not redraw rows by itself.
     */
    var ecrModel: Model? = null
        set(value) {
            field = value
            reload()
        }


    /**
     * Read again on every access, so it follows user changes in the model; null when the model,
     * its user service or a logged-in user is missing.
     */
    internal val currentUser: User?
        get() = ecrModel?.userService?.currentUser

    constructor(context: Context) : super(context) {
        // Column order fixes the on-screen order. The base-unit column defers to
        // getTextForBasedOn. The active column builds a checkmark view and then refreshes it per
        // row from the unit's active flag.
        addColumns(
            Column<MeasuringUnit>(this,context.getString(R.string.warehouse_measuring_unit_name))
                .text { it.name?:"-" },
            Column<MeasuringUnit>(this, context.getString(R.string.warehouse_measuring_unit_symbol))
                .text { it.symbol?:"-" },
            Column<MeasuringUnit>(this, context.getString(R.string.warehouse_measuring_unit_factor))
                .text { it.factor?.let { factor -> numberFormatter?.formatNumberValue(factor) }.toString() },
            Column<MeasuringUnit>(this, context.getString(R.string.warehouse_measuring_unit_basic_unit))
                .text { getTextForBasedOn(it) },
            Column<MeasuringUnit>(this, context.getString(R.string.warehouse_measuring_unit_basic_active))
                .view { CheckmarkField.createActionIconView(getContext()) }
                .onViewUpdate { view, obj, _ -> CheckmarkField.updateCheckMarkView(getContext(), view, obj.active, true) },
            ActionsColumn<MeasuringUnit>(this)
        )

        // Runs on every row update, so a row's background follows its unit's basedOn each time it
        // is bound.
        adapter.setOnRowUpdate { view, e -> changeBackgroundColor(view, e) }

        // Rebuilds the action list for each row from the current user, permissions and default
        // unit, so permission changes show without reconfiguring the table.
        adapter.setOnSetRowActions { _, e ->
            val options = mutableListOf<RowAction<MeasuringUnit>>()


            // With no current user the list stays empty and the row shows no actions.
            currentUser?.let {

                // Units without a basedOn get neither edit nor delete.
                if (e.basedOn != null) {
                    if (ecrModel?.userService?.userHasPermission(it, "WRITE_WAREHOUSE")!!) {

                        options.add(
                            RowAction(
                                context.getString(R.string.button_edit),
                                action = { view1, e1 -> primaryAction?.invoke(view1, e1) }
                            )
                        )
                        options.add(
                            RowAction(
                                context.getString(R.string.button_delete),
                                action = { view1, e1 -> deleteAction?.invoke(view1, e1) }
                            )
                        )
                    }
                }

                // Example: a derived unit that is the default shows edit and delete but no toggle;
                // a derived non-default unit shows all three.
                if (e != defaultMeasuringUnit && e.basedOn != null)
                {
                    if (ecrModel?.userService?.userHasPermission(it, "WRITE_WAREHOUSE")!!) {
                        // The label reflects the unit's current state, so an active unit offers
                        // deactivate.
                        val toggleActionOption = toggleActionOption( e)
                        options.add(
                            RowAction(
                                text = toggleActionOption,
                                action = { view1, e1 -> activateAction?.invoke(view1, e1) }
                            )
                        )
                    }
                }
            }
            // Returned as the lambda's result; an empty list means no actions for the row.
            options
        }
    }

    /**
     * Same columns, row-update hook and action rules as the single-argument constructor; a change
     * to one constructor must be repeated in the others.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addColumns(
            Column<MeasuringUnit>(this, context.getString(R.string.warehouse_measuring_unit_name))
                .text { it.name?:"-" },
            Column<MeasuringUnit>(this, context.getString(R.string.warehouse_measuring_unit_symbol))
                .text { it.symbol?:"-" },
            Column<MeasuringUnit>(this, context.getString(R.string.warehouse_measuring_unit_factor))
                .text { it.factor?.let { factor -> numberFormatter?.formatNumberValue(factor) }.toString() },
            Column<MeasuringUnit>(this, context.getString(R.string.warehouse_measuring_unit_basic_unit))
                .text { getTextForBasedOn(it) },
            Column<MeasuringUnit>(this, context.getString(R.string.warehouse_measuring_unit_basic_active))
                .view { CheckmarkField.createActionIconView(getContext()) }
                .onViewUpdate { view, obj, _ -> CheckmarkField.updateCheckMarkView(getContext(), view, obj.active, true) },
            ActionsColumn<MeasuringUnit>(this)
        )

        adapter.setOnRowUpdate { view, e -> changeBackgroundColor(view, e) }

        adapter.setOnSetRowActions { _, e ->
            val options = mutableListOf<RowAction<MeasuringUnit>>()

            currentUser?.let {

                if (e.basedOn != null) {
                    if (ecrModel?.userService?.userHasPermission(it, "WRITE_WAREHOUSE")!!) {

                        options.add(
                            RowAction(
                                context.getString(R.string.button_edit),
                                action = { view1, e1 -> primaryAction?.invoke(view1, e1) }
                            )
                        )
                        options.add(
                            RowAction(
                                context.getString(R.string.button_delete),
                                action = { view1, e1 -> deleteAction?.invoke(view1, e1) }
                            )
                        )
                    }
                }

                if (e != defaultMeasuringUnit && e.basedOn != null)
                {
                    if (ecrModel?.userService?.userHasPermission(it, "WRITE_WAREHOUSE")!!) {
                        val toggleActionOption = toggleActionOption(e)
                        options.add(
                            RowAction(
                                text = toggleActionOption,
                                action = { view1, e1 -> activateAction?.invoke(view1, e1) }
                            )
                        )
                    }
                }
            }
            options
        }
    }

    /**
     * Third copy of the same setup, used when a default style is supplied.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context,attrs,defStyle) {
        addColumns(
            Column<MeasuringUnit>(this, context.getString(R.string.warehouse_measuring_unit_name))
                .text { it.name?:"-" },
            Column<MeasuringUnit>(this, context.getString(R.string.warehouse_measuring_unit_symbol))
                .text { it.symbol?:"-" },
            Column<MeasuringUnit>(this, context.getString(R.string.warehouse_measuring_unit_factor))
                .text { it.factor?.let { factor -> numberFormatter?.formatNumberValue(factor) }.toString() },
            Column<MeasuringUnit>(this, context.getString(R.string.warehouse_measuring_unit_basic_unit))
                .text { getTextForBasedOn(it) },
            Column<MeasuringUnit>(this, context.getString(R.string.warehouse_measuring_unit_basic_active))
                .view { CheckmarkField.createActionIconView(getContext()) }
                .onViewUpdate { view, obj, _ -> CheckmarkField.updateCheckMarkView(getContext(), view, obj.active, true) },
            ActionsColumn<MeasuringUnit>(this)

        )

        adapter.setOnRowUpdate { view, e -> changeBackgroundColor(view, e) }

        adapter.setOnSetRowActions { _, e ->
            val options = mutableListOf<RowAction<MeasuringUnit>>()

            currentUser?.let {

                if (e.basedOn != null) {
                    if (ecrModel?.userService?.userHasPermission(it, "WRITE_WAREHOUSE")!!) {

                        options.add(
                            RowAction(
                                context.getString(R.string.button_edit),
                                action = { view1, e1 -> primaryAction?.invoke(view1, e1) }
                            )
                        )
                        options.add(
                            RowAction(
                                context.getString(R.string.button_delete),
                                action = { view1, e1 -> deleteAction?.invoke(view1, e1) }
                            )
                        )
                    }
                }

                if (e != defaultMeasuringUnit && e.basedOn != null) {
                    if (ecrModel?.userService?.userHasPermission(it, "WRITE_WAREHOUSE")!!) {
                        val toggleActionOption = toggleActionOption(e)
                        options.add(
                            RowAction(
                                text = toggleActionOption,
                                action = { view1, e1 -> activateAction?.invoke(view1, e1) }
                            )
                        )
                    }
                }
            }
            options
        }
}

    private fun getInnerMarginInPixels(): Int {
        return context.resources.getDimensionPixelSize(R.dimen.inner_margin)
    }

    private fun getStandardMarginInPixels(): Int {
        return context.resources.getDimensionPixelSize(R.dimen.standard_margin)
    }

    /**
     * Only an active flag equal to true gives the deactivate label; a null unit or a false or null
     * flag gives activate.
     */
    internal fun toggleActionOption(measuringUnit: MeasuringUnit?):String {

        return if (measuringUnit?.active==true) {
            context.getString(R.string.button_deactivate)
        }
        else {
            context.getString(R.string.button_activate)
        }
    }

    internal fun getTextForBasedOn(measuringUnit: MeasuringUnit):String {
         // The name is taken only from basicMeasuringUnits, so a base id is resolved only if that
         // unit is in the basic list.
         val textForBasedOn = basicMeasuringUnits.firstOrNull { e -> e.id.equals(measuringUnit.basedOn) }?.name.toString()

        // Units with a null or empty basedOn show the short basic-unit label in place of a base
        // name.
        return if(measuringUnit.basedOn.isNullOrEmpty())
            context.getString(R.string.warehouse_measuring_unit_basic_unit_short)
        else
            textForBasedOn
    }

    // Basic units (not based on another unit) get the dimmed background
    internal fun changeBackgroundColor(view: View, measuringUnit: MeasuringUnit) {
        // Both colours are resolved on every call with a null theme, so only the resource values
        // count.
        val normal = context.resources.getColor(R.color.colorBackground, null)
        val shaded = context.resources.getColor(R.color.colorBackgroundDimmed, null)

        if (measuringUnit.basedOn.isNullOrEmpty())
            view.setBackgroundColor(shaded)
        else
            view.setBackgroundColor(normal)
    }

    /**
     * Each config link is followed with safe calls; a missing model, service, config or unit
     * source gives empty lists and a null default.
     */
    private fun reload() {
        basicMeasuringUnits = ecrModel?.configService?.config?.measuringUnit?.getBasicMeasuringUnits()?: emptyList()
        allMeasuringUnits = ecrModel?.configService?.config?.measuringUnit?.getAllMeasuringUnits()?: emptyList()
        // Must run after allMeasuringUnits is assigned, since the default is chosen from that
        // freshly loaded list.
        defaultMeasuringUnit = ecrModel?.configService?.config?.measuringUnit?.getDefaultMeasuringUnit(allMeasuringUnits)
    }

    override fun invalidate() {
        // Reloading before super.invalidate means the redraw that follows uses up-to-date base
        // names and default unit.
        reload()
        super.invalidate()
    }
}
