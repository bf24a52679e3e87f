/*
 * get, save and clear share one lock on the object and work on two preference files, an encrypted
 * one and a plain one. save and clear always remove the plain copy as well. Each stored value is
 * Base64 text of a 12-byte IV followed by the GCM ciphertext and tag, built by encrypt and split
 * again by decrypt. The AES key sits in the Android Keystore under KEY_ALIAS and is created on
 * first use.
 */
package com.dorvozo.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Menyimpan token akses menggunakan Android Keystore dan AES-GCM. Token lama
 * yang tersimpan tanpa enkripsi dipindahkan ke penyimpanan aman saat dibaca.
 */
object TokenStore {
    private const val SECURE_PREFS = "secure_session"
    private const val LEGACY_PREFS = "sesi_pjlp"
    private const val TOKEN_KEY = "token_akses"
    private const val KEY_ALIAS = "absensi_pjlp_session_key_v1"
    /**
     * GCM takes a 12-byte IV and a 128-bit tag; the tag adds 16 bytes to every ciphertext.
     */
    private const val IV_SIZE_BYTES = 12
    private const val GCM_TAG_SIZE_BITS = 128

    @Synchronized
    fun get(context: Context): String? {
        val applicationContext = context.applicationContext
        val aman = applicationContext.getSharedPreferences(SECURE_PREFS, Context.MODE_PRIVATE)
        val terenkripsi = aman.getString(TOKEN_KEY, null)
        // A missing or blank encrypted value falls through to the plain file.
        if (!terenkripsi.isNullOrBlank()) {
            return try {
                decrypt(terenkripsi)
            } catch (_: Exception) {
                aman.edit().remove(TOKEN_KEY).commit()
                applicationContext.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
                    .edit().remove(TOKEN_KEY).commit()
                null
            }
        }

        val lama = applicationContext.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
        val tokenLama = lama.getString(TOKEN_KEY, null)
        if (tokenLama.isNullOrBlank()) return null

        val migrasiBerhasil = try {
            // commit is synchronous, so its Boolean reports whether the encrypted value was
            // written.
            aman.edit().putString(TOKEN_KEY, encrypt(tokenLama)).commit()
        } catch (_: Exception) {
            false
        }
        // The plain copy is removed whether or not migration worked; on failure the caller gets
        // null and no token remains anywhere.
        lama.edit().remove(TOKEN_KEY).commit()
        return if (migrasiBerhasil) tokenLama else null
    }

    @Synchronized
    fun save(context: Context, token: String): Boolean {
        if (token.isBlank()) return false
        val applicationContext = context.applicationContext
        val aman = applicationContext.getSharedPreferences(SECURE_PREFS, Context.MODE_PRIVATE)
        val tersimpan = try {
            aman.edit().putString(TOKEN_KEY, encrypt(token)).commit()
        } catch (_: Exception) {
            false
        }
        // The plain copy is cleared even when the encrypted write fails.
        applicationContext.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
            .edit().remove(TOKEN_KEY).commit()
        return tersimpan
    }

    @Synchronized
    fun clear(context: Context) {
        val applicationContext = context.applicationContext
        applicationContext.getSharedPreferences(SECURE_PREFS, Context.MODE_PRIVATE)
            .edit().remove(TOKEN_KEY).commit()
        applicationContext.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
            .edit().remove(TOKEN_KEY).commit()
    }

    /**
     * The cipher is initialised without an IV, so the Keystore picks a random one; it is read back
     * and prefixed to the output. Example: a 20-byte token gives 36 bytes with tag, 48 with IV,
     * and 64 Base64 characters.
     */
    private fun encrypt(token: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val ciphertext = cipher.doFinal(token.toByteArray(StandardCharsets.UTF_8))
        val iv = cipher.iv
        require(iv.size == IV_SIZE_BYTES) { "Ukuran IV enkripsi tidak valid" }
        return Base64.encodeToString(iv + ciphertext, Base64.NO_WRAP)
    }

    private fun decrypt(encoded: String): String {
        val payload = Base64.decode(encoded, Base64.NO_WRAP)
        // A payload no longer than the IV holds no ciphertext, so it is rejected before the cipher
        // runs.
        require(payload.size > IV_SIZE_BYTES) { "Data token terenkripsi tidak valid" }
        val iv = payload.copyOfRange(0, IV_SIZE_BYTES)
        val ciphertext = payload.copyOfRange(IV_SIZE_BYTES, payload.size)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(GCM_TAG_SIZE_BITS, iv))
        // doFinal verifies the GCM tag and throws on mismatch, which get turns into a wipe.
        return String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8)
    }

    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }
}
