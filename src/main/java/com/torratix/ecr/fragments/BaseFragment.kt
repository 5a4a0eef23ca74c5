/*
 * Gives fragments shared access to the app's model and formatter registry, which are resolved
 * lazily through the Application. onCreate forces the model and the registry to load.
 * onViewCreated logs the view, wires the drawer menu button, then runs callbacks queued by
 * whenVisible. onDestroyView strips the view tree before calling super. The class also provides
 * guarded navigation, error snacks and a progress bar posted to the main thread.
 */
package com.torratix.ecr.fragments

import android.content.Context
import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.Application
import com.torratix.ecr.MainActivity
import com.torratix.ecr.R
import com.torratix.ecr.hostActivity
import com.torratix.ecr.utils.FireBaseLogger
import com.torratix.ecr.views.ECRDrawerLayout
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.MainThreadExecutor
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

/**
 * Base Fragment class that includes common behaviour all fragments can share.
 */
open class BaseFragment : Fragment() {

    fun getEcrModel() = ecrModel
    /**
     * JvmName moves the generated getter off getEcrModel so it does not clash with the explicit
     * function above; the same pattern applies to the formatter pairs.
     */
    @get:JvmName("ecrModelValue") val ecrModel by lazy { getApp().ecrModel }
    protected val formatters by lazy { getApp().formatterRegistry }
    protected fun getDateFormatter() = dateFormatter
    @get:JvmName("dateFormatterValue") protected val dateFormatter by lazy { formatters.dateFormatter }
    fun getPriceFormatter() = priceFormatter
    @get:JvmName("priceFormatterValue") val priceFormatter by lazy { formatters.priceFormatter }
    protected fun getNumberFormatter() = numberFormatter
    @get:JvmName("numberFormatterValue") protected val numberFormatter by lazy { formatters.numberFormatter }
    /**
     * Visible only to subclasses, and it has no Java-style accessor.
     */
    protected val quantityFormatter by lazy { formatters.quantityFormatter }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // force initialization of model and formatters
        ecrModel;
        formatters;
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logEvent(this.javaClass.simpleName)
        // Callbacks run last, after logging and menu wiring.
        tryEnableMainMenuButton()
        runWhenVisibleCallbacks()
    }


    // region Firebase
    private fun logEvent(className: String) {
        // With no context the function returns without logging.
        if (getApp().firebaseRequired) FireBaseLogger(context ?: return, ecrModel).logFragmentViewEvent(className)
    }
    // endregion


    // region App Host
    private fun getApp(): Application = if (activity != null) activity!!.application as Application else hostActivity().applicationContext as Application
    // endregion

    fun accessView(closure: (context: Context) -> Unit) {
        // Both checks must pass, otherwise the closure is dropped, not queued.
        if (view?.isAttachedToWindow == true && context != null) {
            closure(context!!)
        }
    }

    protected fun showErrorSnack(message: String) {
        context?.let { Snack.build(it)
            .setText(message)
            .setBackgroundColor(Snack.COLOR_ERROR)
            .show()
        }
    }

    private fun tryEnableMainMenuButton() {
        this.view?.let {
            val menuButton: MaterialButton? = it.findViewById(R.id.mainMenuButton)
            menuButton?.setOnClickListener {
                (activity as? MainActivity)?.let { activity ->
                    val drawer: ECRDrawerLayout = activity.findViewById(R.id.drawer_layout)
                    // Opens the drawer from the start edge with animation.
                    drawer.openDrawer(GravityCompat.START, true)
                }
            }
        }
    }

    // region When Visible Hooks

    private val whenVisibleCallbacks = mutableListOf<() -> Unit>()

    fun whenVisible(callback: () -> Unit) {
        // Runs at once only when the fragment is added, not hidden and its view is shown;
        // otherwise it waits for the next onViewCreated.
        if (isVisible) {
            callback()
        } else {
            whenVisibleCallbacks.add(callback)
        }
    }

    private fun runWhenVisibleCallbacks() {
        // Iterates over a copy, so removing entries, or callbacks that call whenVisible again,
        // cannot break the loop; callbacks queued during the run stay for the next pass.
        whenVisibleCallbacks.toList().forEach { callback ->
            callback()
            whenVisibleCallbacks.remove(callback)
        }
    }

    // endregion


    override fun onDestroyView() {
        // Clean up all the views recursively to allow GC
        (view as? ViewGroup)?.let { clearAllViews(it) }
        super.onDestroyView()
    }

    private fun clearAllViews(viewGroup: ViewGroup) {
        for (i in 0 until viewGroup.childCount) {
            // Declared nullable and mutable so that setting it to null makes every later type
            // check fail for that view.
            var child: View? = viewGroup.getChildAt(i)

            // Special cases for recycler and text view widgets
            if (child is RecyclerView)
                child.adapter = null
            if (child is MaterialTextView)
                // Nulling only the local variable skips the remaining branches and the recursion;
                // the view itself stays in its parent until the final removeAllViews.
                child = null
            if (child is TextView)
                child = null
            if (child is FrameLayout)
                // After this its childCount is 0, so the recursion below visits nothing inside it.
                child.removeAllViews()
            if (child is ConstraintLayout)
                child.removeAllViews()
            if (child is LinearLayout)
                child.removeAllViews()

            // Views acting as text watchers are not traversed
            if (child is TextWatcher) {
                // A ViewGroup that also implements TextWatcher is not recursed into.
                child = null
            }

            // Traverse the view hierarchy
            if (child is ViewGroup) {
                clearAllViews(child)
            }
        }

        // Finally clear the top level view group
        viewGroup.removeAllViews()
    }


    // region Navigation

    fun NavController.safeNavigate(direction: NavDirections) {
        // Navigates only if the current destination defines the action; otherwise it does nothing
        // instead of letting NavController reject the action.
        currentDestination?.getAction(direction.actionId)?.run { navigate(direction) }
    }

    // endregion

    // region PROGRESS BAR
    fun showProcessingProgressBar() {
        // A new executor is used on each call, and the work is posted to the main thread so that
        // callers on any thread can use it.
        MainThreadExecutor().execute {
            (activity as? MainActivity)?.showProgressBar("${context?.getString(R.string.loading)}, ${context?.getString(R.string.please_wait)}")
        }
    }

    fun hideProcessingProgressBar() {
        // Posted the same way as the show call, so show and hide run on the main thread in the
        // order they were issued.
        MainThreadExecutor().execute {
            (activity as? MainActivity)?.hideProgressBar()
        }
    }
    // endregion
}
