/*
 * Shows the licenses tab: the fragment inflates its layout through a view stub, owns a
 * LicensesTabPresenter, and exposes loading, error and list widgets for it to drive. The presenter
 * is made in onCreate and notified in onViewCreated; the accessors read the fragment's view, so
 * they work only while it exists.
 */
package com.torratix.ecr.screenMarketplace.licenses

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.Model

open class LicensesTabFragment : BaseViewStubFragment(), LicensesTabView {

    private lateinit var presenter: LicensesTabPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keeps a presenter already supplied through setPresenter; one must exist before
        // onViewCreated uses it.
        if (!this::presenter.isInitialized) {
            this.presenter = createPresenter()
        }
        super.onCreate(savedInstanceState)
    }

    override fun getViewStubLayoutResource() = R.layout.fragment_licences

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        presenter.onViewCreated()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun createPresenter(): LicensesTabPresenter = LicensesTabPresenterImpl(this)

    override fun setPresenter(presenter: LicensesTabPresenter) {
        this.presenter = presenter
    }

    override fun getModel(): Model = ecrModel

    override fun showLoading() {
        // Throws if called before the view is created or after it is destroyed, as do the other
        // view accessors.
        view!!.findViewById<View>(R.id.progressBarOverlay).visibility = View.VISIBLE
    }

    override fun removeLoading() {
        view!!.findViewById<View>(R.id.progressBarOverlay).visibility = View.GONE
    }

    override fun unexpectedError() {
        accessView { activity ->
            Snack.build(activity).setText(getString(R.string.unexpected_error)).setBackgroundColor(Snack.COLOR_ERROR).show()
        }
    }

    override fun getRecyclerView(): RecyclerView {
        return view!!.findViewById(R.id.licensesRecyclerView)
    }

    companion object {
        const val TAG = "LicencesTabFragment"
    }
}
