/*
 * Builds a padded FrameLayout holding one ImageView, then swaps that image to show a tick, a cross
 * or nothing. createActionIconView must produce the view first, because both update methods cast
 * the passed view to FrameLayout and read its first child as the icon. Each state also sets a
 * fixed contentDescription string.
 */
package com.torratix.ecr.views

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.torratix.ecr.R

object CheckmarkField {
    fun createActionIconView(context: Context): View {
        val container = FrameLayout(context)
        val containerParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val icon = ImageView(context)
        // Horizontal padding comes from fill_by_weight and vertical padding from standard_margin;
        // getDimension returns pixels as a float, which toInt truncates.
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

    /**
     * A tick wins when isChecked is true. Otherwise isUsingXIcon picks the cross, and false or
     * null clears the image.
     */
    fun updateCheckMarkView(context: Context, view: View, isChecked: Boolean? = false, isUsingXIcon: Boolean? = false) {
        val icon = (view as FrameLayout).getChildAt(0) as? ImageView
        if (isChecked == true) {
            icon?.setImageDrawable(context.getDrawable(R.drawable.active_icon))
            icon?.contentDescription = "icon_tick"
        } else {
            if (isUsingXIcon== true) {
                icon?.contentDescription = "icon_x"
                icon?.setImageDrawable(context.getDrawable(R.drawable.inactive_icon))
            } else {
                icon?.contentDescription = "icon_empty"
                icon?.setImageDrawable(null);
            }
        }
    }
        
       /**
        * Unlike the other overload, a null isChecked is its own third state: true shows the tick,
        * false shows the cross, and null shows the ic_remove_black drawable.
        */
       fun updateCheckMarkView(context: Context, view: View, isChecked: Boolean? = false) {
        val icon = (view as FrameLayout).getChildAt(0) as? ImageView
        if (isChecked == true) {
            icon?.setImageDrawable(context.getDrawable(R.drawable.active_icon))
            icon?.contentDescription = "icon_tick"
        } else {
            if (isChecked == false) {
                icon?.contentDescription = "icon_x"
                icon?.setImageDrawable(context.getDrawable(R.drawable.inactive_icon))
            } else {
                icon?.contentDescription = "icon_empty"
                icon?.setImageDrawable(context.getDrawable(R.drawable.ic_remove_black))
            }
        }
    }

}
