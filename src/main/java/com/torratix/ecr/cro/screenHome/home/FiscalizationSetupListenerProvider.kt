/*
 * A function object that looks up a FiscalizationSetupListener in the given component's Koin scope
 * on every call, rather than holding an instance.
 */
package com.torratix.ecr.cro.screenHome.home

import android.content.ComponentCallbacks
import com.torratix.ecr.cro.utils.FiscalizationSetupListener
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class FiscalizationSetupListenerProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> FiscalizationSetupListener {

    /**
     * The qualifier and parameter supplier, either of which may be null, go straight to the scope
     * lookup.
     */
    @OptIn(KoinInternalApi::class)
    override fun invoke(): FiscalizationSetupListener =
        callbacks.getKoinScope()
            .get(FiscalizationSetupListener::class, qualifier, parameters)
}
