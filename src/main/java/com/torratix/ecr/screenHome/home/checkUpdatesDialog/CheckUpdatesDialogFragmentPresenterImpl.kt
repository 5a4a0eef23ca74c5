/*
 * Builds update URLs by putting a fixed base in front of the paths that FreshAppApkEndpoint
 * returns for a device tag or an id.
 */
package com.torratix.ecr.screenHome.home.checkUpdatesDialog

import com.torratix.ecr.FreshAppApkEndpoint

open class CheckUpdatesDialogFragmentPresenterImpl(
    private var view: CheckUpdatesDialogFragmentView
) : CheckUpdatesDialogFragmentPresenter {

    override fun getLatestApkUrl(deviceTag: String) =
        "https://apps-host.example/freshap" + FreshAppApkEndpoint.latestApk(deviceTag)


    override fun getAppUrl(id: String) = "https://apps-host.example/freshap" +  FreshAppApkEndpoint.freshAppApk(id)

    /**
     * A null argument is ignored, so the view field never becomes null and keeps the last non-null
     * view it was given.
     */
    override fun setView(view: CheckUpdatesDialogFragmentView?) {
        if (view != null) {
            this.view = view
        }
    }
}
