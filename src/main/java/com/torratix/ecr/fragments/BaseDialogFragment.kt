package com.torratix.ecr.fragments

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.Application
import com.torratix.ecr.Device
import com.torratix.ecr.R
import com.torratix.ecr.hostActivity
import com.torratix.ecr.utils.FireBaseLogger

/**
 * Use it for any popups modelling a modal ( any view that does dim background when it's presented )
 *
 * All Dialogs, Dropdowns & Popup-like Fragments should extend this class
 */
open class BaseDialogFragment : DialogFragment() {

    fun getEcrModel() = ecrModel
    @get:JvmName("ecrModelValue") val ecrModel by lazy { getApp().ecrModel }
    val formatters by lazy { getApp().formatterRegistry }
    fun getDateFormatter() = dateFormatter
    @get:JvmName("dateFormatterValue") val dateFormatter by lazy { formatters.dateFormatter }
    fun getPriceFormatter() = priceFormatter
    @get:JvmName("priceFormatterValue") val priceFormatter by lazy { formatters.priceFormatter }
    fun getNumberFormatter() = numberFormatter
    @get:JvmName("numberFormatterValue") val numberFormatter by lazy { formatters.numberFormatter }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.ECRDialogs)
        // force initialization of model and formatters
        ecrModel;
        formatters;
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logEvent(this.javaClass.simpleName)
    }

    private fun logEvent(className: String) {
        // The event is skipped when there is no context.
        if (getApp().firebaseRequired) FireBaseLogger(context ?: return, ecrModel).logDialogViewEvent(className)
    }

    /**
     * Falls back to hostActivity() when the fragment has no activity, for example after it is
     * detached.
     */
    private fun getApp(): Application = if (activity != null) activity!!.application as Application else hostActivity().applicationContext as Application

    fun accessView(closure: (context: Context) -> Unit) {
        // The closure runs only when the view is attached to a window and a context exists.
        // Otherwise it is silently skipped.
        if (view?.isAttachedToWindow == true && context != null) {
            closure(context!!)
        }
    }

    fun setDefaultDialogSizing() {

        // The desired dialog size is defined by the outter dim of
        // the screen ~ available view area
        val window = dialog?.window
        val displayRectangle = Rect()
        // If there is no window, the rect stays empty, but every setLayout call below is null-safe
        // and does nothing.
        window?.decorView?.getWindowVisibleDisplayFrame(displayRectangle)

        // Decide the dialog dims based on the device we're running
        // Phones: full screen
        // Tablets: square based on smaller dim
        if (Device.isPhone()) {
            window?.setLayout(displayRectangle.width(), displayRectangle.height());
        } else {
            // The square side is the smaller dimension: 1200x800 gives 800x800.
            val smallerDim = if (displayRectangle.height() < displayRectangle.width()) displayRectangle.height() else displayRectangle.width()
            window?.setLayout(smallerDim, smallerDim);
        }

        // Center on screen
        window?.setGravity(Gravity.CENTER)
    }

    override fun onDestroyView() {
        // Clean up all the views recursively to allow GC
        (view as? ViewGroup)?.let { clearAllViews(it) }
        super.onDestroyView()
    }

    private fun clearAllViews(viewGroup: ViewGroup) {
        for (i in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(i)

            // Special cases for recycler and text view widgets
            if (child is RecyclerView)
                // Detaching the adapter drops the adapter's reference to its item views.
                child.adapter = null
            else if (child is FrameLayout || child is ConstraintLayout || child is LinearLayout) {
                (child as ViewGroup).removeAllViews()
            } else if (child is TextView)
                // Clearing the text releases whatever the view was displaying.
                child.text = null

            // Traverse the view hierarchy
            if (child is ViewGroup) {
                // Nested groups are also cleared before this group removes them.
                clearAllViews(child)
            }
        }

        // Finally clear the top level view group
        viewGroup.removeAllViews()
    }
}
