/*
 * Forwards each presenter call straight to the view it holds, adding no logic; setView can swap
 * that view later.
 */
package com.torratix.ecr.screenStatistics.bookOfGoods

import java.util.Date

class BookOfGoodsFragmentPresenterImpl(private var view: BookOfGoodsFragmentView) :
    BookOfGoodsFragmentPresenter {
    override fun displayDataTableBook(startDate: Date?, endDate: Date?) {
        view.displayDataTableBook(startDate, endDate)
    }

    override fun setTotalDebitAndDischarge() {
        view.setTotalDebitAndDischarge()
    }

    override fun refreshDataTableItems() {
        view.refreshDataTableItems()
    }

    /**
     * A null argument is ignored, so the previously held view stays in place.
     */
    override fun setView(view: BookOfGoodsFragmentView?) {
        view?.let {
            this.view = it
        }
    }
}
