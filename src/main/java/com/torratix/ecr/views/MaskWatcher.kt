/*
 * Inserts the mask's literal characters as the user types; '#' marks a position the user fills.
 * After each non-deleting edit, the mask character at the current text length decides what to add.
 * Text at or beyond the mask's length is left as is.
 */
package com.torratix.ecr.views

import android.text.Editable
import android.text.TextWatcher

/**
 * Class in charge of a text on a masked text edit.
 * Note: the mask is not a regex pattern.
 */

class MaskWatcher(private val mask: String) : TextWatcher {
    private var isRunning = false
    private var isDeleting = false

    override fun beforeTextChanged(c: CharSequence, start: Int, count: Int,
                                   after: Int) {
        // An edit that removes more than it inserts counts as deleting, so the user can erase
        // literals without them coming back.
        isDeleting = count > after
    }

    override fun onTextChanged(c: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(editable: Editable) {
        if (isRunning || isDeleting || editable.isEmpty()) {
            return
        }
        // Appending or inserting calls afterTextChanged again; this flag makes that nested call
        // return at once.
        isRunning = true
        val editableLength = editable.length

        if (editableLength < mask.length) {
            // Example with mask "##/##": after typing "12" the length is 2, mask[2] is '/', so the
            // text becomes "12/".
            if (mask[editableLength] != '#') {
                editable.append(mask[editableLength])
            } else if (mask[editableLength - 1] != '#') {
                editable.insert(editableLength - 1,
                        mask, editableLength - 1, editableLength)
            }
        }
        isRunning = false
    }
}
