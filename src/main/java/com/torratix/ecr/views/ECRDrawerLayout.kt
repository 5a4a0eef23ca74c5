/*
 * Places the menu below the status bar and pads the navigation host above bottom display cutouts
 * whenever insets arrive, then lets DrawerLayout apply the insets. Touch interception is turned
 * off while the start drawer is locked.
 */
package com.torratix.ecr.views

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.torratix.ecr.Device
import com.torratix.ecr.R

class ECRDrawerLayout : DrawerLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onApplyWindowInsets(insets: WindowInsets?): WindowInsets {
        // Cutout insets exist only from API 28. Earlier versions use 0, so the menu gets no extra
        // margin and the host gets no bottom padding.
        val topSafeInsets = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            insets?.displayCutout?.safeInsetTop ?: 0
        else 0
        val bottomSafeInsets = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            insets?.displayCutout?.safeInsetBottom ?: 0
        else 0



        insets?.apply {
            val statusBarHeight = systemWindowInsetTop
            findViewById<ConstraintLayout>(R.id.menu).apply {
                (layoutParams as? ViewGroup.MarginLayoutParams)?.let { layoutParams ->
                    if (statusBarHeight > 0) {
                        // Devices with a display cutout get extra room below the status bar
                        layoutParams.topMargin = if (topSafeInsets > 0)
                            // For example, with a 63 px status bar and a top cutout, the margin is
                            // 63 px plus 24 dp in pixels. Without a cutout it is 63 px.
                            statusBarHeight +
                                    Device.convertDpToPx(SYSTEM_BAR_ADJUSTMENT_MARGIN)
                        else
                            statusBarHeight
                    }
                }
            }

            findViewById<FrameLayout>(R.id.navHostFragment)?.let {
                it.setPadding(0, 0, 0, bottomSafeInsets)
            }
        }

        return super.onApplyWindowInsets(insets)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        val touchEventResult = super.onInterceptTouchEvent(ev)

        // super runs first in every case, so the drawer still sees each event. Any lock mode other
        // than unlocked then returns false, so children keep the touch.
        return if (this@ECRDrawerLayout.getDrawerLockMode(GravityCompat.START) !=
            DrawerLayout.LOCK_MODE_UNLOCKED)
            false
        else
            touchEventResult
    }

    companion object {
        private const val SYSTEM_BAR_ADJUSTMENT_MARGIN = 24f
    }
}
