/*
 * Provides the on-screen snack: a LinearLayout that inflates holder_snackbar and styles its
 * R.id.snackView text view through the setters. It slides in each time it is attached to a window.
 * dismiss() plays the slide-out and then reports through a callback, which SnackManager uses to
 * remove the view. duration is read by SnackManager as the time before auto-dismissal.
 */
package com.torratix.ecr.views.snacks

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import com.torratix.ecr.R
import com.google.android.material.textview.MaterialTextView

class SnackView(context: Context) : LinearLayout(context) {
    /**
     * Milliseconds, used by SnackManager as the delay before auto-dismissing.
     */
    var duration = Snack.DURATION_STANDARD

    init {
        // Attaches the inflated layout directly under this LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.holder_snackbar, this, true)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animateIn()
    }

    fun setSnackAboveFragmentFooterElements() {
        setAnimHeight(context.resources.getDimension(R.dimen.snack_fragment_anim_height).toInt())
    }

    fun setSnackAboveDialogFooterElements() {
        setAnimHeight(context.resources.getDimension(R.dimen.snack_dialog_anim_height).toInt())
    }

    /**
     * Replaces the text view's layout params entirely, so this call and setSnackWidth overwrite
     * each other, and whichever runs last wins.
     */
    private fun setAnimHeight(dimens: Int) {
        val lp = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.bottomMargin = dimens
        lp.topMargin = dimens
        findViewById<MaterialTextView>(R.id.snackView).layoutParams = lp
    }

    fun setSnackWidth(width: Int?) {
        val lp = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        width?.let { lp.width = it }
        findViewById<MaterialTextView>(R.id.snackView).layoutParams = lp
    }

    fun setSnackText(message: String) {
        // Reveals and sets the message only when the text view's current text is non-null.
        // Otherwise it starts the slide-out dismissal with no callback.
        findViewById<MaterialTextView>(R.id.snackView).text?.run {
            findViewById<MaterialTextView>(R.id.snackView).visibility = View.VISIBLE
            findViewById<MaterialTextView>(R.id.snackView).text = message
        } ?: kotlin.run {
            dismiss()
        }
    }

    fun setSnackTextColor(@ColorInt messageColor: Int) {
        findViewById<MaterialTextView>(R.id.snackView).setTextColor(messageColor)
    }

    fun setTextCentered() {
        findViewById<MaterialTextView>(R.id.snackView).gravity = Gravity.CENTER
    }

    fun setSnackBcgColor(@ColorRes backgroundColor: Int) {
        // Resolves the resource ID to a color, then tints a mutated copy of the shape so other
        // users of that drawable keep their tint.
        val color = ContextCompat.getColor(context, backgroundColor)
        val drawable = AppCompatResources.getDrawable(context, R.drawable.snack_shape)?.mutate()
        drawable?.setTint(color)
        findViewById<MaterialTextView>(R.id.snackView).background = drawable
    }

    fun setSnackDuration(snackDuration: Long) {
        duration = snackDuration
    }

    private fun animateIn() {
        val anim = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_bottom)
        animation = anim
    }

    /**
     * Once the slide-out animation ends, the callback receives this view. SnackManager relies on
     * this to detach the view and show the next snack.
     */
    fun dismiss(onDismissedCallback: ((snackView: View) -> Unit)? = null) {
        val anim = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_bottom)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                onDismissedCallback?.invoke(this@SnackView)
            }

            override fun onAnimationStart(animation: Animation) {
            }
        })

        startAnimation(anim)
    }
}
