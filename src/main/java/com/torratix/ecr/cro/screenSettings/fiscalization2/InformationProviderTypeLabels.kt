/*
 * Maps each InformationProviderType to a string resource, read through the given context so the
 * label follows the app's current language; the when is exhaustive, so a new provider type will
 * not compile until it gets a label.
 */
package com.torratix.ecr.cro.screenSettings.fiscalization2

import android.content.Context
import com.torratix.ecr.cro.R
import com.torratix.ecrmodel.config.entities.InformationProviderType

/**
 * The name of an e-invoice information provider as the provider spinner shows it.
 */
fun InformationProviderType.localLabel(ctx: Context): String = when (this) {
    InformationProviderType.NONE -> ctx.getString(R.string.information_provider_none)
    InformationProviderType.FINA -> ctx.getString(R.string.information_provider_fina)
    InformationProviderType.MER -> ctx.getString(R.string.information_provider_mer)
}
