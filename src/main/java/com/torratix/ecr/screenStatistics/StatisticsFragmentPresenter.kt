/*
 * Presenter contract for the statistics screen, notified when its view exists.
 */
package com.torratix.ecr.screenStatistics

import com.torratix.ecr.BasePresenter

interface StatisticsFragmentPresenter : BasePresenter<StatisticsFragmentView?> {
    fun onViewCreated()
}
