/*
 * Maps each ClientType to its localized label from the Context's resources; the exhaustive when
 * needs a branch for any new value.
 */
package com.torratix.ecr.screenSettings.partners

import android.content.Context
import com.torratix.ecr.R
import com.torratix.ecrmodel.entity.partners.ClientType

fun ClientType.localLabel(ctx: Context): String = when (this) {
    ClientType.RESIDENTIAL -> ctx.getString(R.string.client_type_residential)
    ClientType.BUSINESS -> ctx.getString(R.string.client_type_business)
}
