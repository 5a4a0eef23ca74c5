/*
 * Acts as a routing screen for authentication. Once its view exists it disables the main drawer
 * and forwards at once: to the login screen when at least one user is stored, otherwise to the
 * username screen. It then reads the application's offline state runner and shows a five-second
 * error snack when the allowed offline time has been exceeded.
 */
package com.torratix.ecr.screenAuth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.torratix.ecr.Application
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.offlineService.OfflineStateRunner
import com.torratix.ecr.views.snacks.Snack

open class AuthFragment : BaseFragment() {
    /**
     * Taken from the application in onViewCreated and null until then, so every read goes through
     * a safe call.
     */
    private var offlineRunner: OfflineStateRunner? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_auth, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs first, so the drawer is already disabled when either navigation below happens.
        hostActivity(this).mainDrawer.configure(MainDrawer.Behavior.DISABLED)

        // Navigate to the login screen if there is any user in the DB
        if (ecrModel.userService.hasAtLeastOneUser) {
            findNavController().navigate(AuthFragmentDirections.actionAuthFragmentToLoginFragment())
        } else {
            // If there is none, navigate to the username screen first
            findNavController().navigate(AuthFragmentDirections.actionAuthFragmentToUsernameFragment())
        }

        // Warn the user when the allowed offline time has been exceeded
        val app = context?.applicationContext as Application
        offlineRunner = app.offlineStateRunner
        // Comparing with true treats a null runner or a null flag as not exceeded, so no snack is
        // shown in those cases.
        if (offlineRunner?.offlineModeTimeExceeded == true) {
            context?.let {
                Snack.build(it)
                        .setText(offlineRunner?.message ?: "")
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setDuration(5000)
                        .show()
            }
        }
    }

    companion object {
        const val TAG = "AuthFragment"
    }
}
