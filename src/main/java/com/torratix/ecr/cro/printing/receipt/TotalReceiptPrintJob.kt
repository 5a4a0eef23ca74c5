/*
 * Joins several ESC/POS print jobs into one job that uses the windows-1250 charset. Its bytes are
 * the jobs' bytes concatenated in list order. Its bitmaps are the jobs' bitmap lists concatenated
 * the same way.
 */
package com.torratix.ecr.cro.printing.receipt

import android.content.Context
import android.graphics.Bitmap

import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.PrinterConfigurations
import com.torratix.ecrmodel.print.jobs.ESCPosPrintJob
import com.google.android.gms.common.util.ArrayUtils

import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset

class TotalReceiptPrintJob(
    printerEntity: PrinterEntity,
    context: Context,
    val printJobs: List<ESCPosPrintJob>
) : ESCPosPrintJob(printerEntity, context, Charset.forName("windows-1250"), printJobs) {
    @Throws(CharacterCodingException::class)
    override fun getBytes(): ByteArray {
        var receiptBytes = byteArrayOf()

        // For the RONTGA_RPP02 configuration, each job's bytes are preceded by the three
        // resetPrintMode bytes.
        if(printerEntity.configuration == PrinterConfigurations.RONTGA_RPP02) {
            val resetPrintMode = byteArrayOf(0x1B, 0x21, 0x00)

            printJobs.forEach { job ->
                val jobBytes = ArrayUtils.concatByteArrays(resetPrintMode, job.getBytes())
                receiptBytes += jobBytes
            }
        } else {
            printJobs.forEach { job ->
                val jobBytes: ByteArray
                // Other printers get no prefix. A ReceiptPrintJob is asked for getBytes(true) and
                // every other job for getBytes(); concatenating a single array yields just that
                // job's bytes.
                if (job is ReceiptPrintJob) {
                    jobBytes = ArrayUtils.concatByteArrays(*arrayOf<ByteArray>(job.getBytes(true)))
                    receiptBytes += jobBytes

                } else {
                    jobBytes = ArrayUtils.concatByteArrays(*arrayOf<ByteArray>(job.getBytes()))
                    receiptBytes += jobBytes
                }
            }
        }

        return receiptBytes
    }

    override fun getBitmaps(maxTextRows: Int): List<Bitmap> {
        val bitmapsList: MutableList<Bitmap> = mutableListOf()

        // Each job gets the same maxTextRows limit, and its bitmaps keep their order within the
        // combined list.
        printJobs.forEach { job ->
            bitmapsList.addAll(job.getBitmaps(maxTextRows))
        }

        return bitmapsList
    }
}
