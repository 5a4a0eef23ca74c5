/*
 * Builds and wraps 16-byte ids: 8 prefix bytes from the instance id set by initialize, 2
 * process-id bytes, the low 4 bytes of the current millisecond time and 2 bytes of a process-wide
 * rolling sequence. initialize must be called before the default constructor is used, and ids
 * compare by their bytes.
 */
package com.torratix.ecrmodel

import android.util.Base64

import com.google.android.gms.common.util.Hex

import java.io.Serializable
import java.util.Arrays
import java.util.Date
import java.util.Objects
import java.util.Random

class EntityId(private val __id: ByteArray): Serializable {
    companion object {
        const val TAG = "EntityId"
        /**
         * Starts at a random value in -65534..65534, and only its low 16 bits are ever stored.
         */
        private var sequenceId: Int = Random().nextInt() % 0xFFFF

        /**
         * Reduced modulo 0xFFFF, e.g. pid 70000 becomes 4465, stored as bytes 0x11 0x71.
         */
        private val processId: Int = android.os.Process.myPid() % 0xFFFF
        private var instanceId: String? = null

        // Returns the current sequence id and advances it
        @Synchronized
        fun nextSequenceId(): Int {
            val current = sequenceId
            // Wraps at 0xFFFF, e.g. 65534 is returned and the next call returns 0; a negative
            // start climbs toward 0 first.
            sequenceId = (sequenceId + 1) % 0xFFFF
            return current
        }

        fun initialize(instanceId: String) {
            // Longer ids are accepted, but only the first 8 characters end up in the prefix.
            if(instanceId.length >= 8) {
                this.instanceId = instanceId
            } else {
                throw RuntimeException("InstanceId must be String of 8 characters.")
            }
        }

        fun fromByteArray(bytes: ByteArray): EntityId = EntityId(bytes)

        /**
         * The id whose bytes these are, e.g. `with(EntityId) { bytes.from() }`.
         */
        fun ByteArray.from(): EntityId = EntityId(this)

        fun generateDefaultPrefix(): ByteArray {
            val instanceId = instanceId ?: throw RuntimeException("Please call EntityId.initialize(String) prior to generating new EntityId.")
            // Each character becomes one byte from its low 8 bits, e.g. A becomes 0x41.
            return ByteArray(8, { instanceId[it].toByte() })
        }

        private fun generateId(prefix: ByteArray): ByteArray {
            val timestamp = Date().time
            val sequence = nextSequenceId()
            // Layout is bytes 0-7 prefix, 8-9 pid, 10-13 time and 14-15 sequence. A prefix shorter
            // than 8 bytes throws, and a longer one is cut.
            return byteArrayOf(
                prefix[0],
                prefix[1],
                prefix[2],
                prefix[3],
                prefix[4],
                prefix[5],
                prefix[6],
                prefix[7],
                ((processId shr 8).and(0xFF)).toByte(),
                processId.and(0xFF).toByte(),
                timestamp.shr(24).and(0xFF).toByte(),
                timestamp.shr(16).and(0xFF).toByte(),
                timestamp.shr(8).and(0xFF).toByte(),
                timestamp.and(0xFF).toByte(),
                (sequence.shr(8).and(0xFF)).toByte(),
                sequence.and(0xFF).toByte()
            )
        }
    }

    /**
     * Reassembles bytes 10..13, e.g. bytes 00 00 01 00 yield the stored 256.
     */
    val time: Long
        get() = ((((__id[10].toLong().and(0xFF)).shl(8) or __id[11].toLong().and(0xFF)).shl(8) or __id[12].toLong().and(0xFF)).shl(8) or __id[13].toLong().and(0xFF))


    /**
     * Generates a new Id using `prefixGeneratorClosure`, which by default takes the instanceId as a
     * prefix (It was set by calling `EntityId.initialize(String)`).
     * The closure should generate a 8 bytes long ByteArray value.
     */
    constructor(prefixGeneratorClosure: (() -> ByteArray) = EntityId.Companion::generateDefaultPrefix) : this(generateId(prefixGeneratorClosure()))

    constructor(hexString: String) : this(Hex.stringToBytes(hexString))

    /**
     * Returns the backing array itself, so writing to it changes this id and its equality.
     */
    fun toByteArray(): ByteArray {
        return __id
    }

    fun equals(id: ByteArray): Boolean {
        return Arrays.equals(id, __id)
    }

    fun toHexString(): String {
        return Hex.bytesToStringUppercase(__id)
    }

    /**
     * Base64.DEFAULT wraps lines and ends the text with a newline.
     */
    fun toBase64String(): String {
        return Base64.encodeToString(__id, Base64.DEFAULT)
    }

    /**
     * Comparing hex strings gives the same result as comparing bytes, and hashCode hashes the same
     * string, so equal ids hash equally.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? EntityId)?.let { toHexString() == it.toHexString() } ?: false
    }

    override fun hashCode(): Int{
        return Objects.hash(toHexString())
    }
}
