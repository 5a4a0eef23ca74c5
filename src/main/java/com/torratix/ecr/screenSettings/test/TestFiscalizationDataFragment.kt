/*
 * Shows the test fiscalization data screen by inflating fragment_fiscalization_data from a view
 * stub. Once the view exists, it binds the table inside it to a new TestFiscalizationViewModel,
 * with this fragment as owner.
 */
package com.torratix.ecr.screenSettings.test

import android.os.Bundle
import android.view.View
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseViewStubFragment

class TestFiscalizationDataFragment : BaseViewStubFragment() {

    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_fiscalization_data
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dataTable =
            this.view!!.findViewById<TestFiscalizationDataTable>(R.id.dataTableTestFiscalization)
        dataTable.setViewModel(TestFiscalizationViewModel(), this)
    }
}
