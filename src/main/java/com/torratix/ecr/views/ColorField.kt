/*
 * Builds a padded FrameLayout holding one ImageView and paints it with the group_icon drawable,
 * tinted by a hex colour. updateColorView expects the view from createActionIconView. It does
 * nothing if the view is not a FrameLayout whose first child is an ImageView.
 */
package com.torratix.ecr.views

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.torratix.ecr.R

object ColorField {
    fun createActionIconView(context: Context): View {
        val container = FrameLayout(context)
        val containerParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val icon = ImageView(context)
        container.setPadding(
            context.resources.getDimension(R.dimen.fill_by_weight).toInt(),
            context.resources.getDimension(R.dimen.standard_margin).toInt(),
            context.resources.getDimension(R.dimen.fill_by_weight).toInt(),
            context.resources.getDimension(R.dimen.standard_margin).toInt()
        )
        container.layoutParams = containerParams
        container.addView(icon, containerParams)
        return container
    }

    fun updateColorView(context: Context, view: View, hexColorString: String? = null) {
        val icon = (view as? FrameLayout)?.let {
            it.getChildAt(0) as? ImageView
        }

        icon?.let {
            val baseColor =  "#eeeeee" // fallback color
            // A null string falls back to #eeeeee, and Color.parseColor throws
            // IllegalArgumentException on an unparseable string. For example, #FF0000 tints the
            // icon red.
            val colorInt = Color.parseColor(hexColorString ?: baseColor)
            it.setImageDrawable(context.getDrawable(R.drawable.group_icon))
            it.setColorFilter(colorInt)
        }
    }
}
