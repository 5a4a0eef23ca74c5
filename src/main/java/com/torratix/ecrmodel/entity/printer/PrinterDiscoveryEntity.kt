/*
 * Wraps a printer found during discovery so that two wrappers are equal when width, connection
 * type, btAddress and networkAddress match, ignoring id, name, configuration and the primary flag.
 */
package com.torratix.ecrmodel.entity.printer

import java.io.Serializable

data class PrinterDiscoveryEntity(val printerEntity: PrinterEntity) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as PrinterDiscoveryEntity

        if (printerEntity.width != other.printerEntity.width) return false
        if (printerEntity.connectionType != other.printerEntity.connectionType) return false
        if (printerEntity.btAddress != other.printerEntity.btAddress) return false
        if (printerEntity.networkAddress != other.printerEntity.networkAddress) return false

        return true
    }

    /**
     * Hashes exactly the four fields equals compares, with null counted as 0, so equal wrappers
     * always hash alike in hash-based collections.
     */
    override fun hashCode(): Int {
        var result = printerEntity.width ?: 0
        result = 31 * result + (printerEntity.connectionType ?: 0)
        result = 31 * result + (printerEntity.btAddress?.hashCode() ?: 0)
        result = 31 * result + (printerEntity.networkAddress?.hashCode() ?: 0)
        return result
    }
}
