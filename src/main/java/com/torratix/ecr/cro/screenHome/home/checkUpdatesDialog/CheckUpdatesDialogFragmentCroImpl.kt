/*
 * Presenter subclass that changes only where update downloads come from. Both URLs join the same
 * server base with an endpoint path.
 */
package com.torratix.ecr.cro.screenHome.home.checkUpdatesDialog

import com.torratix.ecr.Application
import com.torratix.ecr.cro.api.FreshApEndpoints
import com.torratix.ecr.screenHome.home.checkUpdatesDialog.CheckUpdatesDialogFragmentPresenterImpl
import com.torratix.ecr.screenHome.home.checkUpdatesDialog.CheckUpdatesDialogFragmentView

class CheckUpdatesDialogFragmentCroImpl(private val view: CheckUpdatesDialogFragmentView): CheckUpdatesDialogFragmentPresenterImpl(view) {
    override fun getLatestApkUrl(deviceTag: String): String {
        return Application.serverUrl("https://apk.updates.example") + FreshApEndpoints.latestApk("all")
    }

    /**
     * Uses the same base as getLatestApkUrl, with the per-app APK path for the given id appended.
     */
    override fun getAppUrl(id: String): String {
        return Application.serverUrl("https://apk.updates.example") + FreshApEndpoints.freshAppApk(id)
    }
}
