/*
 * Presenter contract that adds a view-created hook for the test tabs.
 */
package com.torratix.ecr.screenSettings.screenSettingsTest

import com.torratix.ecr.BasePresenter

interface TestTabPresenter: BasePresenter<TestTabView?> {
    fun onViewCreated()
}
