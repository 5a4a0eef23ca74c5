/*
 * Builds an ESC/POS test page: a single row of accented Latin letters and the euro sign, followed
 * by a newline. For the OCOM_OCPP582 configuration, the text has its diacritics removed before it
 * becomes the job text. Every other configuration gets the text unchanged.
 */
package com.torratix.ecr.print

import android.annotation.SuppressLint
import android.content.Context
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.PrinterConfigurations
import com.torratix.ecrmodel.print.jobs.ESCPosPrintJob
import java.text.Normalizer

@SuppressLint("CheckResult")
class TestPrintJob(printerEntity: PrinterEntity, context: Context): ESCPosPrintJob(printerEntity, context) {
    init {
        printBuilder.addRow("Ss-11-\u00c1\u00e1-\u00c4\u00e4-\u010c\u010d-\u0106\u0107-\u0110\u0111-\u010e\u010f-D\u017ed\u017e-\u00c9\u00e9-\u00cd\u00ed-\u0139\u013a-\u013d\u013e-\u0147\u0148-\u00d3\u00f3-\u00d4\u00f4-\u0154\u0155-\u0160\u0161-\u0164\u0165-\u00da\u00fa-\u00dd\u00fd-\u017d\u017e-\u20ac")
        printBuilder.newline()
        // The comparison is made against the whole configuration object, so only that exact
        // configuration takes the stripping path.
        text = printerEntity.configuration.let {
            if (it == PrinterConfigurations.OCOM_OCPP582) stripAccents(printBuilder.getText())
            else printBuilder.getText()
        }
    }

    fun stripAccents(input: String?): String {
        var stripped = ""
        if (input != null) {
            // NFD splits a letter such as Č into C plus a combining caron, and the regex then
            // deletes the mark, leaving C. The euro sign has no decomposition and stays.
            val decomposed = Normalizer.normalize(input, Normalizer.Form.NFD)
            stripped = decomposed.replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
        }
        // Đ and đ do not decompose under NFD, so they are mapped by hand. A null input returns an
        // empty string.
        return stripped.replace('đ', 'd').replace('Đ', 'D')
    }
}
