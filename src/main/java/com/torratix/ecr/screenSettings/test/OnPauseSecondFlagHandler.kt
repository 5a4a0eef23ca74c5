package com.torratix.ecr.screenSettings.test

/**
 * Second flag-and-value callback used where a handler is required; both ignored.
 */
object OnPauseSecondFlagHandler : (Boolean, Int) -> Unit {
    override fun invoke(flag: Boolean, value: Int) {
        // no op
    }
}
