/*
 * Extends the base table's view setup so that a footer row is also built, after the base views.
 */
package com.torratix.ecr.views.datatable

import android.content.Context
import android.util.AttributeSet

open class ReportDataTable<T : Comparable<T>> : DataTable<T> {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onCreateViews() {
        // The base views are created first, and only then is the footer row added.
        super.onCreateViews()
        createFooterRow()
    }

}
