/*
 * A shared stateless instance that can be passed wherever an (Int) -> Unit handler is expected.
 */
package com.torratix.ecr.screenSettings.test

/**
 * Int callback used where a handler is required; value ignored.
 */
object IgnoredProductGeneratorProgress : (Int) -> Unit {
    override fun invoke(progress: Int) {
        // no op
    }
}
