/*
 * Both methods only queue the command on the main looper and return at once, from any calling
 * thread; queued commands then run one at a time on the main thread, the delayed ones once their
 * delay has passed.
 */
package com.torratix.ecrmodel

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/**
 * Executor that runs each command on the main (UI) thread by posting it to the main looper.
 */
class MainThreadExecutor : Executor {
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable) {
        handler.post(command)
    }

    /**
     * Runs the command on the main thread after the given delay in milliseconds.
     */
    fun execute(command: Runnable, delayMillis: Long) {
        handler.postDelayed(command, delayMillis)
    }
}
