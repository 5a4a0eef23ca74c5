/*
 * Supplies paged discount rows for one fixed date range. Each create() builds a fresh
 * ModelDataSource whose loader passes the skip and limit it is given to the report provider's
 * getSpecificShiftDiscounts query.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import androidx.paging.DataSource
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.reports.DiscountShiftReport
import java.util.Date

class DiscountsReportDataSourceFactory(private val startDate: Date, private val endDate: Date, val ecrModel: Model)
    : DataSourceFactory<DiscountShiftReport>() {

    override fun create(): DataSource<Int, DiscountShiftReport> {

        return ModelDataSource(skip, limit) { skipVal, limitVal ->
            ecrModel.reportProvider.getSpecificShiftDiscounts(startDate, endDate, skipVal, limitVal)
        }
    }
}
