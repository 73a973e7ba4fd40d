/*
 * Stores a 32-byte secret per device address in SharedPreferences, wrapped with the public half of
 * an RSA key pair held in AndroidKeyStore. Below API 18 there is no keystore, so entries are saved
 * as "raw:" plus Base64 and read back unchanged. Reading reverses whichever form was stored and
 * accepts only results of exactly 32 bytes.
 */
package com.zalroria.remoteunlock

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.util.Base64
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Calendar
import javax.crypto.Cipher
import javax.security.auth.x500.X500Principal

class BluetoothKeys(private val context: Context) {
    private val prefs = context.getSharedPreferences("bluetooth_keys", Context.MODE_PRIVATE)
    private val alias = "RemoteUnlock.Bluetooth.Wrap.v1"

    /**
     * AndroidKeyStore must be loaded with null before aliases can be queried.
     */
    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Creates the RSA pair once under the alias, with a certificate valid for 30 years. Later
     * calls only load the store.
     */
    @Suppress("DEPRECATION")
    private fun ensureKey(): KeyStore {
        // Throws IllegalStateException below API 18. The early return in write keeps that path
        // from reaching this call.
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        return keyStore().also { store ->
            if (!store.containsAlias(alias)) {
                val start = Calendar.getInstance()
                val end = Calendar.getInstance().apply { add(Calendar.YEAR, 30) }
                val spec = KeyPairGeneratorSpec.Builder(context)
                    .setAlias(alias)
                    .setSubject(X500Principal("CN=Remote Unlock"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.time)
                    .setEndDate(end.time)
                    .build()
                KeyPairGenerator.getInstance("RSA", "AndroidKeyStore").apply {
                    initialize(spec)
                    generateKeyPair()
                }
            }
        }
    }

    /**
     * Returns the commit() result and overwrites any existing entry for the same address.
     */
    fun write(address: String, secret: ByteArray): Boolean {
        // Without AndroidKeyStore the secret is stored unwrapped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return prefs.edit().putString(address, "raw:" + Base64.encodeToString(secret, Base64.NO_WRAP)).commit()
        }
        val certificate = ensureKey().getCertificate(alias)
        // Encrypts with the certificate's public key, so only the keystore's private key can
        // unwrap the secret.
        val wrapped = Cipher.getInstance("RSA/ECB/PKCS1Padding").run {
            init(Cipher.ENCRYPT_MODE, certificate.publicKey)
            doFinal(secret)
        }
        return try {
            prefs.edit().putString(address, Base64.encodeToString(wrapped, Base64.NO_WRAP)).commit()
        } finally {
            wrapped.fill(0)
        }
    }

    /**
     * Returns null when no entry exists, the keystore key is missing, or the result is not 32
     * bytes. Decryption exceptions propagate to the caller.
     */
    fun read(address: String): ByteArray? {
        val stored = prefs.getString(address, null) ?: return null
        if (stored.startsWith("raw:")) {
            // The offset 4 skips the "raw:" prefix.
            return Base64.decode(stored.substring(4), Base64.NO_WRAP).takeIf { it.size == 32 }
        }
        val wrapped = Base64.decode(stored, Base64.NO_WRAP)
        return try {
            val key = keyStore().getKey(alias, null) ?: return null
            Cipher.getInstance("RSA/ECB/PKCS1Padding").run {
                init(Cipher.DECRYPT_MODE, key)
                doFinal(wrapped)
            }.takeIf { it.size == 32 }
        } finally {
            wrapped.fill(0)
        }
    }
}
