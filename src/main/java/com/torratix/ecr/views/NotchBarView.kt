/*
 * Spacer view that sets its own height from the window insets, so it fills the strip behind a
 * display cutout and collapses when there is none.
 */
package com.torratix.ecr.views

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.WindowInsets

class NotchBarView : View {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onApplyWindowInsets(insets: WindowInsets?): WindowInsets {
        // Cutout insets exist only from API 28 (P), so older versions and a null insets object
        // count as no cutout.
        val safeInsetTop = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets != null) {
            insets.displayCutout?.safeInsetTop ?: 0
        } else 0
        insets?.also {
            if (it.systemWindowInsetTop > 0) {
                // With a cutout the height becomes the top system inset, for example 80 px;
                // without one it is 0. A top inset of 0 leaves the height untouched.
                layoutParams.height = if (safeInsetTop > 0) it.systemWindowInsetTop else 0
            }
        }
        return super.onApplyWindowInsets(insets)
    }

}
