/*
 * Declares the operations the screen must provide: its layout resource, loading a date range,
 * totals display and row refresh.
 */
package com.torratix.ecr.screenStatistics.bookOfGoods

import com.torratix.ecr.BaseView
import java.util.Date

interface BookOfGoodsFragmentView : BaseView<BookOfGoodsFragmentPresenter> {

    fun getContentLayout(): Int

    fun displayDataTableBook(startDate: Date?, endDate: Date?)

    fun setTotalDebitAndDischarge()

    fun refreshDataTableItems()
}
