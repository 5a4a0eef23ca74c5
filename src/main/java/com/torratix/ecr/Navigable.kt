/*
 * Contract for screens that accept path-based navigation with optional arguments and animation.
 */
package com.torratix.ecr

import android.os.Bundle

interface Navigable {
    fun navigateTo(
        path: List<String>,
        args: Bundle?,
        animated: Boolean
    )
}
