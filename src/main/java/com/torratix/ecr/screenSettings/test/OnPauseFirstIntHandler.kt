package com.torratix.ecr.screenSettings.test

/**
 * Int callback used where a handler is required; value ignored.
 */
object OnPauseFirstIntHandler : (Int) -> Unit {
    override fun invoke(it: Int) {
        // no op
    }
}
