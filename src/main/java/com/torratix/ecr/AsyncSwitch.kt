/*
 * A switch whose click never toggles it directly. The click disables the switch and passes the
 * requested state to the handler. The handler's first callback flips the state and the second
 * keeps it; both re-enable the switch.
 */
package com.torratix.ecr

import android.content.Context
import android.util.AttributeSet
import android.widget.Switch

class AsyncSwitch(context: Context?, attrs: AttributeSet?) : Switch(context, attrs) {

    /**
     * The setter is renamed for the JVM so it does not clash with the setOnSwitchRequested
     * function below.
     */
    @set:JvmName("assignOnSwitchRequested")
    var onSwitchRequested: ((
        switchOn: Boolean,
        onSwitchOk: () -> Unit,
        onSwitchCancel: () -> Unit
    ) -> Unit)? = null

    // Callers set the handler both as a property and through this call.
    fun setOnSwitchRequested(onSwitchRequested: ((Boolean, () -> Unit, () -> Unit) -> Unit)?) {
        this.onSwitchRequested = onSwitchRequested
    }

    override fun performClick(): Boolean {
        isEnabled = false
        onSwitchRequested?.invoke(
            !isChecked,
            {
                isChecked = !isChecked
                isEnabled = true
            },
            {
                isChecked
                isEnabled = true
            }
        )
        return !isChecked
    }
}
