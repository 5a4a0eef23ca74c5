/*
 * Gives this RecyclerView's fading edges the colorShadow color, falling back to the default solid
 * color when no context is available.
 */
package com.torratix.ecr.views.tabScreen

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.RecyclerView

import com.torratix.ecr.R

class ECRRecyclerView : RecyclerView {

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
    }

    /**
     * RecyclerView uses the solid color when it draws fading edges.
     */
    override fun getSolidColor(): Int {
        return this.context?.getColor(R.color.colorShadow)
                ?: return super.getSolidColor()
    }
}
