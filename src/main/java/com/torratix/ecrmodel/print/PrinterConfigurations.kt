package com.torratix.ecrmodel.print

import com.torratix.ecrmodel.R

import java.nio.charset.Charset

/**
 * Printer models the app can drive. The id is what is stored with a printer, so ids must stay
 * unique and unchanged. Integrated printers are matched by device model (case-insensitive
 * substring of Build.MODEL); all other entries have no integrated models.
 *
 * The command properties give the ESC/POS bytes for that model: setCodePage takes a code table
 * number from codePages, cutCmd takes the cut mode and gives no bytes for models without a cutter.
 */
enum class PrinterConfigurations(
    val id: Long,
    val printerNameId: Int,
    val width: Width,
    val defaultTextSize: Float,
    val integratedModels: List<String>,
    val supportedConnectionTypes: List<PrinterConnectionType>,
    val codePages: Map<Charset, Long>,
    val setCodePage: (Long) -> ByteArray,
    val cutCmd: (Long) -> ByteArray,
    val initCmd: () -> ByteArray,
    val hasDrawer: Boolean
) {
    NONE(0L, R.string.printer_config_none, Width.MM58, DEFAULT_TEXT_SIZE, emptyList(),
        listOf(PrinterConnectionType.BLUETOOTH, PrinterConnectionType.USB, PrinterConnectionType.NETWORK),
        ESC_POS_CODE_PAGES, ESCCommands.selectCharacterCodeTable, ESCCommands.noCut, ESCCommands.initialize, true),
    RONTGA_RPP02(1L, R.string.printer_config_rontga_rpp02, Width.MM58, DEFAULT_TEXT_SIZE, emptyList(),
        listOf(PrinterConnectionType.BLUETOOTH),
        ESC_POS_CODE_PAGES, ESCCommands.selectCharacterCodeTable, ESCCommands.noCut, ESCCommands.initialize, false),
    OCOM_OCPP582(2L, R.string.printer_config_ocom_ocpp582, Width.MM58, DEFAULT_TEXT_SIZE, emptyList(),
        listOf(PrinterConnectionType.BLUETOOTH, PrinterConnectionType.USB),
        ESC_POS_CODE_PAGES, ESCCommands.selectCharacterCodeTable, ESCCommands.noCut, ESCCommands.initialize, false),
    OCPP_M03(3L, R.string.printer_config_ocpp_m03, Width.MM58, DEFAULT_TEXT_SIZE, emptyList(),
        listOf(PrinterConnectionType.BLUETOOTH),
        ESC_POS_CODE_PAGES, ESCCommands.selectCharacterCodeTable, ESCCommands.noCut, ESCCommands.initialize, false),
    OCPP_M03_HHW_UART(4L, R.string.printer_config_ocpp_m03_hhw_uart, Width.MM58, DEFAULT_TEXT_SIZE, emptyList(),
        listOf(PrinterConnectionType.BLUETOOTH),
        ESC_POS_CODE_PAGES, ESCCommands.selectCharacterCodeTable, ESCCommands.noCut, ESCCommands.initialize, false),
    SUNMI_P2(5L, R.string.printer_config_sunmi_p2, Width.MM58, DEFAULT_TEXT_SIZE, listOf("P2"),
        listOf(PrinterConnectionType.INTEGRATED),
        ESC_POS_CODE_PAGES, ESCCommands.selectCharacterCodeTable, ESCCommands.noCut, ESCCommands.initialize, false),
    D2MINI(6L, R.string.printer_config_d2mini, Width.MM58, DEFAULT_TEXT_SIZE, listOf("D2mini"),
        listOf(PrinterConnectionType.INTEGRATED),
        ESC_POS_CODE_PAGES, ESCCommands.selectCharacterCodeTable, ESCCommands.noCut, ESCCommands.initialize, true),
    D2S_PLUS(7L, R.string.printer_config_d2s_plus, Width.MM80, DEFAULT_TEXT_SIZE, listOf("D2s_PLUS", "D2s PLUS"),
        listOf(PrinterConnectionType.INTEGRATED),
        ESC_POS_CODE_PAGES, ESCCommands.selectCharacterCodeTable, ESCCommands.cutPaper, ESCCommands.initialize, true),
    D3MINI(8L, R.string.printer_config_d3mini, Width.MM80, DEFAULT_TEXT_SIZE, listOf("D3MINI", "D3 MINI", "D3_MINI"),
        listOf(PrinterConnectionType.INTEGRATED),
        ESC_POS_CODE_PAGES, ESCCommands.selectCharacterCodeTable, ESCCommands.cutPaper, ESCCommands.initialize, true),
    SWIFT_PRINTER(9L, R.string.printer_config_swift_printer, Width.MM58, DEFAULT_TEXT_SIZE, listOf("Swift"),
        listOf(PrinterConnectionType.INTEGRATED),
        ESC_POS_CODE_PAGES, ESCCommands.selectCharacterCodeTable, ESCCommands.noCut, ESCCommands.initialize, false),
    ESC_POS_58MM(10L, R.string.printer_config_esc_pos_58mm, Width.MM58, DEFAULT_TEXT_SIZE, emptyList(),
        listOf(PrinterConnectionType.BLUETOOTH, PrinterConnectionType.USB, PrinterConnectionType.NETWORK),
        ESC_POS_CODE_PAGES, ESCCommands.selectCharacterCodeTable, ESCCommands.cutPaper, ESCCommands.initialize, true),
    ESC_POS_80MM(11L, R.string.printer_config_esc_pos_80mm, Width.MM80, DEFAULT_TEXT_SIZE, emptyList(),
        listOf(PrinterConnectionType.BLUETOOTH, PrinterConnectionType.USB, PrinterConnectionType.NETWORK),
        ESC_POS_CODE_PAGES, ESCCommands.selectCharacterCodeTable, ESCCommands.cutPaper, ESCCommands.initialize, true);

    /**
     * Paper width: characters per line in the standard font (12 dots per character) and printable
     * dots per line.
     */
    enum class Width(val charsPerLine: Long, val dotsPerLine: Long) {
        MM58(32L, 384L),
        MM80(48L, 576L)
    }

    companion object {
        /**
         * All configurations matching the predicate, in declaration order.
         */
        fun find(predicate: (PrinterConfigurations) -> Boolean): List<PrinterConfigurations> =
            values().filter(predicate)

        /**
         * The first configuration matching the predicate, or NONE when none matches.
         */
        fun findFirst(predicate: (PrinterConfigurations) -> Boolean): PrinterConfigurations =
            values().firstOrNull(predicate) ?: NONE
    }
}

private const val DEFAULT_TEXT_SIZE = 10f

/**
 * ESC t code table numbers of the standard ESC/POS table: 16 is WPC1252 and 45 is WPC1250
 * (Central European). Encodings missing here fall back to table 0 (PC437) at the callers.
 */
private val ESC_POS_CODE_PAGES: Map<Charset, Long> = mapOf(
    Charset.forName("windows-1250") to 45L,
    Charset.forName("windows-1252") to 16L
)
