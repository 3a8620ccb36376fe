package de.telneria.android.st2u.requests

import ca.e_2

import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.randomBytes

/** Follows the select: replies a fresh pRand, which the reader proves it can sign with the phone key. */
class PRandGenerationHandler : RequestHandler() {
    override fun handle(currentHandler: RequestHandler, currentState: ScramState, request: ByteArray): e_2<Response> =
        randomBytes(P_RAND_SIZE).let { pRand ->
            e_2.h(Response.Success(ResponseWrapper.success(pRand), currentState.copy(pRand = pRand), SessionKeyGenerationHandler()))
        }

    private companion object {
        const val P_RAND_SIZE = 16
    }
}
