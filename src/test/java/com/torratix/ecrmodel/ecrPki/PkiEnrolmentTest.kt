/*
 * Runs the device's PKI enrolment against a local BackOffice under Robolectric: each test starts a
 * fresh back office and a test Model pointed at its PKI path, creates an EcrPki and waits for its
 * callback. The checks then cover the signed certificate, the keystore entry under
 * EcrPkiHelper.KEY_ALIAS and the identity id kept in shared preferences. The back office's request
 * log is what the tests count and wait on: sign requests count enrolments, and the verify request
 * marks the check that follows enrolment.
 */
package com.torratix.ecrmodel.ecrPki

import android.app.Application
import android.content.Context
import backoffice.BackOffice
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.ecrPki.security.CertificateRequestBuilder
import com.torratix.ecrmodel.ecrPki.security.SignatureAlgorithm
import com.torratix.ecrmodel.ecrPki.security.impl.DistinguishedNameImpl
import com.torratix.ecrmodel.idleMainUntil
import com.torratix.ecrmodel.newTestModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate

/** The device's PKI identity, enrolled through the back office stand-in as the program does at its first start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PkiEnrolmentTest {
    /**
     * Started anew before each test, so its request log holds only that test's requests and
     * signRequests counts just them.
     */
    private lateinit var backOffice: BackOffice
    private lateinit var model: Model

    @Before
    fun startBackOffice() {
        backOffice = BackOffice().start()
        // The model gets the same PKI URL that the tests hand to EcrPki.
        model = newTestModel(ecrPkiUrl = backOffice.url() + BackOffice.PKI)
    }

    @After
    fun stopBackOffice() {
        backOffice.stop()
    }

    /**
     * Matches the whole request line, so only sign calls are counted.
     */
    private fun signRequests() = backOffice.requests().count { it == "POST /pki/api/v1/sign" }

    /**
     * Yields the default "" when no identity has been stored, which the refused-enrolment test
     * relies on.
     */
    private fun storedIdentity() = model.applicationContext
        .getSharedPreferences(EcrPki.SHARED_PREF_KEY, Context.MODE_PRIVATE).getString(EcrPki.PREF_IDENTITY_ID, "")

    @Test
    fun enrolledIdentityIsStoredWithTheSignedCertificateAndItsKey() {
        var enrolled: EcrPki? = null
        // The callback fires only after a successful enrolment, so a non-null value means the
        // certificate was signed.
        val pki = EcrPki(model, model.applicationContext, backOffice.url() + BackOffice.PKI, model.keyStore) { enrolled = it }
        idleMainUntil { enrolled != null }

        val certificate = pki.getCertificate()
        assertNotNull(certificate)
        // verify throws unless the certificate was signed with the back office CA's key, failing
        // the test.
        certificate!!.verify(backOffice.caCertificate.publicKey)
        assertEquals(backOffice.identityOf(certificate), pki.identityId)
        assertEquals(pki.identityId, storedIdentity())
        assertEquals(backOffice.caCertificate, pki.getCaCertificate())
        // the key that asked for the certificate is stored with it, so TLS can present it
        val chain = model.keyStore.getCertificateChain(EcrPkiHelper.KEY_ALIAS)
        assertEquals(certificate, chain[0] as X509Certificate)
        assertEquals(certificate.publicKey, model.keyStore.getCertificate(EcrPkiHelper.KEY_ALIAS).publicKey)

        // the load after enrolment checks the certificate with the back office, which finds it valid: no renewal
        idleMainUntil { backOffice.requests().contains("POST /pki/api/v1/verify") }
        // The pause leaves room for a renewal sign request to appear; exactly one sign request
        // means none came.
        Thread.sleep(500)
        assertEquals(1, signRequests())
    }

    @Test
    fun refusedEnrolmentStoresNothingAndIsAskedAgainLater() {
        backOffice.setRefuseEnrolment(true)
        var enrolled: EcrPki? = null
        val pki = EcrPki(model, model.applicationContext, backOffice.url() + BackOffice.PKI, model.keyStore) { enrolled = it }
        idleMainUntil { signRequests() == 1 }
        // Waits for anything following the refusal to run before checking that nothing was stored.
        Thread.sleep(500)

        assertNull(enrolled)
        assertNull(pki.getCertificate())
        assertEquals("", storedIdentity())
        assertFalse(model.isPkiInitialized())

        // the program retries after EcrPki.RETRY_TIME; once the back office signs, the device is enrolled
        backOffice.setRefuseEnrolment(false)
        // The timeout is the retry delay plus a 10 s margin for the second request and its answer.
        idleMainUntil(timeoutMillis = EcrPki.RETRY_TIME + 10_000) { enrolled != null }
        // One refused request plus the one retried request.
        assertEquals(2, signRequests())
        assertTrue(storedIdentity()!!.isNotEmpty())
        assertEquals(backOffice.identityOf(pki.getCertificate()!!), storedIdentity())
    }

    @Test
    fun anEcKeyPairSignsItsRequestWithEs256() {
        // A 256-bit EC key matches ES256's ECDSA with SHA-256.
        val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val request = CertificateRequestBuilder(keyPair, DistinguishedNameImpl("CN=ec"), SignatureAlgorithm.ES256).build()
        // The request's own signature must check out with the public half of the key that built
        // it.
        assertTrue(request.isSignatureValid(JcaContentVerifierProviderBuilder().build(keyPair.public)))
    }
}
