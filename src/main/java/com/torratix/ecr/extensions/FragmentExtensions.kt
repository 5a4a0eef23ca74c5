package com.torratix.ecr.extensions

import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.torratix.ecr.Device
import com.torratix.ecr.hostActivity

/**
 * Common logic for setting the appearance of connected Fragment windows (including those displayed as
 * Activity Dialogs).
 * Can usually be called from onViewCreated().
 *
 * Typical implementation where fragment is the CustomDialogFragment extending from DialogFragment :
 * onViewCreated().[setWindowAppearance]
 *
 * Alternatively, this function can be called manually where needed before instantiating the dialog.
 */
fun Fragment.setWindowAppearance(isMatchParent: Boolean = false) {
    // A DialogFragment cannot be dismissed by back press or outside touch after this call.
    if (this is DialogFragment) { // Act as a Dialog
        isCancelable = false
        dialog?.setCanceledOnTouchOutside(false)

        // switch the dialog window to "immersive sticky" mode
        dialog?.window?.let {
            // requestFeature must run before the window content is set, so this has to be called
            // before the dialog's view is added.
            it.requestFeature(Window.FEATURE_NO_TITLE)
            it.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
            )
            // The window stays non-focusable until the show listener clears the flag, so the bars
            // stay hidden while it appears.
            it.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            it.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            it.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            val decorView = it.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            /**
             * Keep the "immersive sticky mode" window flags when the system UI visibility changes
             */
            decorView.setOnSystemUiVisibilityChangeListener { visibility: Int ->
                if (visibility and View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION == 0) {
                    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                }
            }
        }
        /**
         *  Make the dialog focusable again once it is shown.
         */
        dialog?.setOnShowListener {
            // This listener replaces any show listener set earlier on the same dialog.
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }

        // make sure it is sized to match_parent to completely cover the overlying Activity window
        if (Device.isPhone() or isMatchParent) {
            // The size is written into the attributes object only; the window takes it when its
            // attributes are next applied, for example when it is shown.
            dialog?.window?.attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
            dialog?.window?.attributes?.height = WindowManager.LayoutParams.MATCH_PARENT
        }
    } else { // Act as an Activity
        // hides the ActionBar for this Activity/Fragment that underpins Navigation Components
        activity?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        // makes the Activity window not focusable
        activity?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )

        // make it use the same system UI as the Activity
        activity?.window?.decorView?.systemUiVisibility = hostActivity(this).window.decorView.systemUiVisibility
    }
}
