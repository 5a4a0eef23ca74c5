/*
 * A single shared instance that fits any (Int) -> Unit parameter and does nothing when called.
 */
package com.torratix.ecr.screenSettings.test

/**
 * Int callback used where a handler is required; value ignored.
 */
object IgnoredReceiptGeneratorProgress : (Int) -> Unit {
    override fun invoke(progress: Int) {
        // no op
    }
}
