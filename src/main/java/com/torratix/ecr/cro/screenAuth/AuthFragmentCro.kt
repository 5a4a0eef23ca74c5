/*
 * Auth screen for this flavor. After the base class sets up the view, it fills the version label
 * with a version-with-flavor string from the hosting MainActivityCro, formatted through a string
 * resource.
 */
package com.torratix.ecr.cro.screenAuth

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.torratix.ecr.cro.MainActivityCro
import com.torratix.ecr.cro.R
import com.torratix.ecr.screenAuth.AuthFragment

class AuthFragmentCro : AuthFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setVersionNameWithFlavor()
    }

    private fun setVersionNameWithFlavor() {
        val view = getView()
        val versionLabel = view?.findViewById<TextView>(R.id.versionLabel)
        // When the host is not a MainActivityCro, version is null but is still passed to the
        // format string.
        val activity = activity as? MainActivityCro
        val version: String? = activity?.getVersionNameWithFlavor()
        versionLabel?.text = getString(R.string.backup_version_name, version)
    }
}
