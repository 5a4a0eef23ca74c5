/*
 * Serves measuring units from the model's configuration in pages: create gives a ModelDataSource a
 * callback that forwards skip and limit to find. find copies every unit, sorts the copy by
 * basedOn, drops the first skip entries and keeps at most limit of the rest.
 */
package com.torratix.ecrmodel.mesauringunit

import androidx.paging.DataSource

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.config.entities.MeasuringUnit
import com.torratix.ecrmodel.entity.DataSourceFactory

class MeasuringUnitsDataSourceFactory(private val ecrModel: Model) : DataSourceFactory<MeasuringUnit>() {
    override fun create() : DataSource<Int, MeasuringUnit> {
        return ModelDataSource { skip: Int, limit: Int ->
            find(skip, limit)
        }
    }

    fun find(skip: Int? = null, limit: Int? = null): List<MeasuringUnit> {
        val allMeasuringUnits = ecrModel.configService.config.measuringUnit.getAllMeasuringUnits()

        var list = mutableListOf<MeasuringUnit>()
        list.addAll(allMeasuringUnits)

        // Sorting a copy leaves the configuration's own list untouched.
        if (list.size > 1) {
            list.sortWith(compareBy {
                it.basedOn
            })
        }

        // Example: with 5 units, skip 2 and limit 2 return the third and fourth; a skip of 5 or
        // more returns an empty list, and a null skip or limit leaves that step out.
        if (skip != null) {
            if (skip < list.size) {
                list = list.subList(skip, list.size)
            } else {
                list.clear()
            }
        }

        if (limit != null && limit < list.size) {
            list = list.subList(0, limit)
        }

        return list
    }

}
