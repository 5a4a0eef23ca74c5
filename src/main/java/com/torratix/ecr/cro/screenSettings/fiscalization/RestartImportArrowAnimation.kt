/*
 * Replays the held animated vector drawable: every animation end schedules another start of it on
 * the handler's thread.
 */
package com.torratix.ecr.cro.screenSettings.fiscalization

import android.graphics.drawable.Drawable
import android.os.Handler

import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

/**
 * Same behaviour as RestartFiscalizationArrowAnimation: on animation end, posts a start of the held drawable.
 */
class RestartImportArrowAnimation(
    private val handler: Handler,
    private val animated: AnimatedVectorDrawableCompat
) : Animatable2Compat.AnimationCallback() {

    override fun onAnimationEnd(drawable: Drawable?) {
        // The ended drawable argument is unused, so only the drawable given at construction is
        // restarted.
        handler.post { animated.start() }
    }
}
