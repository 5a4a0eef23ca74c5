/*
 * Contract with a single method. resId must name a string resource, as @StringRes marks.
 */
package providers

import androidx.annotation.StringRes

/**
 * Gives presenters access to string resources without holding an Android Context themselves.
 */
interface AndroidResourcesProvider {
    fun getString(@StringRes resId: Int): String
}
