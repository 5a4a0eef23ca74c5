/*
 * Shows dialogs in immersive mode and sizes dialog-fragment windows to the visible display frame.
 * Each showWithFlags blocks focus before show(), sets hide-navigation flags afterwards, then
 * restores focus and returns the dialog. The resize functions fill the frame on phones, otherwise
 * fit a centred square or rectangle, and do nothing without a context.
 */
package com.torratix.ecr.extensions

import android.app.Dialog
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.torratix.ecr.Device

inline fun Dialog.showWithFlags(canceledOnTouch: Boolean = false): Dialog {
    val window = this.window
    // The window stays non-focusable until the immersive flags below are set; focus is restored at
    // the end.
    window?.setFlags(
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    )

    setCanceledOnTouchOutside(canceledOnTouch)

    show()
    // Applied after show() so it acts on the displayed window; the sticky flag hides the bars
    // again after a swipe.
    window?.decorView?.systemUiVisibility = (
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )
    window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

    return this
}

/**
 * Same steps as the Dialog version, typed so callers keep an AlertDialog for chaining.
 */
inline fun AlertDialog.showWithFlags(canceledOnTouch: Boolean = false): AlertDialog {
    val window = this.window
    window?.setFlags(
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    )

    setCanceledOnTouchOutside(canceledOnTouch)

    show()
    window?.decorView?.systemUiVisibility = (
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )
    window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

    return this
}

fun DialogFragment.resizeToSquareDialogWindow() {
    context?.let {
        val window = dialog?.window
        val size = Rect()
        window?.decorView?.getWindowVisibleDisplayFrame(size)

        if (Device.isPhone()) {
            window?.setLayout(size.width(), size.height())
        } else {
            // Non-phones get the shorter side on both axes, e.g. a 1280x800 frame gives 800x800.
            val square = if (size.height() < size.width()) size.height() else size.width()
            window?.setLayout(square, square)
        }
        window?.setGravity(Gravity.CENTER)
    }
}

fun DialogFragment.resizeToRectangleDialogWindow() {
    context?.let {
        val window = dialog?.window
        val size = Rect()
        window?.decorView?.getWindowVisibleDisplayFrame(size)

        if (Device.isPhone()) {
            window?.setLayout(size.width(), size.height())
        } else {
            if (size.height() < size.width()) {
                // Landscape: three quarters of the width at full height, e.g. 1280x800 gives
                // 960x800.
                val desired = 3 * size.width() / 4
                window?.setLayout(desired, size.height())
            } else {
                // Portrait or square frame: width by width, e.g. 800x1280 gives 800x800.
                window?.setLayout(size.width(), size.width())
            }
        }
        window?.setGravity(Gravity.CENTER)
    }
}
