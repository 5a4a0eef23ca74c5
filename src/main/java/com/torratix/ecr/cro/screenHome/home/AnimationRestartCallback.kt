/*
 * Makes an animated vector drawable loop by starting it again each time its animation ends.
 */
package com.torratix.ecr.cro.screenHome.home

import android.graphics.drawable.Drawable
import android.os.Handler
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

class AnimationRestartCallback(
    private val handler: Handler,
    private val animated: AnimatedVectorDrawableCompat
) : Animatable2Compat.AnimationCallback() {
    override fun onAnimationEnd(drawable: Drawable?) {
        // Posted to the handler, so the restart runs after this end callback returns.
        handler.post(animated::start)
    }
}
