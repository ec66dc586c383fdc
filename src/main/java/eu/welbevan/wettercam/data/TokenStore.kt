/*
 * Stores one secret string encrypted with an AES-256 GCM key kept in the Android Keystore under
 * keyAlias, with the origin string as AAD. setToken writes the Base64 ciphertext, the IV and a
 * format marker together; getToken must get the same origin to decrypt them, and clear removes all
 * three. Entries without the marker are decrypted without AAD and then rewritten in the marked
 * format.
 */
package eu.welbevan.wettercam.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.core.content.edit
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.text.Charsets

/**
 * Speichert das Home-Assistant-Token verschlüsselt im Gerät.
 *
 * Aufbau:
 * - Ein AES-256-Schlüssel wird im Android Keystore erzeugt.
 * - Der Token wird mit AES/GCM verschlüsselt (Origin als AAD) und zusammen mit dem IV in einem
 *   gewöhnlichen SharedPreferences-Eintrag abgelegt.
 */
class TokenStore(
    context: Context,
    prefsName: String = "wettercam_secure",
    private val keyAlias: String = KEY_ALIAS,
) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * A blank value clears the entry instead of being stored, so afterwards hasToken is false and
     * getToken returns an empty string.
     */
    fun setToken(plain: String, origin: String) {
        if (plain.isBlank()) {
            clear()
            return
        }
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, getOrCreateKey())
            // Origin als AAD: der Ciphertext lässt sich nur für denselben Origin entschlüsseln.
            updateAAD(origin.toByteArray(Charsets.UTF_8))
        }
        // No IV is passed to init, so the cipher generates one; it is read after init and stored
        // next to the ciphertext because decryption needs it.
        val iv = cipher.iv
        // The 128-bit tag makes the output 16 bytes longer than the input; for example, a 40-byte
        // token gives 56 bytes before Base64.
        val ciphertext = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        prefs.edit {
            putString(KEY_CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            putString(KEY_IV, Base64.encodeToString(iv, Base64.NO_WRAP))
            // Marker für neue origin-gebundene Ciphertexts; alte ohne dieses Feld bleiben lesbar.
            putInt(KEY_FORMAT, FORMAT_MIT_URSPRUNG)
        }
    }

    /**
     * Returns an empty string when nothing is stored, when the key entry is missing, or when
     * decryption fails; only the failure case also erases the stored values.
     */
    fun getToken(origin: String): String {
        val ciphertext = prefs.getString(KEY_CIPHERTEXT, null) ?: return ""
        val iv = prefs.getString(KEY_IV, null) ?: return ""
        // Legacy ciphertexts (no marker field) stay decryptable; new ones (marker present) always decrypt with origin-bound AAD.
        val istNeuesFormat = prefs.getInt(KEY_FORMAT, 0) == FORMAT_MIT_URSPRUNG

        val ergebnis = runCatching {
            val schlüsselstore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            // These returns leave getToken directly, so a missing key gives an empty string
            // without clearing the stored ciphertext.
            val eintrag = schlüsselstore.getEntry(keyAlias, null) as? KeyStore.SecretKeyEntry
                ?: return ""
            val schlüssel = eintrag.secretKey
                ?: return ""

            val initialisierungsVektor = Base64.decode(iv, Base64.NO_WRAP)
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.DECRYPT_MODE, schlüssel, GCMParameterSpec(GCM_TAG_BITS, initialisierungsVektor))
                // If this origin differs from the one passed to setToken, the tag check makes
                // doFinal throw.
                if (istNeuesFormat) updateAAD(origin.toByteArray(Charsets.UTF_8))
            }
            String(
                cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP)),
                Charsets.UTF_8,
            )
        }
        // The rewrite uses the caller's origin, so from then on the migrated entry is bound to it.
        ergebnis.onSuccess { klartext ->
            // Legacy ciphertexts are rewritten in the origin-bound format on the first successful read.
            if (!istNeuesFormat && klartext.isNotEmpty()) setToken(klartext, origin)
        }
        // Any exception, such as a tag mismatch or bad Base64, removes the ciphertext, the IV and
        // the marker.
        return ergebnis.getOrElse { clear(); "" }
    }

    fun clear() {
        prefs.edit {
            remove(KEY_CIPHERTEXT)
            remove(KEY_IV)
            remove(KEY_FORMAT)
        }
    }

    /**
     * Checks only that a ciphertext is present, not that it still decrypts.
     */
    val hasToken: Boolean
        get() = !prefs.getString(KEY_CIPHERTEXT, null).isNullOrBlank()

    /**
     * The key spec allows only GCM without padding, which matches TRANSFORMATION.
     */
    private fun getOrCreateKey(): SecretKey {
        val schlüsselstore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (schlüsselstore.getEntry(keyAlias, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "wettercam_ha_token"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val KEY_CIPHERTEXT = "ha_token_ct"
        private const val KEY_IV = "ha_token_iv"
        private const val KEY_FORMAT = "ha_token_format"
        /**
         * A missing marker reads as 0, and such entries are treated as the older format.
         */
        private const val FORMAT_MIT_URSPRUNG = 2
        private const val GCM_TAG_BITS = 128
    }
}
