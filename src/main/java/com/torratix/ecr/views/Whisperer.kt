/*
 * Wraps an AutoCompleteTextView with its TextInputLayout so that a choice from a list can be
 * picked and validated. initializeWhisperer installs the adapter and registers this object as both
 * the item-click and the click listener. A picked item is stored in selectedItem and passed to
 * onAddItem when it renders as "+", otherwise to onSelectItem. validateSelection checks typed text
 * against list and shows an error on the layout.
 */
package com.torratix.ecr.views

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import com.torratix.ecr.MainActivity
import com.torratix.ecr.R
import com.google.android.material.textfield.TextInputLayout

open class Whisperer<T>(private val activity: Activity,
                        private val autoComplete: AutoCompleteTextView,
                        private val whispererInputLayout: TextInputLayout
) : AdapterView.OnItemClickListener, View.OnClickListener {

    var list: List<T> = ArrayList()
        /**
         * The JvmName renames prevent the generated accessors from clashing with the explicit
         * set/get functions below, which have identical JVM signatures.
         */
        @JvmName("assignList") set
    var onSelectItem: () -> Unit = {}
        @JvmName("assignOnSelectItem") set
    var onAddItem: () -> Unit = {}
        @JvmName("assignOnAddItem") set

    var selectedItem : Any? = null
        @JvmName("selectedItemValue") get
        @JvmName("assignSelectedItem") set

    // Callers set these in both forms, as properties and through set/get calls.
    fun setList(list: List<T>) { this.list = list }
    fun setOnSelectItem(onSelectItem: () -> Unit) { this.onSelectItem = onSelectItem }
    fun setOnAddItem(onAddItem: () -> Unit) { this.onAddItem = onAddItem }
    fun getSelectedItem(): Any? = selectedItem
    fun setSelectedItem(selectedItem: Any?) { this.selectedItem = selectedItem }

    companion object {
        const val TAG = "Whisperer"
    }
    open fun initializeWhisperer(adapter: ArrayAdapter<T>) {
        autoComplete.setAdapter(adapter)
        autoComplete.onItemClickListener = this
        autoComplete.setOnClickListener(this)
    }
    private var selectedItemPosition : Int? = null
    fun getSelectedText(autoComplete: AutoCompleteTextView): String {
        return autoComplete.text.toString()
    }
    open fun validateSelection(isMandatory : Boolean, autoComplete: AutoCompleteTextView): Boolean{
        val name = getSelectedText(autoComplete)
        return when{
            // The unknown-text check runs first, so "abc" not in list reports the whisperer error
            // even if the field is mandatory. Empty text that is not mandatory falls through to
            // the else branch as valid.
            !enteredTextExistsInList(name) && name.isNotEmpty() ->{
                // name is not in the list
                whispererInputLayout.error = activity.getString(R.string.whisperer_error_msg)
                false
            }
            isMandatory && name.isEmpty()-> {
                // name is mandatory and is EMPTY
                whispererInputLayout.error = activity.getString(R.string.error_field_empty)
                false
            }
            else ->{
                whispererInputLayout.error = null
                true
            }
        }
    }
    open fun enteredTextExistsInList(name: String): Boolean {
        // Compares each element's toString() ignoring case, so "Milk" matches an entry rendering
        // as "milk".
        list.forEach {if (it.toString().equals(name, true))return true }
        return false
    }
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (activity is MainActivity) activity.hideKeyboard()
        whispererInputLayout.error = null
        selectedItem = parent?.getItemAtPosition(position)
        // A "+" item acts as an add action rather than as a real selection.
        if (selectedItem.toString() == "+"){
            onAddItem()
        }else{
            onSelectItem()
        }
    }

    override fun onClick(v: View?) {
        (v as AutoCompleteTextView?)?.let {
            // A click on an empty field closes an open suggestion popup.
            if (it.text.isNullOrEmpty() && it.isPopupShowing) it.dismissDropDown()
        }
    }

    inline fun <reified T> getSelected(): T? {
        // This is an unchecked cast, and the reified T here shadows the class's T.
        return selectedItem as T?
    }
}
