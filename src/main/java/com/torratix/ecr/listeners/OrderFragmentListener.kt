/*
 * Callback contract for adding a line, with an optional Boolean completion.
 */
package com.torratix.ecr.listeners

import com.torratix.ecr.screenCashRegister.model.Line

interface OrderFragmentListener {
    fun onAddLine(line: Line, completion : ((Boolean)-> Unit)? = null)
}
