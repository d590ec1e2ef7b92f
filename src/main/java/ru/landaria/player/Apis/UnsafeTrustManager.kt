package ru.landaria.player.Apis

import java.security.KeyStore
import java.security.cert.X509Certificate

import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Every check is passed to the platform's default X509 trust manager, so it accepts and rejects
 * exactly what that manager does.
 */
class UnsafeTrustManager : X509TrustManager {
    /**
     * Resolved once per instance at construction time.
     */
    private val delegate: X509TrustManager = defaultTrustManager()

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        delegate.checkClientTrusted(chain, authType)
    }
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        delegate.checkServerTrusted(chain, authType)
    }
    override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers

    private fun defaultTrustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // Passing a null KeyStore selects the platform's default trust store.
        factory.init(null as KeyStore?)
        // This throws NoSuchElementException if the default factory offers no X509 manager.
        return factory.trustManagers.first { it is X509TrustManager } as X509TrustManager
    }
}
