package com.torratix.ecr.screenSettings.partners

import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecrmodel.entity.partners.PartnerEntity

interface PartnerDialogDelegate {
    /**
     * Called when the partner dialog finishes; partner, error and the dialog may each be null.
     */
    fun onPartnerDialogComplete(partner: PartnerEntity?, error: Error?, message: String, baseDialog: BaseDialogFragment?)
}
