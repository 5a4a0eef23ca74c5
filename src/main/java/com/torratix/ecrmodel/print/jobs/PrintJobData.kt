/*
 * Serializable base storing the locale shared by the print data classes.
 */
package com.torratix.ecrmodel.print.jobs

import java.io.Serializable
import java.util.Locale

open class PrintJobData(val defaultLocale: Locale) : Serializable
