/*
 * Shows a dropdown of product groups loaded from the model's group provider, with a trailing "+"
 * entry that asks the delegate to create a group instead of selecting anything. Setting ecrModel
 * or fragmentManager starts a reload, which rebuilds allGroups and the matching groupsNames list,
 * then restores the shown text and fires the callbacks. groupsNames is handed to setList once at
 * construction, and each reload clears and refills that same list in place before notifying the
 * adapter. Index i in groupsNames names allGroups[i], so the "+" entry always sits at index
 * allGroups.size.
 */
package com.torratix.ecr.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.fragment.app.FragmentManager
import com.torratix.ecr.R
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity

open class GroupsSpinner : Spinner {

    /**
     * Each assignment reloads. With a null model or provider, the view is disabled and stays
     * disabled, because only the provider callback re-enables it.
     */
    var ecrModel: Model? = null
    set(value) {
        field = value
        reload()
    }

    /**
     * Assigning it also reloads. The value itself is not read in this class.
     */
    var fragmentManager: FragmentManager? = null
    set(value) {
        field = value
        reload()
    }

    var delegate: GroupSpinnerDelegate? = null

    /**
     * Changed only by a list click, selectGroup, or a reload that finds nothing selected and picks
     * the first group.
     */
    var selectedGroup: GroupCatalogItemEntity? = null
        private set

    /**
     * Until the first reload finishes, the list holds only the create entry.
     */
    private var groupsNames = arrayListOf<String>("+")

    var allGroups: ArrayList<GroupCatalogItemEntity> = arrayListOf()

    var onReload: (() -> Unit)? = null

    var onGroupAdded: (() -> Unit)? = null

    private val spinnerDropDown: AppCompatAutoCompleteTextView
        get() = findViewById(R.id.spinnerDropDown)

    /**
     * Hook for subclasses. It gets the unfiltered provider list, including returnable groups,
     * before the names are rebuilt.
     */
    open fun adjustFilterForGroupCreation(groups: List<GroupCatalogItemEntity>) = Unit

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        setList(groupsNames)
        // Positions at or past the end of allGroups are the trailing "+" entry, which asks the
        // delegate to create a group and puts the field text back to the selected group's name
        // (the first name when none is selected) instead of leaving "+" shown.
        this.spinnerDropDown.setOnItemClickListener { _, _, i: Int, _ ->
            if (i >= allGroups.size) {
                showNewGroupDialog()
                selectedGroup?.let { selectGroup(it) } ?: this@GroupsSpinner.spinnerDropDown.setText(groupsNames.first())
            } else {
                selectedGroup = allGroups[i]
            }
        }
    }

    /**
     * The completion runs after the names are rebuilt, so selectGroup's text replaces the text
     * reload set from the old selection; onGroupAdded fires first.
     */
    fun reloadAndSelectGroup(group: GroupCatalogItemEntity) {
        reload {
            onGroupAdded?.let { it() }
            selectGroup(group)
        }
    }

    /**
     * Uses the same labels as reload: "-" for the root group and "?" for a group with no name.
     */
    fun selectGroup(group: GroupCatalogItemEntity) {
        selectedGroup = group
        if (group.isRoot == true) {
            spinnerDropDown.setText("-")
        } else {
            spinnerDropDown.setText(group.name ?: "?")
        }
    }

    // Root groups come first, followed by the other non-returnable groups sorted by name.
    private fun reload(completion: (() -> Unit)? = null) {
        isEnabled = false
        ecrModel?.productGroupProvider?.getAll { groups ->
            allGroups = ArrayList(groups.filter { it.isRoot == true })
            // Example: provider gives root R, B, A, and returnable X, so allGroups becomes [R, A,
            // B] and the names become ["-", "A", "B", "+"].
            allGroups.addAll(groups.filter { it.isRoot != true && it.isReturnable != true }.sortedBy { it.name ?: "?" })

            // An existing selection is kept even if the new list no longer contains it.
            if (selectedGroup == null) {
                if (allGroups.isNotEmpty()) {
                    selectedGroup = allGroups[0]
                }
            }
            adjustFilterForGroupCreation(groups)
            groupsNames.clear()
            allGroups.forEach {
                if (it.isRoot == true) {
                    groupsNames.add("-")
                } else {
                    groupsNames.add(it.name ?: "?")
                }
            }
            groupsNames.add("+")

            (this.spinnerDropDown.adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()
            // The field shows the selected group's name after each reload, or the first name when
            // nothing is selected.
            val shownGroup = selectedGroup
            selectItem(
                if (shownGroup == null) groupsNames.first()
                else if (shownGroup.isRoot == true) "-"
                else shownGroup.name ?: "?"
            )

            // Re-enabled only after the lists and text are consistent. onReload runs before the
            // caller's completion.
            isEnabled = true
            onReload?.let { it() }
            completion?.let { it() }
        }
    }

    private fun showNewGroupDialog() {
        delegate?.didPressCreateGroup()
    }

    companion object {
        private const val BUNDLE_SUPER_STATE = "com.torratix.ecr.bundle.GROUPSPINNER_SUPER_STATE"
        private const val BUNDLE_TEXT = "com.torratix.ecr.bundle.GROUPSPINNER_TEXT"
        private const val BUNDLE_SELECTION_START = "com.torratix.ecr.bundle.GROUPSPINNER_SELECTION_START"
        private const val BUNDLE_SELECTION_END = "com.torratix.ecr.bundle.GROUPSPINNER_SELECTION_END"
        const val TAG = "GroupsSpinner"
    }
}
