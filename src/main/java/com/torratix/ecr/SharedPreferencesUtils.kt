/*
 * Stores the receipt header, the receipt footer and a setup-wizard flag in one private
 * SharedPreferences file, all through companion functions that need no instance. The header and
 * footer are each kept as a single string with one line per "\n". getHeaders and getFooters split
 * that string into lines, and setHeaderAsString and setFooterAsString join a list back into the
 * same newline format. Writes use apply(), which updates memory at once and saves to disk in the
 * background.
 */
package com.torratix.ecr

import android.content.Context
import android.content.SharedPreferences

open class SharedPreferencesUtils {

    companion object {
        /**
         * All keys live in this one preferences file; each getter falls back to its matching
         * default when the key was never written.
         */
        const val SHARED_PREFS_NAME =
            "Utils.Shared_Preference"
        const val CASH_REGISTER_SETTINGS_HEADER =
            "CashRegisterSettings.header"
        const val CASH_REGISTER_SETTINGS_HEADER_DEFAULT =
            ""
        const val CASH_REGISTER_SETTINGS_FOOTER =
            "CashRegisterSettings.footer"
        const val CASH_REGISTER_SETTINGS_FOOTER_DEFAULT =
            ""
        const val SETTING_WIZARD_PASSED =
            "Setting_wizard_passed"

        fun getReceiptHeaderFromSharedPreference(applicationContext: Context): String {
            val sharedPreferences: SharedPreferences = applicationContext.getSharedPreferences(
                SHARED_PREFS_NAME,
                Context.MODE_PRIVATE
            )
            return sharedPreferences.getString(
                CASH_REGISTER_SETTINGS_HEADER,
                CASH_REGISTER_SETTINGS_HEADER_DEFAULT
            ) ?: ""
        }

        /**
         * Always returns true, because apply() does not report whether the disk write succeeded.
         */
        fun setReceiptHeaderToSharedPreference(
            applicationContext: Context,
            receiptHeader: String
        ): Boolean {
            val sharedPreferences: SharedPreferences = applicationContext.getSharedPreferences(
                SHARED_PREFS_NAME,
                Context.MODE_PRIVATE
            )
            val editor = sharedPreferences.edit()
            editor.putString(
                CASH_REGISTER_SETTINGS_HEADER,
                receiptHeader
            )
            editor.apply()
            return true
        }

        /**
         * Lines come back untrimmed and in stored order; for example "A\nB" gives "A" and "B".
         * split always yields at least one element.
         */
        fun getHeaders(context: Context): List<String> {
            val list: MutableList<String> = ArrayList()
            for (headerLine in getReceiptHeaderFromSharedPreference(
                context
            ).split("\n")) {
                list.add(headerLine)
            }
            return list
        }

        /**
         * Each line is trimmed, and the final trim drops blank lines at the ends but keeps inner
         * ones. For example, " A ", an empty line and "B " build "A\n\nB\n", which trims to
         * "A\n\nB".
         */
        fun setHeaderAsString(list: List<String>): String {
            var viewHeader = ""
            for (headerLine in list) {
                viewHeader += headerLine.trim() + "\n"
            }
            return viewHeader.trim()
        }

        /**
         * Mirrors the header getter, but reads the footer key.
         */
        fun getReceiptFooterFromSharedPreference(applicationContext: Context): String {
            val sharedPreferences: SharedPreferences = applicationContext.getSharedPreferences(
                SHARED_PREFS_NAME,
                Context.MODE_PRIVATE
            )
            return sharedPreferences.getString(
                CASH_REGISTER_SETTINGS_FOOTER,
                CASH_REGISTER_SETTINGS_FOOTER_DEFAULT
            ) ?: ""
        }

        /**
         * Splits the stored footer the same way getHeaders splits the header.
         */
        fun getFooters(context: Context): List<String> {
            val list: MutableList<String> = ArrayList()
            for (footerLine in getReceiptFooterFromSharedPreference(
                context
            ).split("\n")) {
                list.add(footerLine)
            }
            return list
        }

        /**
         * Joins and trims exactly like setHeaderAsString.
         */
        fun setFooterAsString(list: List<String>): String {
            var viewFooter = ""
            for (footerLine in list) {
                viewFooter += footerLine.trim() + "\n"
            }
            return viewFooter.trim()
        }

        /**
         * Stores the footer. It returns true whether or not the write succeeds.
         */
        fun setReceiptFooterToSharedPreference(
            applicationContext: Context,
            receiptFooter: String
        ): Boolean {
            val sharedPreferences: SharedPreferences = applicationContext.getSharedPreferences(
                SHARED_PREFS_NAME,
                Context.MODE_PRIVATE
            )
            val editor = sharedPreferences.edit()
            editor.putString(
                CASH_REGISTER_SETTINGS_FOOTER,
                receiptFooter
            )
            editor.apply()
            return true
        }

        /**
         * Reads the SETTING_WIZARD_PASSED flag and returns false until setSettingWizardPassed has
         * run.
         */
        fun isSettingWizardShown(applicationContext: Context): Boolean {
            val sharedPreferences: SharedPreferences = applicationContext.getSharedPreferences(
                SHARED_PREFS_NAME,
                Context.MODE_PRIVATE
            )
            return sharedPreferences.getBoolean(SETTING_WIZARD_PASSED, false)
        }

        /**
         * Only ever writes true; nothing in this class sets the flag back to false.
         */
        fun setSettingWizardPassed(applicationContext: Context) {
            val sharedPreferences: SharedPreferences = applicationContext.getSharedPreferences(
                SHARED_PREFS_NAME,
                Context.MODE_PRIVATE
            )
            sharedPreferences.edit()?.putBoolean(
                SETTING_WIZARD_PASSED,
                true
            )?.apply()
        }
    }
}
