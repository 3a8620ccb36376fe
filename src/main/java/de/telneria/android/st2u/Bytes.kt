package de.telneria.android.st2u

import java.security.SecureRandom

/** Parses a hex string such as "00A4" into its bytes. */
fun String.toByteArray(): ByteArray = ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }

fun ByteArray.toHexString(): String = joinToString("") { "%02X".format(it) }

/** The range's last index is exclusive. */
fun ByteArray.extractByteArray(range: IntRange): ByteArray = copyOfRange(range.first, range.last)

/** Reads the range as a big-endian number. */
fun ByteArray.extractInt(range: IntRange): Int = extractByteArray(range).fold(0) { value, byte -> (value shl 8) or (byte.toInt() and 0xFF) }

fun randomBytes(size: Int): ByteArray = ByteArray(size).also { SecureRandom().nextBytes(it) }

/** Builds reply APDUs: the data followed by the ISO 7816 status word. */
object ResponseWrapper {
    private val STATUS_OK = byteArrayOf(0x90.toByte(), 0x00)

    fun success(data: ByteArray): ByteArray = data + STATUS_OK

    fun failure(statusWord: ByteArray): ByteArray = statusWord.copyOf()
}
