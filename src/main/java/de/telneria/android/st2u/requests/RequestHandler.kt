package de.telneria.android.st2u.requests

import ca.e_2

import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.toByteArray

/**
 * One step of the exchange. currentHandler is the handler that the state machine is at, which a
 * delegate of the secure channel hands on as the next step.
 */
abstract class RequestHandler {
    abstract fun handle(currentHandler: RequestHandler, currentState: ScramState, request: ByteArray): e_2<Response>
}

/** data is the reply APDU. A Success moves on to nextHandler with state, a Failure starts again. */
sealed class Response(val data: ByteArray) {
    class Success(data: ByteArray, val state: ScramState, val nextHandler: RequestHandler) : Response(data)

    class Failure(data: ByteArray) : Response(data)
}

val RESPONSE_ERROR_DEFAULT = "6F00".toByteArray()

// The decrypted commands of the secure channel.
val CMD_DEVICE_UNLOCK_REQUEST = "01".toByteArray()

val CMD_2FA_CHECK_REQUEST = "02".toByteArray()

val CMD_OFFLINE_CERT_FETCH = "03".toByteArray()

val CMD_ONLINE_CERT_FETCH = "04".toByteArray()
