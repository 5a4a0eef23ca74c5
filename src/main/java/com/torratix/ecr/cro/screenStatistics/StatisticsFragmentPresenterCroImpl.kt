/*
 * Presenter for the statistics screen that only hands the view to StatisticsFragmentPresenterImpl
 * and adds no behaviour.
 */
package com.torratix.ecr.cro.screenStatistics

import com.torratix.ecr.screenStatistics.StatisticsFragmentPresenterImpl
import com.torratix.ecr.screenStatistics.StatisticsFragmentView

class StatisticsFragmentPresenterCroImpl(val view: StatisticsFragmentView) : StatisticsFragmentPresenterImpl(view)
