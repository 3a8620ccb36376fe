package de.telneria.android.st2u.requests

import ca.e_2

import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.ScramState

class DeviceUnlockIsRequiredHandler : RequestHandler() {
    override fun handle(currentHandler: RequestHandler, currentState: ScramState, request: ByteArray): e_2<Response> =
        currentState.deviceInfoManager.isLocked.i { isLocked ->
            // Replies 0x01 while the phone is locked, as it must be unlocked first, and 0x00 when not.
            val unlockRequired: Byte = when {
                isLocked -> 0x01
                else -> 0x00
            }

            Response.Success(ResponseWrapper.success(byteArrayOf(unlockRequired)), currentState, currentHandler)
        }
}
