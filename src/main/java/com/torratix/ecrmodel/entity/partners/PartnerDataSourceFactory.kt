/*
 * Supplies paged partner data for the given filter and sort; each page request creates a new
 * PartnerAdapter and loads one skip/limit slice into a list.
 */
package com.torratix.ecrmodel.entity.partners

import androidx.paging.DataSource
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory
import org.bson.Document

class PartnerDataSourceFactory(
    filter: Document = Document(),
    sort: Document = Document()
) : DataSourceFactory<PartnerEntity>(filter, sort) {

    override fun create(): DataSource<Int, PartnerEntity> = ModelDataSource { skip, limit ->
        PartnerAdapter()
            .find(filter, sort, skip, limit).toList()
    }
}
