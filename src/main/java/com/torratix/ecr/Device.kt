/*
 * Each construction stores, in companion fields, whether the screen size class is normal (treated
 * as a phone) and the display density. Before any Device exists, these read false and 0.
 */
package com.torratix.ecr

import android.content.Context
import android.content.res.Configuration

class Device(context: Context) {

    init {
        shared = this
        phoneValue = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_NORMAL
        densityValue = context.resources.displayMetrics.density
    }

    companion object {
        private var shared: Device? = null
        private var phoneValue = false
        private var densityValue: Float = 0f

        fun isPhone(): Boolean = Device.phoneValue

        val density: Float
            get() = Device.densityValue

        fun convertDpToPx(dp: Float): Int {
            // The result is truncated: 10 dp at density 1.5 gives 15 px, and 3 dp gives 4 because
            // 4.5 is cut down.
            return (dp * density).toInt()
        }
    }
}
