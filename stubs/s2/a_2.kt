// Stand-in for the obfuscated library class s2.a_2: HKDF (RFC 5869), handed on to at.favre.lib:hkdf.
package s2

import at.favre.lib.hkdf.HKDF

class a_2 private constructor(private val hkdf: HKDF) {
    fun b(salt: ByteArray?, inputKeyingMaterial: ByteArray, info: ByteArray?, length: Int): ByteArray =
        hkdf.extractAndExpand(salt, inputKeyingMaterial, info, length)

    companion object {
        fun d() = a_2(HKDF.fromHmacSha256())
    }
}
