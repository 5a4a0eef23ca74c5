package com.torratix.ecr.cro.screenSettings.fiscalization

// The permission result is not acted upon.
internal object StoragePermissionResultHandler : (Boolean) -> Unit {
    /**
     * The grant result is ignored, so a denial or approval has no effect here.
     */
    override fun invoke(isGranted: Boolean) = Unit
}
