/*
 * Answers with the saved certificate, parsed from hex into bytes and followed by status 9000, and
 * keeps the exchange at its current step.
 */
package de.telneria.android.st2u.requests

import ca.e_2

import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.toByteArray

/** Replies the login's certificate, which the secure channel encrypts. */
class CertificateEncryptionHandler : RequestHandler() {
    /**
     * requireNotNull throws when no login is saved.
     */
    override fun handle(currentHandler: RequestHandler, currentState: ScramState, request: ByteArray): e_2<Response> =
        e_2.h(Response.Success(ResponseWrapper.success(requireNotNull(currentState.login).certificate.toByteArray()), currentState, currentHandler))
}
