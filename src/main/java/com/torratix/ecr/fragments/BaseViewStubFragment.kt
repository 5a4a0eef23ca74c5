package com.torratix.ecr.fragments

import android.content.Context
import android.os.Bundle
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.Application
import com.torratix.ecr.FormatterRegistry
import com.torratix.ecr.MainActivity
import com.torratix.ecr.R
import com.torratix.ecr.formatters.DateFormatter
import com.torratix.ecr.formatters.NumberFormatter
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.formatters.QuantityFormatter
import com.torratix.ecr.hostActivity
import com.torratix.ecr.utils.FireBaseLogger
import com.torratix.ecr.views.ECRDrawerLayout
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.Model
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

abstract class BaseViewStubFragment : Fragment() {

    //the following needs to be initialized in onCreateView
    private var mViewStub: ViewStub? = null

    protected abstract fun getViewStubLayoutResource(): Int
    private var hasInflated: Boolean = false

    val ecrModel: Model by lazy { getApp().ecrModel }
    protected val formatters: FormatterRegistry by lazy { getApp().formatterRegistry }
    val dateFormatter: DateFormatter by lazy { formatters.dateFormatter }
    val priceFormatter: PriceFormatter by lazy { formatters.priceFormatter }
    protected val numberFormatter: NumberFormatter by lazy { formatters.numberFormatter }
    protected val quantityFormatter: QuantityFormatter by lazy { formatters.quantityFormatter }


    private val whenVisibleCallbacks = mutableListOf<() -> Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reading the lazy properties here resolves the model and formatters while the activity is
        // attached.
        ecrModel
        formatters
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_viewstub, container, false)
        mViewStub = view.findViewById<View>(R.id.fragmentViewStub) as ViewStub
        mViewStub?.layoutResource = getViewStubLayoutResource()

        // The stub is inflated straight away here, so the check in onResume only inflates if this
        // step was skipped.
        if (!hasInflated) {
            mViewStub?.inflate()
            afterViewStubInflated(view)
        }

        return view
    }

    protected fun afterViewStubInflated(originalViewContainerWithViewStub: View?) {
        hasInflated = true
        // Throws if the container has no inflateProgressbar, so every layout used here must keep
        // that id.
        originalViewContainerWithViewStub?.findViewById<ProgressBar>(R.id.inflateProgressbar)!!.visibility = View.GONE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Callbacks queued by whenVisible run here, each removed after it runs. A callback that
        // calls whenVisible again is queued and waits for the next view creation.
        super.onViewCreated(view, savedInstanceState)

        val className: String = javaClass.simpleName
        logEvent(className)

        tryEnableMainMenuButton()

        runWhenVisibleCallbacks()
    }

    override fun onResume() {
        super.onResume()
        if (mViewStub != null && !hasInflated) {
            mViewStub?.inflate()
            afterViewStubInflated(view)
        }
    }

    private fun logEvent(className: String) {
        // No logger is built unless the app requires Firebase.
        if (!getApp().firebaseRequired) return

        val firebaseLogger = context?.let { FireBaseLogger(it, ecrModel) }
        firebaseLogger?.logFragmentViewEvent(className)
    }

    /**
     * Falls back to hostActivity when activity is null, which can happen while the fragment is
     * detached.
     */
    private fun getApp(): Application {
        return if (activity != null) {
            activity?.application as Application
        } else {
            hostActivity().applicationContext as Application
        }
    }

    fun accessView(closure: (Context) -> Unit) {
        // Skips the closure once the view is destroyed or detached, so late results never touch a
        // torn-down layout.
        if (view == null || !view!!.isAttachedToWindow) return
        context?.let(closure)
    }

    protected fun showErrorSnack(message: String) {
        context?.let { Snack.build(it).setText(message).setBackgroundColor(Snack.COLOR_ERROR).show() }
    }

    private fun tryEnableMainMenuButton() {
        view?.findViewById<MaterialButton>(R.id.mainMenuButton)?.setOnClickListener {
            (activity as? MainActivity)?.findViewById<ECRDrawerLayout>(R.id.drawer_layout)!!.openDrawer(Gravity.START, true)
        }
    }

    fun whenVisible(callback: () -> Unit) {
        // isVisible is false before the view is attached, so callbacks added early wait for
        // onViewCreated.
        if (isVisible) {
            callback()
        } else {
            whenVisibleCallbacks.add(callback)
        }
    }

    private fun runWhenVisibleCallbacks() {
        // Iterates over a copy so callbacks and removals can change the list without a concurrent
        // modification error.
        whenVisibleCallbacks.toList().forEach {
            it()
            whenVisibleCallbacks.remove(it)
        }
    }

    override fun onDestroyView() {
        // Reset so the next onCreateView inflates the stub into the new container; without it a
        // recreated view would keep its progress bar and have no content.
        hasInflated = false
        (view as? ViewGroup)?.let { clearAllViews(it) }
        super.onDestroyView()
    }

    /**
     * Depth first: RecyclerView adapters are detached and nested groups emptied before this group
     * drops its own children. Setting the local variable to null only skips the later checks for
     * that child.
     */
    private fun clearAllViews(viewGroup: ViewGroup) {
        for (i in 0 until viewGroup.childCount) {
            var view: View? = viewGroup.getChildAt(i)
            if (view is RecyclerView) {
                view.adapter = null
            }
            if (view is MaterialTextView) view = null
            if (view is TextView) view = null
            if (view is FrameLayout) view.removeAllViews()
            if (view is ConstraintLayout) view.removeAllViews()
            if (view is LinearLayout) view.removeAllViews()
            if (view is TextWatcher) view = null
            if (view is ViewGroup){
                view.let { clearAllViews(it)}
            }
        }
        viewGroup.removeAllViews()
    }

    fun NavController.safeNavigate(direction: NavDirections) {
        // Navigates only when the current destination owns the action. A repeated tap after
        // leaving that screen is then ignored instead of throwing.
        currentDestination?.getAction(direction.actionId)?.run { navigate(direction) }
    }

    fun showProcessingProgressBar() {
        // Posted to the main thread so these can be called from background work.
        MainThreadExecutor().execute {
            (activity as? MainActivity)?.showProgressBar(
                "${context?.getString(R.string.loading)}, ${context?.getString(R.string.please_wait)}"
            )
        }
    }

    fun hideProcessingProgressBar() {
        MainThreadExecutor().execute {
            (activity as? MainActivity)?.hideProgressBar()
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared on detach as well, so a fragment instance that is reattached inflates again.
        hasInflated = false
    }
}
