/*
 * A shared stateless instance that can be passed wherever a (Boolean, Int) -> Unit handler is
 * expected.
 */
package com.torratix.ecr.screenSettings.test

/**
 * Flag-and-value callback used where a handler is required; both ignored.
 */
object IgnoredProductGeneratorDone : (Boolean, Int) -> Unit {
    override fun invoke(success: Boolean, done: Int) {
        // no op
    }
}
