/*
 * Declares the view of the update-check dialog and binds it to its presenter type through
 * BaseView.
 */
package com.torratix.ecr.screenHome.home.checkUpdatesDialog

import com.torratix.ecr.BaseView

interface CheckUpdatesDialogFragmentView : BaseView<CheckUpdatesDialogFragmentPresenter>
