/*
 * Checks the reader's proof and sets up the session key. A 54-byte request is split into readerId,
 * rRandom and rProof, and rProof must equal HmacSHA256 over pRand, keyed with the login's
 * phoneKey. On a match, hkdf.b gets pRand, that key, rRandom and 16, and its result becomes
 * sessionKey in a state copy that also holds readerId. The reply is the MAC of rRandom, and
 * control passes to SecureChannelCommunicationHandler.
 */
package de.telneria.android.st2u.requests

import ca.e_2

import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.UnlockError
import de.telneria.android.st2u.extractByteArray
import de.telneria.android.st2u.extractInt
import de.telneria.android.st2u.toByteArray

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import s2.a_2

class SessionKeyGenerationHandler : RequestHandler() {
    private val mac = Mac.getInstance(MAC_ALGO)
    private val hkdf = a_2.d()

    override fun handle(currentHandler: RequestHandler, currentState: ScramState, request: ByteArray): e_2<Response> =
        when {
            request.size != SESSION_KEY_REQUEST_SIZE -> {
                currentState.onUnlockComplete(UnlockError.UNEXPECTED_COMMAND)

                e_2.h<Response>(Response.Failure(ResponseWrapper.failure(RESPONSE_ERROR_DEFAULT)))
            }

            // A missing login or pRand yields the default error without calling onUnlockComplete,
            // unlike the size check above.
            currentState.login == null || currentState.pRand == null -> e_2.h<Response>(Response.Failure(ResponseWrapper.failure(RESPONSE_ERROR_DEFAULT)))
            else -> e_2.h(request).i {
                val readerId = it.extractInt(READER_ID_RANGE)
                val rRandom = it.extractByteArray(R_RANDOM_RANGE)
                val rProof = it.extractByteArray(R_PROOF_RANGE)

                val key = currentState.login.phoneKey.toByteArray()
                // The shared mac is re-keyed on each request; doFinal resets it with the same key,
                // so the reply MAC also uses phoneKey.
                mac.init(SecretKeySpec(key, MAC_ALGO))

                val rProofCalculated = mac.doFinal(currentState.pRand)
                if (!rProof.contentEquals(rProofCalculated)) {
                    currentState.onUnlockComplete(UnlockError.READER_PROOF_VALIDATION)
                    Response.Failure(ResponseWrapper.failure(RESPONSE_ERROR_DEFAULT))
                } else {
                    val sessionKey = hkdf.b(currentState.pRand, key, rRandom, 16)

                    Response.Success(
                        ResponseWrapper.success(mac.doFinal(rRandom)),
                        currentState.copy(readerId = readerId, sessionKey = sessionKey),
                        SecureChannelCommunicationHandler()
                    )
                }
            }
        }

    private companion object {
        const val SESSION_KEY_REQUEST_SIZE = 54

        const val MAC_ALGO = "HmacSHA256"

        val READER_ID_RANGE = 2..6

        val R_RANDOM_RANGE = 6..22

        /**
         * This range ends at the request size, so the proof covers the tail of the request.
         */
        val R_PROOF_RANGE = 22..SESSION_KEY_REQUEST_SIZE
    }
}
