/*
 * Answers the first request of an unlock exchange: an exact byte match with CMD_ISO_SELECT returns
 * SCRAM_VERSION and moves on to PRandGenerationHandler, while anything else ends the unlock with
 * UNEXPECTED_COMMAND and the default error.
 */
package de.telneria.android.st2u.requests

import ca.e_2

import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.UnlockError
import de.telneria.android.st2u.toByteArray

class ScramVersionRequestHandler : RequestHandler() {
    override fun handle(currentHandler: RequestHandler, currentState: ScramState, request: ByteArray): e_2<Response> =
        when {
            !CMD_ISO_SELECT.contentEquals(request) -> {
                currentState.onUnlockComplete(UnlockError.UNEXPECTED_COMMAND)

                Response.Failure(ResponseWrapper.failure(RESPONSE_ERROR_DEFAULT))
            }

            else -> Response.Success(ResponseWrapper.success(SCRAM_VERSION), currentState, PRandGenerationHandler())
        }.let { e_2.h(it) }

    private companion object {
        val CMD_ISO_SELECT = "00A4040010ADEDE7BC6D81C8938523ED7142EA1FA400".toByteArray()

        val SCRAM_VERSION = byteArrayOf(0x05)
    }
}
