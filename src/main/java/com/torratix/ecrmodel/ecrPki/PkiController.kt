/*
 * Records in reEnroll whether enrollment is initial or repeated, then calls enroll on the given
 * EcrPki.
 */
package com.torratix.ecrmodel.ecrPki

open class PkiController {
	var reEnroll = false
	open fun onInitialEnrollmentRequested(ecrPki: EcrPki) {
		reEnroll = false
		ecrPki.enroll()
	}

	open fun onReEnrollmentRequested(ecrPki: EcrPki) {
		reEnroll = true
		ecrPki.enroll()
	}

	open fun onAction(action: String) {
	}
}
