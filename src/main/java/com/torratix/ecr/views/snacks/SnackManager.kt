/*
 * Keeps at most one snack on screen and at most one waiting. show() records the newest waiting
 * view and calls showNextSnack. If a snack is active, showNextSnack animates it out first, and the
 * removal callback then recurses to attach the waiting view to the window's decor view. After the
 * new view's duration, a posted call runs showNextSnack again, which dismisses that view when
 * nothing else is waiting. The dismissing flag stops overlapping dismissals while an exit
 * animation is running.
 */
package com.torratix.ecr.views.snacks

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.view.ViewGroup
import android.view.Window

object SnackManager {
    private val handler = Handler()
    /**
     * Only the latest request is kept, so a show() made while another request is still waiting
     * replaces that earlier request.
     */
    private var nextSnackView: SnackView? = null
    internal var activeSnackView: SnackView? = null
    internal var dismissing = false

    fun show(snackView: SnackView, window: Window? = null) {
        nextSnackView = snackView
        showNextSnack(window)
    }

    internal fun showNextSnack(window: Window?) {
        activeSnackView?.let {
            if (it.isAttachedToWindow.not()) {
                // The active snack is no longer attached; drop it and continue
                activeSnackView = null
                dismissing = false
                showNextSnack(window)
                return
            }
            // A dismissal is already running, and its callback will show whatever is waiting once
            // it finishes.
            if (dismissing) return
            // Dismiss the SnackView before showing a new one
            dismissing = true
            // Cancels the active snack's pending auto-dismiss, so it cannot fire again after this
            // manual dismissal.
            handler.removeCallbacksAndMessages(null)
            it.dismiss { snackView ->
                (snackView.parent as ViewGroup).run {
                    removeView(snackView)
                }
                activeSnackView = null
                dismissing = false
                showNextSnack(window)
            }
            return
        }

        val nextView = nextSnackView ?: return
        // With no window given, falls back to the window of the Activity behind the view's
        // context.
        val window = window
            ?: (nextView.context.run {
                (this as? Activity ?: getActivity(this))?.window
            })

        (window?.decorView as ViewGroup?)?.apply {
            addView(nextView)
        }
        // Marked active even if no window was found, in which case the next call sees it is not
        // attached and drops it.
        activeSnackView = nextView
        nextSnackView = null

        // When this fires with nothing waiting, the active view is dismissed and the recursion
        // stops at the nextSnackView check.
        handler.postDelayed({
            showNextSnack(window)
        }, nextView.duration)
    }

    /**
     * Unwraps ContextWrapper layers until it finds an Activity, and returns null if the chain ends
     * first.
     */
    private fun getActivity(context: Context): Activity? {
        var ctx = context
        while (ctx is ContextWrapper) {
            if (ctx is Activity) {
                return ctx
            }
            ctx = ctx.baseContext
        }
        return null
    }
}
