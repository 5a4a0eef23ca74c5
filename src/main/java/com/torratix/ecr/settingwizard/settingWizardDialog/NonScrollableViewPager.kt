/*
 * Swipes never change the page because both touch hooks return false: the pager neither takes
 * touches away from its pages nor handles drags itself.
 */
package com.torratix.ecr.settingwizard.settingWizardDialog

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager whose pages cannot be swiped; pages change only through currentItem, set by the
 * wizard's buttons.
 */
class NonScrollableViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    constructor(context: Context) : this(context, null)

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = false

    /**
     * The override never performs a click, so the accessibility lint about onTouchEvent is
     * suppressed.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean = false
}
