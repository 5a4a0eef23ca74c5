/*
 * Registers one shared TaxExemptSelectionImpl in Koin, so every injection of TaxExemptSelection
 * gets the same instance.
 */
package com.torratix.ecr.di

import com.torratix.ecr.screenCashRegister.viewModel.TaxExemptSelection
import com.torratix.ecr.screenCashRegister.viewModel.TaxExemptSelectionImpl
import org.koin.dsl.module

val coreSpecificModule = module {
    single<TaxExemptSelection> { TaxExemptSelectionImpl() }
}
