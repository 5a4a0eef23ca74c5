/*
 * View contract the presenter drives: it shows the wizard dialog and supplies the Model.
 */
package com.torratix.ecr.screenSettings.othersetting

import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.Model

interface OtherSettingsFragmentView: BaseView<OtherSettingsFragmentPresenter> {
    fun openWizardDialog()
    fun getModel(): Model
}
