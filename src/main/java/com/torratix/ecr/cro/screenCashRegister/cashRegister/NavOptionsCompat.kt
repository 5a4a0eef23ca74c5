package com.torratix.ecr.cro.screenCashRegister.cashRegister

import androidx.navigation.NavOptions

/**
 * NavOptions.Builder.setRestoreState comes with navigation 2.4; the navigation served for this build is 2.3.5, which
 * keeps no saved back stacks to restore, so the option leaves the builder as it is.
 */
internal fun NavOptions.Builder.setRestoreState(@Suppress("UNUSED_PARAMETER") restoreState: Boolean): NavOptions.Builder = this
