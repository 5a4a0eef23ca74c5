package com.torratix.ecr.utils

import android.text.InputType

open class InputTextUtil {


    /**
     * get the text input type based on the international prefix.
     * if no international prefix is set then show 145 (visible password text) else show 2 (number)
     * @param prefix the prefix passed
     * @return the {@link InputType}
     */
    fun getInputType(prefix: String): Int {
        // Text with the visible-password variation disables suggestions; with a prefix only digits
        // are expected.
        return if (prefix.isEmpty()) InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_CLASS_NUMBER
    }


}
