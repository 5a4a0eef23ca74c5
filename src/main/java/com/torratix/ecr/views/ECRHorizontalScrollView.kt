/*
 * Horizontal scroller whose touch interception can be forced on from XML. It forwards its touch
 * events to its parent and reports scroll changes through a callback.
 */
package com.torratix.ecr.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.HorizontalScrollView
import com.torratix.ecr.R

class ECRHorizontalScrollView : HorizontalScrollView {
    /**
     * Null defers to HorizontalScrollView. Only the two-argument constructor can set it, and only
     * to true, when intercept_touch is true.
     */
    var interceptTouch: Boolean? = null
        private set

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        context?.let {
            // Load attributes
            val a = it.obtainStyledAttributes(
                attrs, R.styleable.ECRHorizontalScrollView
            )

            if (a.getBoolean(R.styleable.ECRHorizontalScrollView_intercept_touch, false)) {
                interceptTouch = true
            }
            a.recycle()
        }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override
    fun getSolidColor(): Int {
        // Fading edges are drawn against this solid shadow color.
        return context?.getColor(R.color.colorShadow) ?: super.getSolidColor()
    }


    var onScrollChanged: ((scrollX: Int, scrollY: Int, oldl: Int, oldt: Int) -> Unit)? = null

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        super.onTouchEvent(ev)

        (parent as? View)?.onTouchEvent(ev)
        // Returning true keeps this view receiving the rest of the gesture, whatever super or the
        // parent did with it.
        return true
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return interceptTouch ?: super.onInterceptTouchEvent(ev)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)

        onScrollChanged?.invoke(l, t, oldl, oldt)
    }
}
