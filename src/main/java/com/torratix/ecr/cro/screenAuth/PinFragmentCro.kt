/*
 * Fills the inherited PIN screen's Croatian localization, user and username from navigation
 * arguments before the base setup runs, and supplies the application and the shared pin layout.
 */
package com.torratix.ecr.cro.screenAuth

import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.navArgs
import com.torratix.ecr.Application
import com.torratix.ecr.cro.CroApplication
import com.torratix.ecr.screenAuth.PinFragment
import com.torratix.ecrmodel.user.CroatiaUserLocalization

class PinFragmentCro: PinFragment() {

    val croArgs: PinFragmentCroArgs by navArgs()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        croatiaUserLocalization = CroatiaUserLocalization(croArgs.oib)
        user = croArgs.user
        username = croArgs.username
        // This is called last so that the base onViewCreated sees the fields set above.
        super.onViewCreated(view, savedInstanceState)
    }

    override fun getApplication(): Application = context?.applicationContext as CroApplication

    override fun getLayout(): Int = com.torratix.ecr.R.layout.fragment_pin
}
