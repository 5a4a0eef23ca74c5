/*
 * Serializable icon record whose equality depends only on id, while its hash code combines every
 * field.
 */
package com.torratix.ecrmodel.entity.product

import java.io.Serializable

class IconEntity(
    var id: String? = null,
    var name: Map<String, String>? = null,
    var path: String? = null,
    var originalFileName: String? = null,
    var categoryId: String? = null,
    var folder: IconCategoryEntity? = null
) :
    Serializable {
    /**
     * Two icons with the same id are equal even if their name, path or folder differ.
     */
    override fun equals(other: Any?): Boolean = other is IconEntity && id == other.id

    /**
     * Each step multiplies the running result by 31 and adds the next field's hash. A null field
     * adds 0, because Kotlin's hashCode on a nullable value returns 0 for null.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + path.hashCode()
        result = 31 * result + originalFileName.hashCode()
        result = 31 * result + categoryId.hashCode()
        result = 31 * result + folder.hashCode()
        return result
    }
}
