/*
 * Declares the presenter for the update-check dialog, which turns a device tag or an id into a URL
 * string.
 */
package com.torratix.ecr.screenHome.home.checkUpdatesDialog

import com.torratix.ecr.BasePresenter

interface CheckUpdatesDialogFragmentPresenter : BasePresenter<CheckUpdatesDialogFragmentView?> {

    fun getLatestApkUrl(deviceTag: String): String

    fun getAppUrl(id: String): String
}
