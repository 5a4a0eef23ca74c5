/*
 * Pairs a tab's fragment and title with an optional lookup identifier.
 */
package com.torratix.ecr.views.tabScreen

import androidx.fragment.app.Fragment

data class TabScreen(
    val fragment: Fragment,
    val title: String,
    val identifier: String = ""
)
