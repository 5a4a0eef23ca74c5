package com.torratix.ecrmodel.utils

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object MasterKey {

    // key pair is not in the keystore
    class NoKeyException(message: String? = null) : MasterKeyException(message)
    // use in case of upgrade or downgrade of the encrypted messages
    class UnsupportedCipherTextVersionException(message: String? = null) : MasterKeyException(message)

    // use in case of any error while decrypting
    class DecryptionException(message: String? = null) : MasterKeyException(message)

    // alias in the AndroidKeyStore
    private const val keyName = "ECR.MasterKey"

    private const val rsaKeySize = 2048

    const val TAG = "MasterKey"

    open class MasterKeyException(message: String? = null) : Exception(message)

    /**
     * The pair is read from AndroidKeyStore on every access; the result is null when the alias is
     * missing, or when either the certificate or the private key is absent.
     */
    val keyPair: KeyPair?
    get() {

        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

        var keyPair: KeyPair? = null

        if (keyStore.containsAlias(keyName)) {
            val publicKey = keyStore.getCertificate(keyName)?.publicKey
            val privateKey = keyStore.getKey(keyName, null) as? PrivateKey

            if(publicKey != null && privateKey != null) {
                keyPair = KeyPair(publicKey, privateKey)
            }
        }

        return keyPair;
    }

    fun getPublicKeyBase64(): String? {
        return keyPair?.public?.encoded?.let { publicKey ->
            Base64.encode(publicKey, Base64.NO_WRAP).toString(Charsets.UTF_8)
        }
    }

    /**
     * Creates the key pair, or replaces it under the same alias; anything encrypted for the old
     * key can then no longer be decrypted.
     */
    fun generateKeyPair() {
        val keyPairGenerator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
        val parameterSpec = KeyGenParameterSpec.Builder(
            keyName,
            KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        ).run {
            setKeySize(rsaKeySize)
            setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
            setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
            // PKCS1 must match the RSA/ECB/PKCS1Padding transformation used by encrypt and
            // decrypt.
            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
            build()
        }

        // Initialization parameters for the Key Pair Generator
        keyPairGenerator.initialize(parameterSpec)

        // Generates Key with given spec and saves it to the KeyStore
        keyPairGenerator.generateKeyPair()
    }

        fun encrypt(plaintext: ByteArray): ByteArray {

            // get public key
            val keyPair = keyPair ?: throw NoKeyException()
            val publicKey = keyPair.public

            return encrypt(plaintext, publicKey)
        }

        /**
         * Hybrid scheme: a fresh AES-256 key encrypts the data under GCM, and RSA wraps that key.
         */
        @Throws(NoKeyException::class)
        fun encrypt(plaintext: ByteArray, publicKey: PublicKey): ByteArray {

            val aesCipher: Cipher
            val rsaCipher: Cipher

            // First: Generate symmetric key (32bytes = 256bits)
            val symmetricKeyLength = 256        // symmetric key length in bits
            val keyGenerator = KeyGenerator.getInstance("AES")
            keyGenerator.init(symmetricKeyLength)
            val secretKey = keyGenerator.generateKey()

            // Second: Encrypt the message using symmetric key
            aesCipher = Cipher.getInstance("AES/GCM/NoPadding")
            // With no IV given, the provider generates a random 12-byte GCM IV, which is read back
            // below.
            aesCipher.init(Cipher.ENCRYPT_MODE, secretKey)
            val aesCipherText = aesCipher.doFinal(plaintext)
            val iv = aesCipher.iv

            // Third: Encrypt the symmetric key using publicKey
            val keyPair = keyPair ?: throw NoKeyException()

            rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey)
            val rsaCipherText = rsaCipher.doFinal(secretKey.encoded)

            // Create returning ByteBuffer with:
            //      1. version1 (int)
            //      2. rsaCipherText_length (int)
            //      3. rsaCipherText (rsaCipherText_length bytes)
            //      4. iv (12 bytes)
            //      5. aesCipherText (rest of the buffer)
            val rsaCipherTextLength = rsaCipherText.size  // usually 256 bytes
            val iv_length = 12     // GCM IVs should be 96 bits (12 bytes)
            val aesCipherTextLength = aesCipherText.size

            // With a 2048-bit key: 4 + 4 + 256 + 12 + (plaintext length + 16 bytes of GCM tag).
            val cipherTextBuffer = ByteBuffer.allocate(
                Int.SIZE_BYTES +           // version1 (int32)
                        Int.SIZE_BYTES +           // rsaCipherText_length (int32)
                        rsaCipherTextLength +      // rsaCipherText (rsaCipherTextLength bytes)
                        iv_length +                // iv (12 bytes)
                        aesCipherTextLength        // aesCipherText (rest of the buffer)
            )

            cipherTextBuffer.putInt(version1)
            cipherTextBuffer.putInt(rsaCipherTextLength)        // int32
            cipherTextBuffer.put(rsaCipherText)
            cipherTextBuffer.put(iv)
            cipherTextBuffer.put(aesCipherText)

            // Flip so that the buffer can be read back from position zero up to the written
            // length.
            cipherTextBuffer.flip()

            val result = ByteArray(cipherTextBuffer.limit())
            cipherTextBuffer.get(result, 0, cipherTextBuffer.limit())
            return result
        }

        @Throws(MasterKeyException::class)
        fun decrypt(cipherText: ByteArray): ByteArray {

            // Layout must mirror encrypt: version, RSA length, RSA block, 12-byte IV, then the AES
            // ciphertext and tag.
            val cipherTextBuffer = ByteBuffer.allocate(cipherText.size)
            cipherTextBuffer.put(cipherText)

            cipherTextBuffer.flip()

            // Byte arrays
            lateinit var rsaCipherText: ByteArray
            lateinit var iv: ByteArray
            lateinit var aesCipherText: ByteArray

            // Version of the encryption
            var version: Int

            // Sizes of the ByteArrays to be populated
            var rsaCipherTextLength: Int
            var iv_length: Int
            var aesCipherTextLength: Int

            try {
                // get Version of the stored data
                version = cipherTextBuffer.int
                if(version != version1) throw UnsupportedCipherTextVersionException(
                    "Unsupported version of cipherText '$version'."
                )

                // get rsaCipherText Length
                rsaCipherTextLength = cipherTextBuffer.int
                // The length is read from the input; a negative value throws
                // NegativeArraySizeException, which the BufferUnderflowException catch does not
                // handle.
                rsaCipherText = ByteArray(rsaCipherTextLength)
                cipherTextBuffer.get(rsaCipherText, 0, rsaCipherTextLength)

                // get iv Length
                iv_length = 12      // GCM IVs should be 96 bits (12 bytes)
                iv = ByteArray(iv_length)
                cipherTextBuffer.get(iv, 0, iv_length)

                // get aesCipherText
                aesCipherTextLength = cipherTextBuffer.limit() - cipherTextBuffer.position()
                aesCipherText = ByteArray(aesCipherTextLength)
                cipherTextBuffer.get(aesCipherText, 0, aesCipherTextLength)
            } catch (error: BufferUnderflowException) {
                // failed to deserialize cipher text
                throw MasterKeyException(error.message)
            }

            val keyPair = keyPair ?: throw NoKeyException()

            try {
                val privateKey: PrivateKey = keyPair.private

                // Decrypt symmetric key
                val rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
                rsaCipher.init(Cipher.DECRYPT_MODE, privateKey)
                val secretKeyBytes = rsaCipher.doFinal(rsaCipherText)

                // Decrypt the message
                val aesCipher = Cipher.getInstance("AES/GCM/NoPadding")
                val secretKeySpec = SecretKeySpec(secretKeyBytes, 0, secretKeyBytes.size, "AES")
                // A 128-bit tag matches the provider default used during encryption; tampered data
                // fails here and raises DecryptionException.
                val gcmParameterSpec = GCMParameterSpec(128, iv)
                aesCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmParameterSpec)
                return aesCipher.doFinal(aesCipherText)
            } catch (e: Exception) {
                throw DecryptionException(e.message)
            }
        }

    /**
     * Written first in every ciphertext; decrypt rejects any other value.
     */
    private const val version1 = 1
}
