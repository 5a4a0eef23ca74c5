/*
 * Asks the view to build its tabs once the view is created; setView ignores null and keeps the
 * current view.
 */
package com.torratix.ecr.screenStatistics

open class StatisticsFragmentPresenterImpl(private var view: StatisticsFragmentView) : StatisticsFragmentPresenter {

    override fun onViewCreated() {
        view.setupVisibleTabs()
    }

    override fun setView(view: StatisticsFragmentView?) {
        if (view != null) {
            this.view = view
        }
    }
}
