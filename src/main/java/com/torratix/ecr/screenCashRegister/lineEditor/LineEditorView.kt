/*
 * Declares what the line editor view exposes: its Model and a line refresh hook.
 */
package com.torratix.ecr.screenCashRegister.lineEditor

import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.Model

interface LineEditorView : BaseView<LineEditorPresenter> {
    val model: Model
    fun updateLine()
}
