/*
 * Shows partners in a table with name and company ID columns and a per-row actions column whose
 * entries depend on the current user's permissions. Each constructor calls initialize, which
 * registers the columns and a row-actions callback; that callback reads ecrModel and the action
 * lambdas each time it runs.
 */
package com.torratix.ecr.screenSettings.partners

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.torratix.ecr.R
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.user.AppPermission

open class PartnersDataTable : DataTable<PartnerRowEntity> {

    companion object {
        const val TAG = "PartnersDataTable"
    }

    /**
     * When null, only the details action is offered, since both permission checks fall through.
     */
    var ecrModel: Model? = null
    var primaryAction:((root: View, rowObject: PartnerRowEntity) -> Unit)? = null
    var primaryDetailsAction:((root: View, rowObject: PartnerRowEntity) -> Unit)? = null
    var deleteAction: ((root: View, rowObject: PartnerRowEntity) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initialize()
    }

    open fun initialize() {
        addColumns(
            Column(this, context.getString(R.string.settings_users_name)).text { it.partnerEntity.name.toString() },
            Column(this, context.getString(R.string.settings_partners_companyId)).text { it.partnerEntity.companyId?.ifEmpty { null } ?: "-" },
            ActionsColumn(this)
        )

        // Builds a new list on each call, in the order edit, details, delete, so permission
        // changes show up the next time actions are requested.
        adapter.setOnSetRowActions({ _, _ -> mutableListOf<RowAction<PartnerRowEntity>>().apply {
            ecrModel?.userService?.takeIf { it.currentUserHasPermission(AppPermission.CREATE_EDIT_PARTNER) }?.run {
                add(RowAction(context.getString(R.string.button_edit), null) { view, obj -> primaryAction?.invoke(view, obj) })
            }
            add(RowAction(context.getString(R.string.partner_details), null) { view, obj -> primaryDetailsAction?.invoke(view, obj) })
            ecrModel?.userService?.takeIf { it.currentUserHasPermission(AppPermission.DELETE_PARTNER) }?.run {
                add(RowAction(context.getString(R.string.button_delete), null) { view, obj -> deleteAction?.invoke(view, obj) })
            }
        }})
    }

}
