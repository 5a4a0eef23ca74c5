/*
 * Turns a menu resource into a list shown in an anchored ListPopupWindow. A PopupMenu is used only
 * to own the Menu and its inflater; the adapter reads item count, items and titles straight from
 * that Menu. A click on a row hands the MenuItem to the registered callback, and the window is
 * dismissed only when the callback returns true. The content width is measured once, right after
 * inflation, so items added to menu later are listed but not counted in the width.
 */
package com.torratix.ecr.views

import android.content.Context
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import androidx.annotation.MenuRes
import androidx.appcompat.widget.ListPopupWindow
import androidx.appcompat.widget.PopupMenu
import com.torratix.ecr.R
import com.google.android.material.textview.MaterialTextView

/**
 * Menu list shown in a ListPopupWindow.
 * It acts the same way as popup menu but it is anchored to another view.
 */
class ListPopupMenu(
    val context: Context,
    anchor: View,
    gravity: Int? = null,
    @MenuRes menuResource: Int? = null
) : ListPopupWindow(context) {

    /**
     * Never shown by this class; it supplies the Menu and the MenuInflater.
     */
    val popupMenu = PopupMenu(context, anchor)

    val menu: Menu = popupMenu.menu

    /**
     * The adapter shares this Menu, so its count always follows menu.size() rather than
     * ArrayAdapter's own list, which stays empty.
     */
    private val menuAdapter = ListPopupMenuAdapter(context, R.layout.holder_spinner_item, menu)

    init {
        setAnchorView(anchor)
        if (menuResource != null) {
            val inflater = popupMenu.menuInflater
            inflater.inflate(menuResource, menu)
            // Must come after inflate, since measuring walks the adapter, whose count comes from
            // the menu. Without a resource, the window keeps its default content width.
            setContentWidth(measureContentWidth())
        }
        if (gravity != null) {
            setDropDownGravity(gravity)

        }

        setAdapter(menuAdapter)
    }


    fun setOnMenuItemClickListener(onMenuItemClick: ((MenuItem) -> Boolean)) {
        menuAdapter.onMenuItemClick = onMenuItemClick
    }

    /**
     * Measures the width of the menu adapter, using only MeasureSpec.UNSPECIFIED as a measure spec,
     * and adds the standard margin.
     */
    fun measureContentWidth(): Int {
        var maxWidth = 0
        val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val count = menuAdapter.count

        // A throwaway parent, used only so rows can be inflated and measured without being
        // attached.
        val parent = FrameLayout(context)
        for (i in 0 until count) {
            val itemView = menuAdapter.getView(i, null, parent)
            // Rows are inflated with a null root and so may have no layout params; measuring needs
            // some to be set.
            if (itemView.layoutParams == null) {
                itemView.layoutParams =
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            }
            itemView.measure(widthMeasureSpec, heightMeasureSpec)
            maxWidth = maxWidth.coerceAtLeast(itemView.measuredWidth)
        }
        // Example: if the widest row measures 180 px and standard_margin is 16 px, the content
        // width is 196 px.
        return maxWidth + context.resources.getDimensionPixelSize(R.dimen.standard_margin)
    }

    private inner class ListPopupMenuAdapter(context: Context, private val resource: Int, private val menu: Menu) : ArrayAdapter<MenuItem>(context, resource) {
        var onMenuItemClick: ((MenuItem) -> Boolean)? = null

        override fun getCount(): Int {
            return menu.size()
        }

        override fun getItem(position: Int): MenuItem? {
            return menu.getItem(position)
        }

        override fun isEmpty(): Boolean {
            return menu.size() == 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                val inflater = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                view = inflater.inflate(resource, null)
            }

            val item = menu.getItem(position)
            view?.findViewById<MaterialTextView?>(android.R.id.text1)?.text = item.title

            // The listener is set again on every call, because a recycled view may now show a
            // different item.
            view?.setOnClickListener {
                // A false or null result leaves the popup open.
                if (onMenuItemClick?.invoke(item) == true) {
                    this@ListPopupMenu.dismiss()
                }
            }
            return view ?: throw Error("Missing View")
        }

    }

    companion object {
        const val TAG = "ListPopupMenu"
    }
}
