/*
 * Stateless singleton that shows a warning-colored snack of standard duration with the
 * device-not-connected message.
 */
package com.torratix.ecr.screenCashRegister.cashRegister

import android.content.Context
import com.torratix.ecr.R
import com.torratix.ecr.views.snacks.Snack

internal object OpenDrawerSnackHandler : (Context) -> Unit {

    override fun invoke(context: Context) {
        val snack = Snack.build(context)
            .setBackgroundColor(Snack.COLOR_WARNING).setDuration(Snack.DURATION_STANDARD)
        snack.setText(context.getString(R.string.msg_device_not_connected)).show()
    }
}
