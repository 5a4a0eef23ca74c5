/*
 * Names the shared-preferences file and key that store the language.
 */
package com.torratix.ecr.utils

object CommonProperties {

    val LANGUAGE_SHAREDPREFERENCE_NAME = "freshpos_language_preference"
    val LANGUAGE_NAME_KEY = "freshpos_language_name"

}
