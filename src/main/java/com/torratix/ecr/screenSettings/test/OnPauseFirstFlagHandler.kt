package com.torratix.ecr.screenSettings.test

/**
 * Flag-and-value callback used where a handler is required; both ignored.
 */
object OnPauseFirstFlagHandler : (Boolean, Int) -> Unit {
    override fun invoke(flag: Boolean, value: Int) {
        // no op
    }
}
