/*
 * Holds an optional invoice type code and its name as a serializable entity.
 */
package com.torratix.ecrmodel.config

import com.torratix.ecrmodel.entity.Entity
import java.io.Serializable

data class ConfigInvoiceCodesEntity(
    var name: String? = null,
    var code: String? = null
) : Entity(), Serializable {

}
