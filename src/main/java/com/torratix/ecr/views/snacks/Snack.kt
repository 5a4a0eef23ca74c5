/*
 * Offers a chained builder around a single SnackView. Each setter passes its value on to that view
 * and returns this Snack, so calls can be chained. show() hands the configured view, along with
 * the optional window, to SnackManager, which controls when the snack appears and disappears.
 */
package com.torratix.ecr.views.snacks

import android.content.Context
import android.view.Window
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import com.torratix.ecr.R

/**
 * Use this class to use the builder for SnackView
 */
class Snack(context: Context, var window: Window? = null) {

    /**
     * Created once per Snack, so calling show() again on the same Snack passes the same view
     * instance to SnackManager.
     */
    private val snackView = SnackView(context)

    companion object {
        // These are color resource IDs, not resolved colors, because setBackgroundColor resolves
        // them itself.
        @ColorRes
        val COLOR_SUCCESS = R.color.colorConfirmationDimmed

        @ColorRes
        val COLOR_ERROR = R.color.colorAlertDimmed

        @ColorRes
        val COLOR_WARNING = R.color.colorWarningDimmed

        @ColorRes
        val COLOR_INFO = R.color.colorActionDimmed

        fun build(context: Context, window: Window? = null): Snack =
            Snack(context, window)

        // Values are in milliseconds, since SnackManager uses the view's duration as a postDelayed
        // delay.
        const val DURATION_SHORT = 2000L
        const val DURATION_STANDARD = 3500L
        const val DURATION_LONG = 5000L
    }

    fun setText(message: String): Snack {
        snackView.setSnackText(message)
        return this
    }

    /**
     * Takes an already resolved color int, unlike setBackgroundColor, which takes a resource ID.
     */
    fun setTextColor(@ColorInt messageColor: Int): Snack {
        snackView.setSnackTextColor(messageColor)
        return this
    }

    fun setBackgroundColor(@ColorRes backgroundColor: Int): Snack {
        snackView.setSnackBcgColor(backgroundColor)
        return this
    }

    fun setDuration(duration: Long): Snack {
        snackView.setSnackDuration(duration)
        return this
    }

    fun setAboveFragmentFooterElements(): Snack {
        snackView.setSnackAboveFragmentFooterElements()
        return this
    }

    fun setAboveDialogFooterElements(): Snack {
        snackView.setSnackAboveDialogFooterElements()
        return this
    }

    /**
     * Passing null keeps the text view at WRAP_CONTENT width.
     */
    fun setSnackCustomWidth(width: Int?): Snack {
        snackView.setSnackWidth(width)
        return this
    }

    fun setTextCentered(): Snack {
        snackView.setTextCentered()
        return this
    }

    fun show() {
        SnackManager.show(snackView, window)
    }
}
