/*
 * Draws the divider drawable under each visible row of a RecyclerView, across its width inside the
 * padding.
 */
package com.torratix.ecr.views.datatable

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.R

/**
 * Draws a divider line as the drawable between the rows.
 */
class EcrItemDecoration(val context: Context) : RecyclerView.ItemDecoration() {

    private var mDivider: Drawable? = ContextCompat.getDrawable(context, R.drawable.rv_divider)

    /**
     * Runs after the rows are drawn, so the divider paints over them, starting at each row's
     * bottom margin and as tall as the drawable's intrinsic height. Example: a row bottom of 200
     * with margin 4 and height 2 gives bounds from 204 to 206.
     */
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child: View = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            val top: Int = child.bottom + params.bottomMargin
            val bottom: Int = mDivider?.intrinsicHeight!! + top
            mDivider?.setBounds(left, top, right, bottom)
            mDivider?.draw(c)
        }
    }
}
