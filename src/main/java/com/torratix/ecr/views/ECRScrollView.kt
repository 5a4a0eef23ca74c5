/*
 * Vertical ScrollView that XML can set to always intercept touches, and that paints its fading
 * edges with the shadow color.
 */
package com.torratix.ecr.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView
import com.torratix.ecr.R

/**
 * This ECRScrollView is added to allow overriding the onInterceptTouchEvent call from inside xml layout.
 */
open class ECRScrollView : ScrollView {
    /**
     * Stays null, deferring to ScrollView, unless the two-argument constructor reads
     * intercept_touch as true. A false value and the three-argument constructor both leave it
     * null.
     */
    var interceptTouch: Boolean? = null
        private set

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        context?.let {// Load attributes
            val a = it.obtainStyledAttributes(
                attrs, R.styleable.ECRScrollView
            )

            if (a.getBoolean(R.styleable.ECRScrollView_intercept_touch, false))
                interceptTouch = true

            a.recycle()
        }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override
    fun getSolidColor(): Int {
        return context?.getColor(R.color.colorShadow) ?: super.getSolidColor()
    }

    /**
     * When true, this view takes every gesture from its child views.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = interceptTouch ?: super.onInterceptTouchEvent(ev)
}
