/*
 * Operations the licenses tab presenter may call on its fragment: loading overlay, error snack,
 * model and list access.
 */
package com.torratix.ecr.screenMarketplace.licenses

import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.Model

interface LicensesTabView : BaseView<LicensesTabPresenter> {

    fun unexpectedError()

    fun showLoading()

    fun removeLoading()

    fun getModel(): Model

    fun getRecyclerView(): RecyclerView
}
