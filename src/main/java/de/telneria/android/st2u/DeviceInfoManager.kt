/*
 * Exposes the keyguard's secure-lock and locked flags as deferred e_2 values, so every get rereads
 * the current state.
 */
package de.telneria.android.st2u

import android.app.KeyguardManager
import android.content.Context

import ca.e_2

class DeviceInfoManager(context: Context) {
    private val keyguardManager = context.getSystemService(KeyguardManager::class.java)

    val hasLock: e_2<Boolean> = e_2.d { e_2.h(keyguardManager.isDeviceSecure) }

    val isLocked: e_2<Boolean> = e_2.d { e_2.h(keyguardManager.isKeyguardLocked) }
}
