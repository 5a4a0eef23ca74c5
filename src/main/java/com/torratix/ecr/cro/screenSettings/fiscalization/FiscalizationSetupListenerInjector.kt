/*
 * Supplies a FiscalizationSetupListener by resolving it from the Koin scope of the given Android
 * component whenever the function is invoked.
 */
package com.torratix.ecr.cro.screenSettings.fiscalization

import android.content.ComponentCallbacks

import com.torratix.ecr.cro.utils.FiscalizationSetupListener

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class FiscalizationSetupListenerInjector (
    private val thisInject: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<FiscalizationSetupListener> {
    /**
     * Each call resolves from the component's scope with the optional qualifier and parameter
     * factory; the opt-in is required because getKoinScope is a Koin internal API.
     */
    @OptIn(org.koin.core.annotation.KoinInternalApi::class)
    override fun invoke(): FiscalizationSetupListener = thisInject.getKoinScope().get(qualifier = qualifier, parameters = parameters)
}
