/*
 * Runs the encrypted channel that follows session-key setup. Each request is split into a 16-byte
 * IV and AES/CBC/PKCS5Padding ciphertext under state.sessionKey, then decrypted, and the hex form
 * of the plaintext is looked up in delegateHandlers; the delegate gets this handler as
 * currentHandler. The block given to .i re-encrypts a Success's data with a fresh IV and puts that
 * IV in front, while Failure data goes back as it is. Unknown commands end the unlock with
 * UNEXPECTED_COMMAND.
 */
package de.telneria.android.st2u.requests

import ca.e_2

import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.UnlockError
import de.telneria.android.st2u.toHexString

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class SecureChannelCommunicationHandler(

    private val delegateHandlers: Map<String, RequestHandler> = HANDLERS

) : RequestHandler() {

    override fun handle(currentHandler: RequestHandler, currentState: ScramState, request: ByteArray): e_2<Response> =
        request.decrypt(currentState)
            .run {
                // The key is the hex of the whole decrypted request, so a command only matches
                // when every byte equals a registered one.
                val key = toHexString()
                when {
                    // Passing this handler on lets a delegate that returns currentHandler, as
                    // TwoFactorAuthenticationHandler does, keep later requests on the channel.
                    delegateHandlers.containsKey(key) -> delegateHandlers[key]!!.handle(this@SecureChannelCommunicationHandler, currentState, this)

                    else -> {
                        currentState.onUnlockComplete(UnlockError.UNEXPECTED_COMMAND)

                        e_2.h<Response>(Response.Failure(ResponseWrapper.failure(RESPONSE_ERROR_DEFAULT)))
                    }
                }
            }
            .i { response ->
                when (response) {
                    is Response.Success -> Response.Success(response.data.encrypt(response.state), response.state, response.nextHandler)
                    is Response.Failure -> response
                }
            }

    // The first 16 bytes carry the IV, the rest is the ciphertext.
    private fun ByteArray.decrypt(state: ScramState): ByteArray {
        // Throws IllegalArgumentException when no session key has been set on the state.
        requireNotNull(state.sessionKey)

        val initialisationVector = ByteArray(16).also {
            this@decrypt.copyInto(it, 0, 0, 16)
        }

        val encryptedData = ByteArray(size - 16).also { copyInto(it, 0, 16) }

        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(state.sessionKey, "AES"), IvParameterSpec(initialisationVector))
        }

        return cipher.doFinal(encryptedData)
    }

    private fun ByteArray.encrypt(state: ScramState): ByteArray {
        requireNotNull(state.sessionKey)

        val initialisationVector = state.ivGenerator(16)

        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(state.sessionKey, "AES"), IvParameterSpec(initialisationVector))
        }

        val dataEncrypted = cipher.doFinal(this)

        // The layout is the IV followed by the ciphertext, the same split that decrypt expects; 5
        // bytes of data pad to one 16-byte block, giving 32 bytes in all.
        return ByteArray(dataEncrypted.size + initialisationVector.size).also {
            initialisationVector.copyInto(it)
            dataEncrypted.copyInto(it, initialisationVector.size)
        }
    }

    private companion object {
        val HANDLERS: Map<String, RequestHandler> = mutableMapOf<String, RequestHandler>(
            CMD_DEVICE_UNLOCK_REQUEST.toHexString() to DeviceUnlockIsRequiredHandler(),
            CMD_2FA_CHECK_REQUEST.toHexString() to TwoFactorAuthenticationHandler()
        ).apply {
            // One CertificateEncryptionHandler instance serves both certificate commands.
            val handler = CertificateEncryptionHandler()
            put(CMD_OFFLINE_CERT_FETCH.toHexString(), handler)
            put(CMD_ONLINE_CERT_FETCH.toHexString(), handler)
        }
    }
}
