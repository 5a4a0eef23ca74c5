/*
 * Supplies a paging data source over the active foreign currencies in the model's configuration.
 * Each fetch copies that list and applies skip and limit to the copy in memory.
 */
package com.torratix.ecrmodel.currency

import androidx.paging.DataSource

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory

class CurrencyDataSourceFactory(private val ecrModel: Model) : DataSourceFactory<CurrencyConfigObject>() {

    override fun create(): DataSource<Int, CurrencyConfigObject> {
        return ModelDataSource(fetchData = ::find)
    }

    fun find(skip: Int? = null, limit: Int? = null): List<CurrencyConfigObject> {
        var activeForeignCurrencies: MutableList<CurrencyConfigObject> = mutableListOf()

        ecrModel.configService.config.currency.getActiveForeignCurrencies()?.let {
            activeForeignCurrencies.addAll(it)
        }

        // A skip at or past the list size gives an empty page. With five entries, skip 2 and limit
        // 2, the result is the entries at indexes 2 and 3, returned as a subList view of the copy.
        skip?.let { takeFrom -> if (takeFrom < activeForeignCurrencies.size) {
                activeForeignCurrencies = activeForeignCurrencies.subList(takeFrom, activeForeignCurrencies.size) } else { activeForeignCurrencies = mutableListOf() }}
        limit?.let { takeCount   -> if (takeCount < activeForeignCurrencies.size) {
                activeForeignCurrencies = activeForeignCurrencies.subList(0, takeCount) } }

        return activeForeignCurrencies
    }
}
