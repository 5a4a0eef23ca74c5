/*
 * Receives product groups as pairs of a name and a report list, plus an optional error, and
 * ignores both.
 */
package com.torratix.ecrmodel.reports

import com.torratix.ecrmodel.ECRError

import kotlin.Pair

object ShiftReportOfProductsResultHandler : (List<Pair<String, List<ShiftProductReport>>>?, ECRError?) -> Unit {
    override fun invoke(productGroups: List<Pair<String, List<ShiftProductReport>>>?, error: ECRError?) { }
}
