/*
 * Declares the presenter operations for the book report screen: loading a date range, totals and
 * refreshing rows.
 */
package com.torratix.ecr.screenStatistics.bookOfGoods

import com.torratix.ecr.BasePresenter
import java.util.Date

interface BookOfGoodsFragmentPresenter : BasePresenter<BookOfGoodsFragmentView?> {

    fun displayDataTableBook(startDate: Date?, endDate: Date?)

    fun setTotalDebitAndDischarge()

    fun refreshDataTableItems()

}
