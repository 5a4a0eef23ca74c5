/*
 * Builds paged data sources of partner rows: each page load passes the filter and sort documents
 * with skip and count to PartnerAdapter and wraps every result as a PartnerRowEntity.
 */
package com.torratix.ecr.screenSettings.partners

import androidx.paging.DataSource
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.entity.partners.PartnerAdapter
import org.bson.Document

class PartnerRowsDataSourceFactory(
    filter: Document = Document(),
    sort: Document = Document()
): DataSourceFactory<PartnerRowEntity>(filter, sort) {
    override fun create(): DataSource<Int, PartnerRowEntity> =
        ModelDataSource<PartnerRowEntity> { skip, count ->
            PartnerAdapter().find(filter, sort, skip, count).fold(mutableListOf<PartnerRowEntity>()) { acc, entity ->
                acc.add(PartnerRowEntity(entity))
                // The fold only collects the wrapped rows; with skip 20 and count 10, one page
                // holds at most ten partners.
                acc
            }.toList()
        }
}
