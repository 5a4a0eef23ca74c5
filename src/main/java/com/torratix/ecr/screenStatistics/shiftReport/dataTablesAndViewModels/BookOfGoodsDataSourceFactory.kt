/*
 * Builds a paging data source for the book of goods report between the two dates. Each create()
 * call asks the provider for the whole report and wraps the result in an InMemoryDataSource.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import androidx.paging.DataSource
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.bookOfGoods.BookOfGoodsProvider
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.warehouse.InMemoryDataSource
import java.util.Date

public class BookOfGoodsDataSourceFactory(private val startDate: Date, private val endDate: Date, val ecrModel: Model) :
        DataSourceFactory<BookOfGoodsProvider.BookOfGoodsReport>() {
    companion object {
        const val TAG = "BookOfGoodsDataSourceFactory"
    }

    override fun create(): DataSource<Int, BookOfGoodsProvider.BookOfGoodsReport> {
        // The last argument is false here and true in BookOfServicesDataSourceFactory, which is
        // the only difference between the two; both pass null for the middle two.
        val report = ecrModel.bookOfGoodsProvider.getBookOfGoodsReport(startDate, endDate, null, null, false)
        return InMemoryDataSource<BookOfGoodsProvider.BookOfGoodsReport>(report)
    }
}
