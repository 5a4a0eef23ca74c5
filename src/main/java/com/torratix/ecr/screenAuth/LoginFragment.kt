/*
 * Lists the active users for sign-in and routes a tapped user onward. A UsersAdapter fed by the
 * UserViewModel's live data fills the recycler view. Its click handler hides the keyboard and
 * checks the licence when the application enables licensing. It then sends the user to the PIN
 * screen, or back to the auth screen when the offline time limit is exceeded. The view also wires
 * an exit button that stops fiscalization and ends the process, and shows the client id and
 * version once the PKI identity is known.
 */
package com.torratix.ecr.screenAuth

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.torratix.ecr.Application
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenAuth.adapter.UsersAdapter
import com.torratix.ecr.screenAuth.viewModel.UserViewModel
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecr.views.tabScreen.ECRRecyclerView
import com.google.android.material.textview.MaterialTextView

open class LoginFragment : BaseFragment() {
    /**
     * Created in onViewCreated only when a context is available; both the click handler and the
     * live-data observer use it.
     */
    private lateinit var adapter: UsersAdapter

    companion object {
        const val TAG = "LoginFragment"
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All list setup sits inside this block, so with no context the list is never set up,
        // while the exit button and the version text still are.
        context?.let { ctx ->
            adapter = UsersAdapter(ctx)
            adapter.onItemClicked = onItemClicked@{ user ->
                hostActivity(this).hideKeyboard()

                //license
                if ((ctx.applicationContext as Application).useLicense) {
                    // A failed check logs errorMessage, shows it in a snack and returns from the
                    // click handler, so no navigation happens.
                    if (!validLicense()) {
                        val message = errorMessage ?: ""
                        Log.d(TAG, "License error $message")
                        showErrorMessage(message)
                        return@onItemClicked
                    }
                }

                // Navigate to the PinCode screen
                val app = ctx.applicationContext as? Application
                // Comparing with true means a missing application, runner or flag counts as not
                // exceeded, which leads to the PIN screen.
                if (app?.offlineStateRunner?.offlineModeTimeExceeded == true) {
                    findNavController().safeNavigate(LoginFragmentDirections.actionLoginFragmentToAuthFragment(user))
                } else {
                    findNavController().safeNavigate(LoginFragmentDirections.actionLoginFragmentToPinFragment(user))
                }
            }
            requireView().findViewById<ECRRecyclerView>(R.id.usersRecyclerView).adapter = adapter
            requireView().findViewById<ECRRecyclerView>(R.id.usersRecyclerView).layoutManager = LinearLayoutManager(ctx)
            // The divider decoration is added only when the drawable resolves; otherwise the list
            // has no dividers.
            ctx.resources?.getDrawable(R.drawable.login_table_divider, null)?.also { drawable ->
                val dividerItemDecoration = DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL)
                dividerItemDecoration.setDrawable(drawable)
                requireView().findViewById<ECRRecyclerView>(R.id.usersRecyclerView).addItemDecoration(dividerItemDecoration)
            }

            // Observing with viewLifecycleOwner ties the subscription to the current view, and
            // each emitted list is handed to the adapter through submitList.
            UserViewModel(ecrModel).activeLiveData.observe(
                viewLifecycleOwner,
                Observer {users -> adapter.submitList(users) }
            )
        }

        setExitButton()
        showVersionName()
    }


    fun showErrorMessage(message: String) {
        context?.let { ctx ->
            Snack.build(ctx)
                    .setText(message)
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .setDuration(5000)
                    .setTextCentered()
                    .show()
        }
    }

    /**
     * Leaves the info text unchanged unless the PKI is initialized and has a non-empty identity
     * id. In that case it fills the client_id string with that id and the application's version
     * name.
     */
    open fun showVersionName() {
        val appVersionName = (hostActivity(this).application as Application).versionName

        // Fetch and show the client_id only if the ecrPki is initialized and identityId fetched
        if(ecrModel.isPkiInitialized() && !ecrModel.ecrPki.identityId.isNullOrEmpty()) {
            requireView().findViewById<MaterialTextView>(R.id.appInfoTextView)?.apply {
                text = getString(R.string.client_id, ecrModel.ecrPki.identityId.toString(), appVersionName)
            }
        }
    }

    open val errorMessage: String?
        get() = context?.getString(R.string.licence_not_valid)

    /**
     * The listener stops the fiscalization service first, then closes every activity in the task
     * and exits the process with status 0.
     */
    fun setExitButton() {
        requireView().findViewById<Button>(R.id.exitButton)?.apply {
            setOnClickListener {
                ecrModel.fiscalizationService.stop()
                activity?.finishAffinity()
                System.exit(0)
            }
        }
    }

    /**
     * Traced case by case: an active status of false is invalid whatever the suspended status is.
     * An active status of null is valid whatever the suspended status is. An active status of true
     * is valid unless the suspended status is true, so true with null or false passes and true
     * with true fails.
     */
    open fun validLicense(): Boolean {
        val activeStatus = ecrModel.configService.config.licence.activeStatus
        val suspendedStatus = ecrModel.configService.config.licence.suspendedStatus
        return (activeStatus == true && suspendedStatus != true) ||
            activeStatus != false && (activeStatus != true || suspendedStatus != true)
    }
}
