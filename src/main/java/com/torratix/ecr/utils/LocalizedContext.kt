package com.torratix.ecr.utils

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

/**
 * [ContextWrapper] which provides localized resources for a specified [Locale].
 *
 * @param base the [Context] this context is wrapping.
 */
class LocalizedContext
/**
 * Create a wrapping context for the specified [base] context and [Locale].
 *
 * @param base the [Context] this context is wrapping.
 * @param locale the [Locale] to retrieve resources for.
 */
constructor(base: Context?, locale: Locale) : ContextWrapper(null) {

    // A null base or configuration leaves no base context attached, so resource lookups on this
    // wrapper will fail.
    init {
        // Configuration to use when retrieving resources
        var configuration: Configuration? = base?.resources?.configuration
        if (configuration != null) {
            // Copy user-specific settings from existing configuration
            configuration = Configuration(configuration)
            // Override default locale
            configuration.setLocale(locale)
        }

        // Wrap context creating wrapper which resolves resources for this configuration
        if (configuration != null) {
            this.attachBaseContext(base?.createConfigurationContext(configuration))
        }
    }
}
