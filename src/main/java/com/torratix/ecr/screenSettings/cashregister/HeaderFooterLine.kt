/*
 * Serializable holder for one header or footer text line and its position, both nullable.
 */
package com.torratix.ecr.screenSettings.cashregister

import java.io.Serializable

class HeaderFooterLine : Serializable {
    var line: String? = null
    var position: Int? = null
}
