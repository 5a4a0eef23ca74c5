/*
 * Builds a FrameLayout that holds a single ImageView, with standard_margin padding above and below
 * and fill_by_weight padding on each side. updateColorView expects a view made this way: it sets
 * the drawable on the container's first child. Any other view, or a null iconId, leaves the view
 * unchanged.
 */
package com.torratix.ecr.views

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.torratix.ecr.R

object IconField {
    fun createActionIconView(context: Context): View {
        val resView = FrameLayout(context)
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        val imageView = ImageView(context)
        resView.setPadding(
            context.resources.getDimension(R.dimen.fill_by_weight).toInt(),
            context.resources.getDimension(R.dimen.standard_margin).toInt(),
            context.resources.getDimension(R.dimen.fill_by_weight).toInt(),
            context.resources.getDimension(R.dimen.standard_margin).toInt()
        )
        resView.layoutParams = layoutParams
        resView.addView(imageView, layoutParams)

        return resView
    }

    fun updateColorView(context: Context, view: View, @DrawableRes iconId: Int? = null) {
        val container = view as? FrameLayout
        val imageView = container?.getChildAt(0) as? ImageView
        if (iconId != null) imageView?.setImageDrawable(context.getDrawable(iconId))
    }
}
