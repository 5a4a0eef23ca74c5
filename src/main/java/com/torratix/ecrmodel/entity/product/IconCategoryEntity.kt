/*
 * Serializable icon category record whose parentId can point to another category's id.
 */
package com.torratix.ecrmodel.entity.product

import java.io.Serializable

data class IconCategoryEntity(
    var id: String? = null,
    var key: String? = null,
    var name: Map<String, String>? = null,
    var parentId: String? = null
) :
    Serializable
