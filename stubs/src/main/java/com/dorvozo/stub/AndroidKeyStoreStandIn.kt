/*
 * Stand-in for the device's Android Keystore (a device service that the JVM under Robolectric
 * lacks): a JCA provider named "AndroidKeyStore" that keeps secret keys in memory. Its KeyGenerator
 * takes a KeyGenParameterSpec and stores the new AES key under the spec's alias; its KeyStore hands
 * the key back by alias. The app's TokenStore then encrypts with the JVM's own AES/GCM cipher.
 */
package com.dorvozo.stub

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreStandIn {
    /**
     * Keys exist only in this map for the life of the JVM, unlike the Android Keystore, which
     * keeps them on the device.
     */
    internal val keys = ConcurrentHashMap<String, SecretKey>()

    /** Registers the provider once for this JVM. */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) != null) return
        Security.addProvider(object : Provider(NAME, "1.0", "Android Keystore stand-in") {
            init {
                put("KeyStore.$NAME", StoreSpi::class.java.name)
                put("KeyGenerator.AES", AesGeneratorSpi::class.java.name)
            }
        })
    }

    private const val NAME = "AndroidKeyStore"

    class StoreSpi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesGeneratorSpi : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec diperlukan")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec diperlukan")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "KeyGenerator belum diinisialisasi" }
            val generator = KeyGenerator.getInstance("AES", "SunJCE")
            // Only the alias and key size come from the spec; purposes, block modes and padding
            // are ignored, while the Android Keystore enforces them.
            generator.init(if (spec.keySize > 0) spec.keySize else 256)
            // This is a plain SunJCE key with readable bytes, whereas an Android Keystore key
            // returns null from getEncoded.
            return generator.generateKey().also { keys[spec.keystoreAlias] = it }
        }
    }
}
