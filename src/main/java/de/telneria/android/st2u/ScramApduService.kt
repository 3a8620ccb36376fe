/*
 * Drives the exchange through two lateinit fields, the current handler and state, which onCreate
 * must fill before any APDU arrives. processCommandApdu blocks on the handler's e_2 result, then
 * either adopts the returned handler and state or, on Failure, resets to
 * ScramVersionRequestHandler with a state rebuilt from the saved login; deactivation resets the
 * same way.
 */
package de.telneria.android.st2u

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.util.Log

import de.telneria.android.st2u.requests.RequestHandler
import de.telneria.android.st2u.requests.Response
import de.telneria.android.st2u.requests.ScramVersionRequestHandler

/**
 * Started by Android when a reader selects the app's AID. Each command APDU goes to the current
 * handler, and its response decides the next one.
 */
class ScramApduService : HostApduService() {
    private lateinit var handler: RequestHandler
    private lateinit var state: ScramState

    override fun onCreate() {
        super.onCreate()
        restart()
    }

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray =
        handler.handle(handler, state, commandApdu).get().also { response ->
            when (response) {
                is Response.Success -> {
                    handler = response.nextHandler
                    state = response.state
                }

                is Response.Failure -> restart()
            }
        }.data

    override fun onDeactivated(reason: Int) = restart()

    private fun restart() {
        handler = ScramVersionRequestHandler()
        state = ScramState(DeviceInfoManager(this), NotificationsManager(this), ResourceProvider(this), readLogin(), { Log.w("ScramApduService", "Unlock ended: $it") })
    }

    /**
     * Gives null when no phoneKey is stored, so state.login is null; a missing certificate becomes
     * an empty string.
     */
    private fun readLogin(): Login? =
        getSharedPreferences("login", MODE_PRIVATE).run {
            getString("phoneKey", null)?.let { Login(it, getString("certificate", null).orEmpty()) }
        }
}
