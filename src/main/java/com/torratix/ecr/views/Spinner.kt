/*
 * Wraps an inflated drop-down text field (spinnerDropDown inside spinnerLayout) in a
 * TextInputLayout and remembers which list object is chosen. setList installs a SpinnerAdapter and
 * a click listener that stores the tapped object in selectedItem and then fires onItemSelected.
 * selectItem and unsetItem change the text and the stored object from code without firing the
 * callback. Saving writes one Bundle under this view's id, holding the hint and a Serializable
 * selection. Restoring goes back through selectItem, so the selection returns only if a list
 * holding an equal item is already set.
 */
package com.torratix.ecr.views

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListAdapter
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import com.torratix.ecr.R
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import kotlinx.android.synthetic.main.view_spinner.view.*
import java.io.Serializable

open class Spinner : TextInputLayout {

    companion object {
        const val TAG = "Spinner"

        private const val EXTRA_HINT = "com.torratix.ecr.bundle.HINT"
        private const val EXTRA_SELECTED_VALUE = "com.torratix.ecr.bundle.SELECTED_VALUE"
    }

    constructor(context: Context): super(context)

    /**
     * The given layout must provide the spinnerDropDown and spinnerLayout ids that the synthetic
     * accessors in this class read.
     */
    constructor(context: Context, @LayoutRes layoutId: Int, attrs: AttributeSet?): super(context, attrs) {
        LayoutInflater.from(context).inflate(layoutId, this, true)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_spinner, this, true)
    }

    /**
     * Like the one-argument constructor, this one inflates no layout.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    // CB701 terminals get a shorter drop-down for long lists
    open fun isCb701() = Build.MODEL.contains("CB701") || Build.MODEL.contains("CB-701")

    val adapter: ListAdapter
        get() = spinnerDropDown.adapter

    open fun <T> setList(list: ArrayList<T>) {
        if (isCb701() && list.size > 4) {
            // The height is in pixels and is applied only for more than four items, so a five-item
            // list on that model gets a 300 px drop-down.
            spinnerDropDown.setDropDownHeight(300)
        }
        val adapter = SpinnerAdapter(context, R.layout.holder_spinner_item, list)
        spinnerDropDown.setAdapter(adapter)
        // selectedItem is assigned before the callback, so a handler calling getSelectedItem sees
        // the new choice.
        spinnerDropDown.setOnItemClickListener { parent, _, position, _ ->
            selectedItem = parent.getItemAtPosition(position)
            spinnerDropDown.setSelection(0)
            onItemSelected?.invoke()
        }
    }

    private var selectedItem: Any? = null
    /**
     * The cast is unchecked, so asking for the wrong type fails only where the result is used, not
     * here.
     */
    fun <T> getSelectedItem(): T? = selectedItem?.let { it as T }
    /**
     * Stores the value only; the shown text and the adapter's contents are not checked or changed.
     */
    fun <T>setSelectedItem(value: T) {
        selectedItem = value
    }

    /**
     * Does nothing unless the installed adapter is a SpinnerAdapter containing an equal item, and
     * never invokes onItemSelected.
     */
    open fun <T> selectItem(item: T) {
        val adapter = spinnerDropDown.adapter
        if (adapter is SpinnerAdapter<*> && (adapter as SpinnerAdapter<T>).hasItem(item)) {
            spinnerDropDown.setText(item.toString())
            spinnerDropDown.setSelection(0)
            selectedItem = item
        }
    }

    /**
     * Clears the text and the stored selection, but only when a SpinnerAdapter is installed.
     */
    open fun <T> unsetItem(item: T) {
        val adapter = spinnerDropDown.adapter
        if (adapter is SpinnerAdapter<*>) {
            spinnerDropDown.setText("")
            selectedItem = null
        }
    }

    /**
     * Routed to dispatchSaveInstanceState, so the whole subtree is stored as one bundle instead of
     * per child view.
     */
    override fun saveHierarchyState(container: SparseArray<Parcelable>?) {
        dispatchSaveInstanceState(container)
    }

    /**
     * A null container stores nothing, and a selection that is not Serializable is simply left out
     * of the bundle.
     */
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>?) {
        val bundle = Bundle()
        bundle.putString(EXTRA_HINT, spinnerLayout.hint.toString())

        selectedItem?.let {
            if (it is Serializable) bundle.putSerializable(EXTRA_SELECTED_VALUE, it)
        }
        container?.put(this.id, bundle)
    }

    override fun restoreHierarchyState(container: SparseArray<Parcelable>) {
        dispatchRestoreInstanceState(container)
    }

    /**
     * The hint is applied to this layout and to the inner spinnerLayout, and the selection goes
     * through selectItem's membership check.
     */
    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        val bundle = container.get(this.id) as? Bundle
        bundle?.getString(EXTRA_HINT)?.let {
            setHint(it)
            spinnerLayout.hint = it
        }
        val value = bundle?.getSerializable(EXTRA_SELECTED_VALUE)
        value?.let {
            selectItem(it)
        }
    }

    fun setOnItemSelected(onItemSelected: (() -> Unit)?) { this.onItemSelected = onItemSelected }
    /**
     * The JVM name keeps this setter from clashing with the setOnItemSelected function above,
     * which has the same signature.
     */
    @set:JvmName("assignOnItemSelected") var onItemSelected: (() -> Unit)? = null

    /**
     * Shows each object's toString in the text1 view of the given item layout.
     */
    class SpinnerAdapter<T>(context: Context, private val resource: Int, private val objects: ArrayList<T>) :
        ArrayAdapter<T>(context, resource, objects) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var retView = convertView
            if (retView == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                retView = inflater.inflate(resource, null)
            }
            // An out-of-range position yields null, which is displayed as the text "null".
            val obj = objects.getOrNull(position)
            retView?.findViewById<MaterialTextView?>(android.R.id.text1)?.text = obj.toString()

            return retView ?: throw Error("Missing View for VatsAdapter")
        }

        override fun getCount(): Int {
            return objects.count()
        }

        override fun getItem(position: Int): T? {
            return objects.getOrNull(position)
        }

        fun hasItem(item: T): Boolean {
            // Membership uses equals through indexOf, so an equal but distinct object counts as
            // present.
            return objects.indexOf(item) >= 0
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // spinnerLayout can be null when no layout was inflated, hence the safe call.
        spinnerLayout?.hint = hint
    }
}
