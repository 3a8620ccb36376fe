/*
 * Reports the phone's screen-lock state over the secure channel. With a screen lock it answers
 * 0x00 when the phone is locked and 0x01 when it is not, keeping currentHandler. Without one, the
 * answer is the default error, and the block given to .e either ends the unlock with
 * PHONE_LOCK_MISSING when notifications are off or sends a notification asking the user to set a
 * screen lock.
 */
package de.telneria.android.st2u.requests

import ca.e_2

import de.telneria.android.st2u.Notification
import de.telneria.android.st2u.R
import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.UnlockError

class TwoFactorAuthenticationHandler : RequestHandler() {
    override fun handle(currentHandler: RequestHandler, currentState: ScramState, request: ByteArray): e_2<Response> =
        currentState.deviceInfoManager.hasLock.f { hasScreenLock ->
            when {
                hasScreenLock -> currentState.deviceInfoManager.isLocked.i { isLocked ->
                    when {
                        // Returning currentHandler leaves the caller in charge of the next
                        // request; when this handler is reached through HANDLERS, that caller is
                        // SecureChannelCommunicationHandler.
                        isLocked -> Response.Success(ResponseWrapper.success(byteArrayOf(0x00)), currentState, currentHandler)
                        else -> Response.Success(ResponseWrapper.success(byteArrayOf(0x01)), currentState, currentHandler)
                    }
                }

                else -> e_2.d { e_2.h(Response.Failure(ResponseWrapper.failure(RESPONSE_ERROR_DEFAULT))) }.e {
                    when {
                        currentState.notificationsManager.isTurnedOff() -> currentState.onUnlockComplete(UnlockError.PHONE_LOCK_MISSING)

                        else -> {
                            currentState.notificationsManager.send(
                                Notification(
                                    currentState.resourceProvider.getString(R.string.set_screen_lock),
                                    currentState.resourceProvider.getString(R.string.set_screen_lock_description),
                                    100
                                )
                            )
                        }
                    }
                }
            }
        }
}
