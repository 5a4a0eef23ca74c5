/*
 * Applies a language code stored in shared preferences to the default locale and this activity's
 * resources. It runs after the base context is attached and again on every resume, so subclasses
 * show strings in the chosen language. Nothing changes when no code is stored.
 */
package com.torratix.ecr

import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import com.torratix.ecr.utils.CommonProperties
import java.util.Locale

open class BaseActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase)
        newBase?.let {
            // This must follow super, which sets baseContext; reading preferences earlier would
            // find no context.
            updateLanguage()
        }
    }

    override fun onResume() {
        updateLanguage()
        super.onResume()
    }

    fun updateLanguage() {
        val languageKey = baseContext.getSharedPreferences(CommonProperties.LANGUAGE_SHAREDPREFERENCE_NAME, MODE_PRIVATE)
                                       .getString(CommonProperties.LANGUAGE_NAME_KEY, null)

        languageKey?.let {

            // The stored value is the language code, so "de" gives a locale with language de and
            // no country.
            val locale = Locale(languageKey)
            Locale.setDefault(locale)

            val resources = resources
            val config = resources.configuration

            config.setLocale(locale)

            // From TIRAMISU on, the updated configuration is taken from a new context and then
            // applied to these resources.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                @Suppress("DEPRECATION")
                resources.updateConfiguration(config, resources.displayMetrics)
            } else {
                @Suppress("DEPRECATION")
                resources.updateConfiguration(baseContext.createConfigurationContext(config).resources.configuration, resources.displayMetrics)
            }

        }
    }
}
