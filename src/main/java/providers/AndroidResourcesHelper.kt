/*
 * Implements AndroidResourcesProvider by passing each lookup to the wrapped Context. An unknown id
 * throws Resources.NotFoundException.
 */
package providers

import android.content.Context

/**
 * Reads resources through the given context, so strings follow the context's current locale.
 */
class AndroidResourcesHelper(private val context: Context) : AndroidResourcesProvider {
    override fun getString(resId: Int): String = context.getString(resId)
}
