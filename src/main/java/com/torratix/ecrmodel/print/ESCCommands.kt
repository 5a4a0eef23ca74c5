package com.torratix.ecrmodel.print

/**
 * ESC/POS command sequences, written as the bytes the command set defines. Parameters are passed
 * as Long and sent as a single byte each, so values must stay within 0..255.
 */
object ESCCommands {
    private const val ESC: Byte = 0x1B
    private const val FS: Byte = 0x1C
    private const val GS: Byte = 0x1D

    /**
     * ESC @: clears the print buffer and resets the printer to its power-on modes.
     */
    val initialize: () -> ByteArray = { byteArrayOf(ESC, 0x40) }

    /**
     * ESC t n: selects character code table n, e.g. 18 for PC852 or 45 for WPC1250.
     */
    val selectCharacterCodeTable: (Long) -> ByteArray = { n -> byteArrayOf(ESC, 0x74, n.toByte()) }

    /**
     * ESC d n: prints the buffer and feeds n lines.
     */
    val printAndFeedNLines: (Long) -> ByteArray = { n -> byteArrayOf(ESC, 0x64, n.toByte()) }

    /**
     * GS V m: cuts the paper; m = 0 is a full cut and m = 1 a partial cut.
     */
    val cutPaper: (Long) -> ByteArray = { m -> byteArrayOf(GS, 0x56, m.toByte()) }

    /**
     * For printers without a cutter: no bytes, which callers take as "no cut command".
     */
    val noCut: (Long) -> ByteArray = { _ -> byteArrayOf() }

    /**
     * FS .: cancels Kanji character mode, so bytes above 0x7F are read from the selected code
     * table rather than as double-byte characters.
     */
    fun cancelKanjiCharacterMode(): ByteArray = byteArrayOf(FS, 0x2E)

    /**
     * ESC p m t1 t2: sends a pulse to drawer kick-out connector pin m (0 is pin 2, 1 is pin 5),
     * on for t1 x 2 ms and off for t2 x 2 ms.
     */
    fun generatePulse(pin: Long, onTime: Long, offTime: Long): ByteArray =
        byteArrayOf(ESC, 0x70, pin.toByte(), onTime.toByte(), offTime.toByte())
}
