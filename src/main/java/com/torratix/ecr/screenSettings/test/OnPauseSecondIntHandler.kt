package com.torratix.ecr.screenSettings.test

/**
 * Second Int callback used where a handler is required; value ignored.
 */
object OnPauseSecondIntHandler : (Int) -> Unit {
    override fun invoke(it: Int) {
        // no op
    }
}
