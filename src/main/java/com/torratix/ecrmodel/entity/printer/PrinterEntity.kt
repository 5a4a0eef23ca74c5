/*
 * Holds one printer's settings as mutable, nullable properties that PrinterAdapter loads and
 * saves. It adds a copy constructor, a toString based on the name, and a lookup from the stored
 * connection type int to PrinterConnectionType.
 */
package com.torratix.ecrmodel.entity.printer

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.Entity
import com.torratix.ecrmodel.print.PrinterConfigurations
import com.torratix.ecrmodel.print.PrinterConnectionType
import java.io.Serializable

/**
 * Entity that represents printer configuration
 */
data class PrinterEntity(override var _id: EntityId? = null,
                         var name: String? = null,
                         var configuration: PrinterConfigurations? = null,
                         var width: Int? = null,
                         var connectionType: Int? = null,
                         var btAddress : String? = null,
                         var networkAddress : String? = null,
                         var isPrimary: Boolean = false) : Entity(), Serializable {

    /**
     * Builds a new instance with every property, including _id, taken from entity; the property
     * values themselves are shared, not cloned.
     */
    constructor(entity: PrinterEntity): this(
            entity._id,
            entity.name,
            entity.configuration,
            entity.width,
            entity.connectionType,
            entity.btAddress,
            entity.networkAddress,
            entity.isPrimary)

    override fun toString(): String {
        // Falls back to Entity's toString when no name is set.
        return name ?: super.toString()
    }

    /**
     * A null connectionType maps to UNTYPED; otherwise the stored int is handed to
     * PrinterConnectionType.valueOf.
     */
    fun getConnectionType(): PrinterConnectionType? {
        return if (connectionType == null) PrinterConnectionType.UNTYPED else connectionType?.let { PrinterConnectionType.valueOf(it) }
    }

    /**
     * Compares every constructor property except _id, so records with different ids but identical
     * settings are equal; configuration is checked by reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as PrinterEntity

        if (name != other.name) return false
        if (configuration !== other.configuration) return false
        if (isPrimary != other.isPrimary) return false
        if (width != other.width) return false
        if (connectionType != other.connectionType) return false
        if (btAddress != other.btAddress) return false
        if (networkAddress != other.networkAddress) return false

        return true
    }

    /**
     * Combines the same seven properties equals compares, with null as 0; e.g. all nulls and
     * isPrimary false give 0 through six steps, then 31 * 0 + 1237 = 1237.
     */
    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + (configuration?.hashCode() ?: 0)
        result = 31 * result + (width ?: 0)
        result = 31 * result + (connectionType ?: 0)
        result = 31 * result + (btAddress?.hashCode() ?: 0)
        result = 31 * result + (networkAddress?.hashCode() ?: 0)
        result = 31 * result + isPrimary.hashCode()
        return result
    }
}
