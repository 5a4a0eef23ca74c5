/*
 * Extends the base user dialog with OIB and print-name fields: it fills them when editing,
 * validates them only when they differ from the stored user, and registers new users with the OIB
 * wrapped in CroatiaUserLocalization. Saving an edit runs a chain of asynchronous service calls,
 * username, then OIB, then print name, then updateUserRole. Each step starts the next only after
 * success or when its value is unchanged. An error stops the chain, shows the message and
 * re-enables Next, and steps that already succeeded stay saved.
 */
package com.torratix.ecr.cro.screenSettings.userList

import android.os.Bundle
import android.text.InputType
import android.view.View
import com.torratix.ecr.cro.R
import com.torratix.ecr.screenSettings.userList.UserDialogFragment
import com.torratix.ecrmodel.user.AppPermission
import com.torratix.ecrmodel.user.CroatiaUserLocalization
import com.torratix.ecrmodel.user.User
import com.torratix.ecrmodel.user.UserAppPermission
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

class UserDialogFragmentCro(user: User? = null) : UserDialogFragment(user) {
    override fun initializeDialog() {
        super.initializeDialog()

        if(user != null){
            // When editing, prefill both fields and move the cursor to the end of the text.
            requireView().findViewById<TextInputEditText>(R.id.oibInputEditText).setText(user?.croatiaLocalization?.oib)
            requireView().findViewById<TextInputEditText>(R.id.oibInputEditText).setSelection( requireView().findViewById<TextInputEditText>(R.id.oibInputEditText).length())

            requireView().findViewById<TextInputEditText>(R.id.printNameInputEditText).setText(user?.printName)
            requireView().findViewById<TextInputEditText>(R.id.printNameInputEditText).setSelection( requireView().findViewById<TextInputEditText>(R.id.printNameInputEditText).length())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Sets the OIB field to a numeric keyboard and the print name field to plain text.
        requireView().findViewById<TextInputEditText>(R.id.oibInputEditText).inputType = InputType.TYPE_CLASS_NUMBER
        requireView().findViewById<TextInputEditText>(R.id.printNameInputEditText).inputType = InputType.TYPE_CLASS_TEXT
    }

    override fun areAllFieldsValid(): Boolean {

        var allFieldsValid = super.areAllFieldsValid()

        // Inputs are trimmed and newlines are stripped, so "  123\n" compares as "123".
        val oib : String = requireView().findViewById<TextInputEditText>(R.id.oibInputEditText).text?.trim().toString().replace("\n", "")
        val printName : String = requireView().findViewById<TextInputEditText>(R.id.printNameInputEditText).text?.trim().toString().replace("\n", "")

        // An unchanged OIB skips validation. For a new user the stored value is null, so any
        // entered OIB is validated.
        if(oib != user?.croatiaLocalization?.oib) {
            val oibValidResponse = ecrModel.userService.validateOib(oib)
            // A non-null response means invalid. The flag is cleared without returning, so the
            // print name is still checked and can add its own error.
            if (oibValidResponse != null){
                showSnackError(oibValidResponse.message.toString())
                requireView().findViewById<MaterialButton>(R.id.buttonNext)?.run {
                    isEnabled = true
                }
                allFieldsValid = false
            }
        }

        if(printName != user?.printName) {
            val printNameValidResponse = ecrModel.userService.validatePrintName(printName)
            if (printNameValidResponse != null){
                showSnackError(printNameValidResponse.message.toString())
                requireView().findViewById<MaterialButton>(R.id.buttonNext)?.run {
                    isEnabled = true
                }
                // A print-name failure returns at once, skipping the base result stored in
                // allFieldsValid.
                return false
            }
        }

        return allFieldsValid
    }

    override fun getUserPermissions() : ArrayList<UserAppPermission>{
        val permissions = ArrayList<UserAppPermission>() // getPermissions with default mapped
        // Every AppPermission except CREATE_EDIT_PROFORMA starts at its enum default state.
        AppPermission.values().toList().map {
            if(it.name != AppPermission.CREATE_EDIT_PROFORMA.name)
                permissions.add(UserAppPermission(it,it.default))
        }

        // Stored entries override defaults by name. For example, a stored entry with key
        // "RETURNABLE_PACKAGING" and value v sets that item's state to v. Keys that match nothing,
        // including CREATE_EDIT_PROFORMA, are ignored.
        user?.run {
            this.permissions?.forEach { entry ->
                permissions.filter{ it.permission.name == entry.key} // it may be possible user has a mapping missing
                    .apply {
                        if (size == 1) //else not found in the map
                            first().state = entry.value
                    }
            }
        }

        return permissions
    }

    /**
     * Starts the save chain. A null stored name compares as "", so an empty field counts as
     * unchanged, and nothing runs if the user or its _id is null.
     */
    override fun updateUsername() {
        val newUsername = requireView().findViewById<TextInputEditText>(R.id.usernameInputEditText).text?.trim().toString().replace("\n", "")

        user?.let { user ->
            user._id?.let { userId ->
                if (newUsername == user.name ?: "") {
                    updateOib()
                } else {
                    // Only on success does the chain continue to the OIB step; on error it stops
                    // here with Next re-enabled.
                    ecrModel.userService.setUserName(userId, newUsername) { result, error ->
                        if(error == null) {
                            updateOib()
                            // todo set the new name in the user object
                            // or update the user object and use it as it is used
                        }
                        else {
                            // go back to the editing
                            showSnackError(error.message.toString())
                            setButtonNextEnabled(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Second step: saves the OIB only if it differs from the stored one, treating null as "", then
     * continues to updatePrintName.
     */
    fun updateOib() {
        val newOib = requireView().findViewById<TextInputEditText>(R.id.oibInputEditText).text?.trim().toString().replace("\n", "")
        user?.let { user ->
            user._id?.let { userId ->
                if (newOib == user.croatiaLocalization?.oib ?: "") {
                    updatePrintName()
                } else {
                    ecrModel.userService.setUserOib(userId , newOib) { result, error ->
                        if(error == null) {
                            updatePrintName()
                            // todo set the new name in the user object
                            // or update the user object and use it as it is used
                        }
                        else {
                            // go back to the editing
                            showSnackError(error.message.toString())
                            setButtonNextEnabled(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Third step: saves the print name only if it changed, then hands over to updateUserRole from
     * the base dialog.
     */
    fun updatePrintName() {
        val newPrintName = requireView().findViewById<TextInputEditText>(R.id.printNameInputEditText).text?.trim().toString().replace("\n", "")

        user?.let { user ->
            user._id?.let { userId ->
                if (newPrintName == user.printName ?: "") {
                    updateUserRole()
                } else {
                    ecrModel.userService.setPrintName(userId , newPrintName) { result, error ->
                        if(error == null) {
                            updateUserRole()
                        }
                        else {
                            // go back to the editing
                            showSnackError(error.message.toString())
                            setButtonNextEnabled(true)
                        }
                    }
                }
            }
        }
    }

    override fun createUser(){
        val username = requireView().findViewById<TextInputEditText>(R.id.usernameInputEditText)?.text?.trim().toString().replace("\n", "")
        val oib = requireView().findViewById<TextInputEditText>(R.id.oibInputEditText)?.text?.trim().toString().replace("\n", "")
        val printName = requireView().findViewById<TextInputEditText>(R.id.printNameInputEditText)?.text?.trim().toString().replace("\n", "")
        val pinNumber = this.pinNumber

        // Without a PIN nothing is sent and the button state is left unchanged.
        if (pinNumber != null) {
            // Disables Next while registration is in flight.
            setButtonNextEnabled(false)

            // Sends the username, print name, PIN, role string, formatted permissions and OIB in
            // one call.
            ecrModel.userService.registerUser(username, printName, pinNumber, getUserRoleAsString(), getFormattedUserPermissions(), CroatiaUserLocalization(oib)) { u, error ->
                requireView().findViewById<MaterialButton>(R.id.buttonNext)?.run {
                    isEnabled = true
                }
                if (error == null) {
                    // On success the dialog closes with a return message; on error the message is
                    // shown and the dialog stays open.
                    closeDialogWithReturnMessage()
                } else {
                    showSnackError(error.message.toString())
                    setButtonNextEnabled(true)
                }
            }
        }
    }
}
