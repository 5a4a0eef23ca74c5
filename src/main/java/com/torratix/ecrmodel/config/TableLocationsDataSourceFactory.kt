/*
 * Supplies paged table locations. Each created data source loads a page by passing the start index
 * and load size to findLocations on the model's config.
 */
package com.torratix.ecrmodel.config

import androidx.paging.DataSource
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.config.entities.TableLocation
import com.torratix.ecrmodel.entity.DataSourceFactory

class TableLocationsDataSourceFactory(private val ecrModel: Model) : DataSourceFactory<TableLocation>() {

    /**
     * Paging asks for a new DataSource after each invalidation, so this returns a new
     * ModelDataSource on every call.
     */
    override fun create(): DataSource<Int, TableLocation> {
        return ModelDataSource(
            fetchData = { startIndex, loadSize ->
                ecrModel.configService.config.tableLocation.findLocations(startIndex, loadSize)
            }
        )
    }
}
