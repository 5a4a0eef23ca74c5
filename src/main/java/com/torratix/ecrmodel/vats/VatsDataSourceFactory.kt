/*
 * Feeds paged lists of configured VAT rates: create wraps find, which optionally drops the
 * tax-free group, sorts by rate from highest to lowest, then applies skip and limit.
 */
package com.torratix.ecrmodel.vats

import androidx.paging.DataSource

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.DataSourceFactory

class VatsDataSourceFactory(private val ecrModel: Model, private val preventTaxFreeVat: Boolean = false) : DataSourceFactory<VAT>() {

    override fun create(): DataSource<Int, VAT> = ModelDataSource<VAT> { skip, limit -> find(skip, limit) }

    fun find(skip: Int? = null, limit: Int? = null): List<VAT> {
        val vats = ecrModel.configService.config.vats.getAllVats()
        var result: MutableList<VAT> = mutableListOf()
        if (preventTaxFreeVat) {
            result.addAll(vats.filter {
                it.id != VATGroupManager.TAX_FREE_VAT_GROUP_ID
            })
        } else {
            result.addAll(vats)
        }
        if (result.size > 1) {
            result.sortByDescending { it.rate }
        }
        // With five rates, skip 2 and limit 2 return the third and fourth; a skip at or past the
        // size yields an empty list.
        if (skip != null) {
            result = if (skip < result.size) {
                // subList gives a view backed by the sorted list.
                result.subList(skip, result.size)
            } else {
                result.clear()
                result
            }
        }
        if (limit != null) {
            result = if (limit < result.size) {
                result.subList(0, limit)
            } else {
                result
            }
        }
        return result
    }
}
