/*
 * Exposes a LiveData holding the active foreign currencies, read from the config when the
 * ViewModel is built. Nothing posts a new value later, so config changes after that are not seen.
 */
package com.torratix.ecr.screenCashRegister.foreignCurrencies

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.currency.CurrencyConfigObject

/**
 * The foreign currencies that are active in the config, read once at construction; null when no
 * foreign currency is configured.
 */
class ActiveForeignCurrenciesViewModel(val ecrModel: Model) : ViewModel() {

    /**
     * Declared as read-only LiveData, so observers cannot push values into it.
     */
    val activeCurrencies: LiveData<List<CurrencyConfigObject>?> = MutableLiveData(
        ecrModel.configService.config.currency.getActiveForeignCurrencies()
    )
}
