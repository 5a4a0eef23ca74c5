/*
 * Builds a paging data source for the book of services report. It is the same as
 * BookOfGoodsDataSourceFactory except for the flag passed to the provider.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import androidx.paging.DataSource
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.bookOfGoods.BookOfGoodsProvider
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.warehouse.InMemoryDataSource
import java.util.Date

public class BookOfServicesDataSourceFactory(private val startDate: Date, private val endDate: Date, val ecrModel: Model) :
        DataSourceFactory<BookOfGoodsProvider.BookOfGoodsReport>() {
    companion object {
        const val TAG = "BookOfGoodsDataSourceFactory"
    }

    override fun create(): DataSource<Int, BookOfGoodsProvider.BookOfGoodsReport> {
        // The true flag is what sets this report apart from the book of goods one; each create()
        // loads the full result into memory.
        val report = ecrModel.bookOfGoodsProvider.getBookOfGoodsReport(startDate, endDate, null, null, true)
        return InMemoryDataSource<BookOfGoodsProvider.BookOfGoodsReport>(report)
    }
}
