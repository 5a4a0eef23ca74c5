/*
 * Sets up the partner list table with three columns: name, VAT id and a row actions column. It
 * also builds each row's action menu from the current user's permissions, offering edit, details
 * and delete in that order.
 */
package com.torratix.ecr.cro.screenSettings.partners

import android.content.Context
import android.util.AttributeSet
import com.torratix.ecr.screenSettings.partners.PartnerRowEntity
import com.torratix.ecr.screenSettings.partners.PartnersDataTable
import com.torratix.ecrmodel.user.AppPermission

class PartnersDataTableCro : PartnersDataTable {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun initialize() {
        addColumns(
            Column(this, context.getString(com.torratix.ecr.cro.R.string.settings_users_name))
                .text { "${it.partnerEntity.name}" },
            Column(this, context.getString(com.torratix.ecr.cro.R.string.settings_partners_oib))
                .text {
                    // A null VAT id and an empty one both show as "-".
                    it.partnerEntity.vatId
                        ?.takeIf { v -> v.isNotEmpty() } ?: "-"
                },
            ActionsColumn(this)
        )

        // Both lambda arguments are ignored, so every row gets the same actions. Permissions are
        // checked each time the adapter calls this lambda, not once in initialize.
        adapter.onSetRowActions = { _, _ ->
            mutableListOf<RowAction<PartnerRowEntity>>().apply {
                // The "== true" comparison treats a null ecrModel or userService as having no
                // permission, so the action is left out.
                if (ecrModel?.userService?.currentUserHasPermission(AppPermission.CREATE_EDIT_PARTNER) == true) {
                    // This hands off to primaryAction. If primaryAction is null, choosing this
                    // action does nothing.
                    add(RowAction(context.getString(com.torratix.ecr.cro.R.string.button_edit)) { view, item -> primaryAction?.invoke(view, item) })
                }
                // Details is added with no permission check, so it is always offered.
                add(RowAction(context.getString(com.torratix.ecr.cro.R.string.partner_details)) { view, item -> primaryDetailsAction?.invoke(view, item) })
                if (ecrModel?.userService?.currentUserHasPermission(AppPermission.DELETE_PARTNER) == true) {
                    add(RowAction(context.getString(com.torratix.ecr.cro.R.string.button_delete)) { view, item -> deleteAction?.invoke(view, item) })
                }
            }
        }
    }

    companion object {
        const val TAG = "PartnersDataTable"
    }
}
