/*
 * Hosts a multi-page setup wizard in a dialog. onViewCreated asks the presenter to set up the
 * pager, and the presenter calls back into initializeWizard, which attaches an adapter built on
 * the child fragment manager. currentPage holds the 1-based page shown in the label and is saved
 * with the instance state. onViewStateRestored runs after onViewCreated, so a restored value
 * overrides the initial one. Pages advance through goToNextPage, and moving past the last page
 * notifies the target fragment and dismisses the dialog.
 */
package com.torratix.ecr.settingwizard.settingWizardDialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.ViewPager

import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.settingwizard.SettingWizardAdapter
import com.torratix.ecr.settingwizard.SettingWizardCloseDialogFragment
import com.google.android.material.textview.MaterialTextView

open class SettingWizardDialogFragment: BaseDialogFragment(), SettingWizardCloseDialogFragment.OnCloseWizardDialog, SettingWizardDialogView {

    companion object {
        const val EXTRA_CURRENT_PAGE = "EXTRA_CURRENT_PAGE"
        const val TAG = "SettingWizardDialogFragment"
    }

    var wizardAdapter: SettingWizardAdapter? = null
    /**
     * 1-based page number for the label, so pager item 0 shows as page 1.
     */
    var currentPage: Int = 0

    private lateinit var presenter: SettingWizardDialogPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAppearance()
        // A presenter injected through setPresenter before the view is created is kept rather than
        // replaced.
        if (!::presenter.isInitialized) {
            presenter = createPresenter()
        }
        return inflater.inflate(R.layout.dialog_setting_wizard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDefaultDialogSizing()

        val pager = view.findViewById<NonScrollableViewPager>(R.id.settingWizardPager)
        presenter.initWizard(pager)
        setPagerNumber(currentPage)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if(savedInstanceState != null) {
            currentPage = savedInstanceState.getInt(EXTRA_CURRENT_PAGE)
            setPagerNumber(currentPage)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(EXTRA_CURRENT_PAGE, currentPage)
    }

    /**
     * Tells the target fragment that the wizard closed, if that fragment implements
     * OnCloseWizardDialog, then dismisses this dialog.
     */
    fun finishWizard() {
        (targetFragment as? SettingWizardCloseDialogFragment.OnCloseWizardDialog)?.onCloseWizard()
        dismiss()
    }

    fun goToNextPage() {
        // Compares against the last index of the SettingWizardFragment values. For example, with 4
        // values, item 1 moves to item 2 and currentPage becomes 3, while item 3 ends the wizard.
        if (view?.findViewById<NonScrollableViewPager>(R.id.settingWizardPager)?.currentItem != SettingWizardAdapter.SettingWizardFragment.values().size - 1) {
            view?.findViewById<NonScrollableViewPager>(R.id.settingWizardPager)?.currentItem = view?.findViewById<NonScrollableViewPager>(R.id.settingWizardPager)?.currentItem?.plus(1) ?: 0
            currentPage = view?.findViewById<NonScrollableViewPager>(R.id.settingWizardPager)?.currentItem?.plus(1) ?: 0;
            setPagerNumber(currentPage)
        } else
            finishWizard()
    }

    fun showCloseWizardDialog() {
        val fragment = SettingWizardCloseDialogFragment()
        fragment.show(parentFragmentManager, TAG + SettingWizardCloseDialogFragment.TAG)
        // Makes this fragment the target, so the close dialog can reach onCloseWizard, which
        // finishes the wizard.
        fragment.setTargetFragment(this, 0)
    }

    override fun onCloseWizard() {
        finishWizard()
    }

    override fun initializeWizard(pager: ViewPager) {
        // No adapter is built while the fragment has no context.
        wizardAdapter = context?.let { SettingWizardAdapter(childFragmentManager, it) }
        pager.adapter = wizardAdapter
        currentPage = pager.currentItem+1
    }

    override fun setPresenter(presenter: SettingWizardDialogPresenter) {
        this.presenter = presenter
    }

    override fun createPresenter(): SettingWizardDialogPresenter {
        return SettingWizardDialogPresenterImpl(this)
    }

    private fun setPagerNumber(page: Int) {
        // Requires a created view; the label joins the setting_wizard_page_1 string, the page and
        // the adapter's page count.
        view!!.findViewById<MaterialTextView>(R.id.settingPageNumber).text =
                context?.getString(R.string.setting_wizard_page_1) + " " + page + " / " + view!!.findViewById<NonScrollableViewPager>(R.id.settingWizardPager)?.adapter?.count
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the adapter with the view, so a later view creation builds a fresh one through
        // initializeWizard.
        wizardAdapter = null
    }
}
