/*
 * Maps each catalog item kind to its integer code. valueOf looks the code up in a map filled once
 * from every constant.
 */
package com.torratix.ecrmodel.entity.catalogItem

enum class CatalogItemType constructor(val value: Int) {
    GROUP(1),
    PRODUCT(2);

    companion object {

        private val map = LinkedHashMap<Int, CatalogItemType>()

        init {
            for (i in CatalogItemType.values()) {
                map[i.value] = i
            }
        }

        /**
         * A null or unknown code returns null rather than throwing.
         */
        fun valueOf(type: Int?): CatalogItemType? = map[type]
    }
}
