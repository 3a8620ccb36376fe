/*
 * Plays the reader against ScramApduService under Robolectric: openChannel runs the select, pRand
 * and proof steps and derives the same HKDF session key, and secure wraps commands in AES-CBC with
 * the IV prepended. Keyguard and notification shadows steer the handlers, and ShadowLog captures
 * each logged UnlockError.
 */
package de.telneria.android.st2u

import android.app.KeyguardManager
import android.app.NotificationManager

import at.favre.lib.hkdf.HKDF

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ScramApduServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Initialisers run in order, so the login is committed before setupService calls onCreate,
     * whose restart reads it.
     */
    private val service = app.getSharedPreferences("login", 0).edit().putString("phoneKey", KEY).putString("certificate", "C0FFEE").commit()
        .let { Robolectric.setupService(ScramApduService::class.java) }

    private fun send(request: ByteArray) = service.processCommandApdu(request, null)

    private fun hmac(data: ByteArray) = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(KEY.toByteArray(), algorithm))
        doFinal(data)
    }

    // Opens the secure channel as a reader does and gives the session key.
    private fun openChannel(): ByteArray {
        assertEquals("059000", send(SELECT.toByteArray()).toHexString())
        // The select answers 05 and 9000; an empty APDU then returns pRand plus the status word.
        val pRand = send(byteArrayOf()).copyOf(16)
        val rRandom = ByteArray(16) { 7 }
        // Six zero bytes, rRandom and the proof HMAC(phoneKey, pRand) make 54 bytes; the phone
        // must answer HMAC(phoneKey, rRandom) and 9000.
        assertEquals(hmac(rRandom).toHexString() + "9000", send(ByteArray(6) + rRandom + hmac(pRand)).toHexString())
        // Salt pRand, key material the phone key, info rRandom, 16 bytes out.
        return HKDF.fromHmacSha256().extractAndExpand(pRand, KEY.toByteArray(), rRandom, 16)
    }

    private fun ByteArray.cipher(mode: Int, iv: ByteArray) =
        Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(mode, SecretKeySpec(this@cipher, "AES"), IvParameterSpec(iv)) }

    private fun secure(sessionKey: ByteArray, command: String): String {
        val iv = ByteArray(16)
        val reply = send(iv + sessionKey.cipher(Cipher.ENCRYPT_MODE, iv).doFinal(command.toByteArray()))
        // A two-byte reply is a bare status word, sent unencrypted on failure.
        if (reply.size == 2) return reply.toHexString()
        // Otherwise a 16-byte IV precedes the ciphertext, whose plaintext ends in 9000.
        return sessionKey.cipher(Cipher.DECRYPT_MODE, reply.copyOf(16)).doFinal(reply, 16, reply.size - 16).toHexString()
    }

    @Test
    fun unlocksThroughTheSecureChannel() {
        keyguard.setIsDeviceSecure(true)
        keyguard.setKeyguardLocked(true)
        val sessionKey = openChannel()
        // Secured and locked, 01 answers 01 and 02 answers 00; unlocking flips both.
        assertEquals("019000", secure(sessionKey, "01"))
        assertEquals("009000", secure(sessionKey, "02"))
        keyguard.setKeyguardLocked(false)
        assertEquals("009000", secure(sessionKey, "01"))
        assertEquals("019000", secure(sessionKey, "02"))
        assertEquals("C0FFEE9000", secure(sessionKey, "03"))
    }

    @Test
    fun failuresEndTheUnlockAndStartAgainAtTheSelect() {
        assertEquals("6F00", send(SELECT.dropLast(2).toByteArray()).toHexString())
        send(SELECT.toByteArray())
        send(byteArrayOf())
        // 54 zero bytes fail the proof check; the 53 bytes below log UNEXPECTED_COMMAND.
        assertEquals("6F00", send(ByteArray(54)).toHexString())
        send(SELECT.toByteArray())
        send(byteArrayOf())
        assertEquals("6F00", send(ByteArray(53)).toHexString())
        assertEquals("6F00", secure(openChannel(), "05"))
        keyguard.setIsDeviceSecure(false)
        // With no secure lock, 02 fails with PHONE_LOCK_MISSING and posts one notification.
        assertEquals("6F00", secure(openChannel(), "02"))
        assertEquals(1, notifications.allNotifications.size)
        notifications.setNotificationsEnabled(false)
        // With notifications off, the same failure logs nothing, so the list ends at five.
        assertEquals("6F00", secure(openChannel(), "02"))
        assertEquals(
            listOf("UNEXPECTED_COMMAND", "READER_PROOF_VALIDATION", "UNEXPECTED_COMMAND", "UNEXPECTED_COMMAND", "PHONE_LOCK_MISSING"),
            ShadowLog.getLogsForTag("ScramApduService").map { it.msg.substringAfter(": ") }
        )
    }

    private companion object {
        const val KEY = "00112233445566778899AABBCCDDEEFF"
        const val SELECT = "00A4040010ADEDE7BC6D81C8938523ED7142EA1FA400"
    }
}
