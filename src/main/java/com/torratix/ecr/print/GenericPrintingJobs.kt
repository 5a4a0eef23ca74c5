/*
 * Factory for printer jobs tied to no receipt: a test printout and a command that pulses the cash
 * drawer, each bound to the given printer.
 */
package com.torratix.ecr.print

import android.content.Context
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.ESCCommands
import com.torratix.ecrmodel.print.jobs.CommandJob
import com.torratix.ecrmodel.print.jobs.ESCPosPrintJob

open class GenericPrintingJobs {
    companion object {

        fun createTestJob(printerEntity: PrinterEntity, context: Context): ESCPosPrintJob {
            return TestPrintJob(printerEntity, context)
        }

        fun createOpenDrawerJob(printerEntity: PrinterEntity): CommandJob {
            // pin 0, on time 60, off time 80
            val pulse1 = ESCCommands.generatePulse(0L, 60L, 80L)
            // The job holds the single pulse command and nothing else.
            return CommandJob(printerEntity, arrayOf(pulse1))
        }
    }
}
