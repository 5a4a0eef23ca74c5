/*
 * A dropdown of returnable packaging items loaded from the model's provider. It has a "-" entry
 * for no selection first and a "+" entry last, which asks the delegate to create a new item.
 * Assigning ecrModel or fragmentManager triggers reload. reload rebuilds the entity list and the
 * name list in the same order, with each name one position after its entity. It then runs the
 * completion and onReload. The selectedReturnablePackaging setter calls onItemChanged only when
 * the id changes.
 */
package com.torratix.ecr.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.fragment.app.FragmentManager
import com.torratix.ecr.R
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity

class ReturnablePackagingSpinner(context: Context, attrs: AttributeSet) :
    Spinner(context, attrs) {

    companion object {
        const val TAG = "ReturnablePackagingSpinner"
    }

    /**
     * The property setter is renamed for the JVM so this function can take the setEcrModel name.
     * Both routes store the model and reload.
     */
    fun setEcrModel(ecrModel: Model?) { this.ecrModel = ecrModel }
    @set:JvmName("assignEcrModel") var ecrModel: Model? = null
        set(value) {
            field = value
            reload()
        }
    /**
     * Told when the user picks the "+" entry.
     */
    var delegate: ReturnablePackagingSpinnerDelegate? = null
    fun setFragmentManager(fragmentManager: FragmentManager?) { this.fragmentManager = fragmentManager }
    @set:JvmName("assignFragmentManager") var fragmentManager : FragmentManager? = null
        set(value) {
            field = value
            reload()
        }

    fun setOnReload(onReload: (() -> Unit)?) { this.onReload = onReload }
    @set:JvmName("assignOnReload") var onReload: (() -> Unit)? = null

    fun setOnReturnablePackagingAdded(onReturnablePackagingAdded: (() -> Unit)?) { this.onReturnablePackagingAdded = onReturnablePackagingAdded }
    @set:JvmName("assignOnReturnablePackagingAdded") var onReturnablePackagingAdded: (() -> Unit)? = null

    fun setOnItemChanged(onItemChanged: (() -> Unit)?) { this.onItemChanged = onItemChanged }
    @set:JvmName("assignOnItemChanged") var onItemChanged: (() -> Unit)? = null
        set(value) {
            field = value
        }

    var selectedReturnablePackaging: ProductCatalogItemEntity? = null
        private set(value) {
            // Compares ids, so null to null, or a new entity with the same id, updates the field
            // without calling onItemChanged.
            val changed = field?._id != value?._id

            field = value

            if (changed) {
                onItemChanged?.invoke()
            }
        }

    /**
     * Index 0 is "-", index i maps to allReturnablePackaging[i - 1], and the last index is "+".
     * For example, items A and B give ["-", A, B, "+"].
     */
    private var returnablePackagingNames = arrayListOf("-", "+")
    private var allReturnablePackaging = arrayListOf<ProductCatalogItemEntity>()

    init {
        // reload mutates this same list in place rather than replacing it, so the list passed here
        // stays the one in use.
        setList(returnablePackagingNames)

        findViewById<AppCompatAutoCompleteTextView>(R.id.spinnerDropDown).setOnItemClickListener { _, _, i, _ ->
            when {
                i == 0 -> {
                    selectedReturnablePackaging = null
                }
                // With two items, "+" is at index 3, and 3 >= 2 + 1 selects creation.
                i >= allReturnablePackaging.size + 1 -> {
                    selectedReturnablePackaging = null
                    showNewReturnablePackagingDialog()
                    // The text is reset to "-" so that "+" never stays displayed as a choice.
                    findViewById<AppCompatAutoCompleteTextView>(R.id.spinnerDropDown).setText(
                        returnablePackagingNames.first()
                    )
                }
                else -> {
                    selectedReturnablePackaging = allReturnablePackaging[i - 1]
                }
            }
        }
    }

    fun selectReturnablePackaging(returnablePackaging: ProductCatalogItemEntity) {
        selectedReturnablePackaging = returnablePackaging
        findViewById<AppCompatAutoCompleteTextView>(R.id.spinnerDropDown).setText(
            returnablePackaging.name.toString()
        )
    }

    fun clearReturnablePackagingSelection() {
        selectedReturnablePackaging = null
        findViewById<AppCompatAutoCompleteTextView>(R.id.spinnerDropDown).setText("-")
    }

    fun reloadAndSelectReturnablePackaging(returnablePackaging: ProductCatalogItemEntity) {
        reload {
            selectReturnablePackaging(returnablePackaging)
            onReturnablePackagingAdded?.invoke()
        }
    }

    private fun reload(completion: (() -> Unit)? = null) {
        // Disabled until the provider's callback has rebuilt both lists.
        isEnabled = false

        ecrModel?.returnablePackagingProvider?.getAll { returnablePackaging ->
            allReturnablePackaging.clear()

            // A null result leaves only the "-" and "+" entries.
            returnablePackaging?.forEach {
                allReturnablePackaging.add(it)
            }

            returnablePackagingNames.clear()
            returnablePackagingNames.add("-")
            allReturnablePackaging.forEach {
                // Items without a name appear as "?" but keep their position.
                returnablePackagingNames.add(it.name ?: "?")
            }
            returnablePackagingNames.add("+")

            val adapter = this.findViewById<AppCompatAutoCompleteTextView>(R.id.spinnerDropDown).adapter as? ArrayAdapter<*>
            adapter?.notifyDataSetChanged()

            // An existing selection is kept across reloads. Only an empty one is pointed back to
            // "-".
            if (this.selectedReturnablePackaging == null) {
                selectItem(returnablePackagingNames.first())
            }

            this.isEnabled = true

            // The completion runs before onReload. This means reloadAndSelectReturnablePackaging
            // has selected the new item by the time onReload listeners run.
            completion?.invoke()

            onReload?.invoke()
        }
    }

    private fun showNewReturnablePackagingDialog() {
        // Creating the item is left to the delegate. With no delegate, the "+" entry does nothing.
        delegate?.didPressCreateReturnablePackaging()
    }

    /** Reloads the list from the provider for a caller holding a context (the reload itself needs none). */
    fun reload(context: Context) = reload()
}
