/*
 * Decides whether the SDK is activated by checking an RSA signature over the app's package name,
 * and switches the Firebase Realtime Database online or offline to match. validateLicence is the
 * entry point. It reads a cached signature and timestamp from SecurePreferences. The password for
 * that store is the Base64 certificate of an AndroidKeyStore key pair, which is created on first
 * use. The cached signature is then either verified or replaced by one fetched over Volley. A
 * signature that verifies is written back with the current time and reused for up to 30 days. The
 * shared state is the activated flag, which is written only through setFirebaseOnline and read by
 * isActivated.
 */
package com.alvovia.dropletsdk

import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.alvovia.dropletsdk.Model.ActivationData
import com.google.firebase.database.FirebaseDatabase
import com.securepreferences.SecurePreferences
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.security.Signature
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.RSAKeyGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import javax.security.auth.x500.X500Principal

/**
 * Activation manager
 */
internal object LicenceActivator {
    private val prefsName: String = "com.evmeren.DropletSDK.SecPref"
    private val keyAlias: String = "NOITATELPORDVITCA"
    private val signatureExpiryKey: String = "SigExpiryDate"
    private val signatureKey: String = "Signature"

    private val keyStoreProvider = "AndroidKeyStore"

    /**
     * Starts false and stays false until a signature verifies, so isActivated reads false while a
     * network refresh is still pending.
     */
    private var activated: Boolean = false

    /**
     * Activation flag, reads true if the package is successfully activated.
     */
    fun isActivated() : Boolean {
        return activated
    }

    /**
     * Validates the stored activation, or requests a new one when it is missing, older than 30 days or invalid.
     */
    fun validateLicence() {
        try {
            val activation = loadStoredActivation()
            // The stored long is the time the activation was saved, since storeActivation writes
            // Date().time under signatureExpiryKey, so this is an age check. 1000L * 60 * 60 * 24
            // * 30 = 2,592,000,000 ms, or thirty days. The L keeps the product in Long, because it
            // exceeds Int's maximum of 2,147,483,647. A missing entry reads as 0, the epoch, which
            // is far older than thirty days.
            if (activation == null || Date().time - activation.dateActivated.time > 1000L * 60 * 60 * 24 * 30) {
                getEncodedCertificate()?.let {
                    // Stale entries are removed before refreshing, so a failed refresh leaves
                    // nothing cached and the next call fetches again.
                    val endpointDefaultPreferences = SecurePreferences(DropletBaseApp.getAppContext(), it, prefsName).edit()
                    endpointDefaultPreferences.remove(signatureKey)
                    endpointDefaultPreferences.remove(signatureExpiryKey)
                    endpointDefaultPreferences.apply()
                }
                refreshLicence()
            }
            else {
                if (!verifySignature(activation.signature)) {
                    refreshLicence()
                }
                else {
                    // A cached signature that verifies marks the SDK active without any network
                    // call.
                    setFirebaseOnline(true)
                }
            }
        }
        catch (e: Exception) {
            // Any failure while reading or verifying the cache, such as a keystore or Base64
            // error, falls back to a network refresh instead of reaching the caller.
            refreshLicence()
        }
    }

    /**
     * Internal method for fetching a new signature (or attempting to)
     */
    private fun refreshLicence() {
        // The callback runs later, when Volley delivers the response or an error. A null signature
        // means the request failed and leaves the activated flag unchanged.
        requestLicenceStatus { signature ->
            if (signature == null) {
                Log.d("DropletSDK", "ACTIVATION FAILED: PLEASE CHECK LICENCE KEY!")
            }
            else {
                // The flag set here is read on the next line, so a fetched signature is cached
                // only if it verified; a rejected one takes Firebase offline and is not stored.
                setFirebaseOnline(verifySignature(signature))
                if (activated) {
                    storeActivation(signature)
                }
            }
        }
    }

    /**
     * Loads a stored activation (if available)
     */
    private fun loadStoredActivation() : ActivationData? {
        // The certificate string doubles as the SecurePreferences password, so without a key pair
        // the store cannot be opened and there is no cached activation.
        val encCert = getEncodedCertificate() ?: return null

        val securePreferences = SecurePreferences(DropletBaseApp.getAppContext(), encCert, prefsName)
        val sigString = securePreferences.getString(signatureKey, null)
        // 0 is returned when nothing was stored, which gives a timestamp at the epoch.
        val expiryMillis = securePreferences.getLong(signatureExpiryKey, 0)

        try {
            return ActivationData(sigString, Date(expiryMillis))

        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Core signature request. Requests the licence's signature from the activation server
     */
    private fun requestLicenceStatus(callback: (String?) -> Unit) {
            val url = "https://activation.example/licences/android/${Configuration.licenceKey}.json"

            val queue = Volley.newRequestQueue(DropletBaseApp.getAppContext())
            // The whole response body is handed to the callback as the signature string, without
            // parsing.
            val stringRequest = StringRequest(
                    Request.Method.GET, url,
                    Response.Listener<String> { response -> callback(response) },
                    Response.ErrorListener { callback(null) }
            )

            queue.add(stringRequest)
    }

    /**
     * Verifies a signature with the package name
     */
    private fun verifySignature(signature: String) : Boolean {
            // The signature must be a Base64 SHA1withRSA signature over the UTF-8 bytes of this
            // app's package name, made with the private key matching loadPublicKey. A different
            // package name makes verify return false.
            val publicKey = loadPublicKey()
            val packageName = DropletBaseApp.getAppContext().packageName

            val data = Base64.decode(signature, Base64.DEFAULT)

            val sig = Signature.getInstance("SHA1withRSA")
            sig.initVerify(publicKey)
            sig.update(packageName.toByteArray())
            if (sig.verify(data)) {
                return true
            }
            else {
                Log.d("DropletSDK", "ACTIVATION FAILED")
                Log.d("DropletSDK", "PLEASE CHECK YOUR LICENCE KEY")
                return false
            }
    }

    /**
     * Returns the public key used to verify the license signature
     */
    private fun loadPublicKey() : PublicKey {
        // The embedded value is an X.509 SubjectPublicKeyInfo in Base64, the form
        // X509EncodedKeySpec expects.
        val data = Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApQcw7nBXGS+e2dN2jPBYHtZ6mgQhQUK9bp25qPcRkoEXSQElGI7ZiFokYZ4x3yx5IdC/QZ1QZ/H2p5YFcTvntD4dafaJT0mZP3Ps0I5aeRlG8iOfDesxE4g0U5PmBzeUUSZYDj+ZQb9eaB71Exs/yd1dvVO30qA5stK9tx8NJHEERMlP78HeQF+mGF9P+xDzsWDsnElwKMEfL682PyDDu5C0b75VN7NPBbK3jKhIcC9pLn1aWRiy7r7iu3dgQvR2NmQO2PKk2hRHmaBexNt6taYBwWa2/i53mBwQnYvc/AvIpNmh5J9skNhUFUvSqrPPa36fDVwd0QjEuKrKoylyJQIDAQAB", Base64.DEFAULT)
        val spec = X509EncodedKeySpec(data)
        return KeyFactory.getInstance("RSA").generatePublic(spec)
    }


    /**
     * Sets the default locale and the locale of the app resources
     */
    private fun setLocale(locale: Locale) {
        // Changes both the JVM default locale and the configuration of the app resources, so the
        // caller must restore the previous locale afterwards, as loadOrCreateKeyPair does.
        Locale.setDefault(locale)
        val resources = DropletBaseApp.getAppContext().resources
        val config = resources.configuration
        config.locale = locale
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    /**
     * Loads the key pair entry from the AndroidKeyStore, creating it first if it does not exist.
     */
    private fun loadOrCreateKeyPair() : KeyStore.PrivateKeyEntry? {
        val keyStore = KeyStore.getInstance(keyStoreProvider)
        // AndroidKeyStore takes no input stream or password, hence load(null).
        keyStore.load(null)

        if (!keyStore.containsAlias(keyAlias)) {
            // API 23 and above use KeyGenParameterSpec, while older versions use the deprecated
            // KeyPairGeneratorSpec, which needs certificate dates and a subject.
            if (Build.VERSION.SDK_INT >= 23) {
                KeyPairGenerator.getInstance("RSA", keyStoreProvider).apply {
                    initialize(
                            KeyGenParameterSpec.Builder(
                                    keyAlias,
                                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                            )
                                    .setAlgorithmParameterSpec(RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4))
                                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                                    .setUserAuthenticationRequired(false)
                                    .build()
                    )
                }.generateKeyPair()
            }
            else {
                // The key pair is generated with an English locale, then the previous locale is restored
                val oldLocale = Locale.getDefault()
                setLocale(Locale.ENGLISH)


                val startDate = GregorianCalendar()
                val endDate = GregorianCalendar()
                // The generated certificate is valid from now for 25 years.
                endDate.add(Calendar.YEAR, 25)

                // The serial number comes from the alias hash. Math.abs is applied after widening
                // to Long, so even Int.MIN_VALUE becomes positive.
                @Suppress("DEPRECATION")
                val spec: AlgorithmParameterSpec = KeyPairGeneratorSpec.Builder(DropletBaseApp.getAppContext())
                        .setAlias(keyAlias)
                        .setSubject(X500Principal("CN=" + keyAlias))
                        .setSerialNumber(BigInteger.valueOf(Math.abs(keyAlias.hashCode().toLong())))
                        .setStartDate(startDate.time)
                        .setEndDate(endDate.time)
                        .build()

                val kpGenerator = KeyPairGenerator.getInstance("RSA", keyStoreProvider)
                kpGenerator.initialize(spec)
                kpGenerator.genKeyPair()

                setLocale(oldLocale)
            }
        }
        // The store is loaded again so the entry is read after any generation above. The as? cast
        // yields null if the alias holds something other than a private key entry.
        val loadedKeyStore = KeyStore.getInstance(keyStoreProvider)
        loadedKeyStore.load(null)
        return loadedKeyStore.getEntry(keyAlias, null) as? KeyStore.PrivateKeyEntry
    }

    /**
     * Retrieves the certificate used to generate the key pair
     */
    private fun getEncodedCertificate() : String? {
        val keyPair = loadOrCreateKeyPair() ?: return null
        val certificate = keyPair.certificate ?: return null
        // NO_WRAP keeps the encoding on one line, so the same certificate bytes give the same
        // password string on every call.
        return Base64.encodeToString(certificate.encoded, Base64.NO_WRAP)
    }

    /**
     * Stores activation with a signature
     */
    private fun storeActivation(signature: String) {
        getEncodedCertificate()?.let {
            val securePreferences = SecurePreferences(DropletBaseApp.getAppContext(), it, prefsName)
            val editor = securePreferences.edit()

            // The current time is stored rather than an expiry; validateLicence applies the 30-day
            // window when it reads the value back.
            editor.putLong(signatureExpiryKey, Date().time)
            editor.putString(signatureKey, signature)
            editor.apply()
        }
    }

    /**
     * Controls the Firebase network access and the activation flag.
     */
    private fun setFirebaseOnline(online: Boolean) {
        // Activation and database connectivity are tied together: a verified signature keeps
        // Firebase online, and a rejected one takes it offline.
        activated = online
        if (online) {
            FirebaseDatabase.getInstance().goOnline()
        }
        else {
            FirebaseDatabase.getInstance().goOffline()
        }
    }
}
