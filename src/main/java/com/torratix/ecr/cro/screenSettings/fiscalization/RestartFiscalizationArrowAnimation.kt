/*
 * Keeps an animated vector drawable replaying: each time an animation ends, the held drawable is
 * scheduled to start again on the handler's thread.
 */
package com.torratix.ecr.cro.screenSettings.fiscalization

import android.graphics.drawable.Drawable
import android.os.Handler

import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

/**
 * When an animation ends, posts a start of the held drawable, so it plays after the current one
 * finishes.
 */
class RestartFiscalizationArrowAnimation(
    private val handler: Handler,
    private val animated: AnimatedVectorDrawableCompat
) : Animatable2Compat.AnimationCallback() {

    override fun onAnimationEnd(drawable: Drawable?) {
        // The drawable passed in is ignored, so the held one restarts whichever animation ended.
        handler.post { animated.start() }
    }
}
