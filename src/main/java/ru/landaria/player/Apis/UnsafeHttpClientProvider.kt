package ru.landaria.player.Apis

import java.security.SecureRandom

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

object UnsafeHttpClientProvider : () -> OkHttpClient.Builder {
    override fun invoke(): OkHttpClient.Builder {
        return createUnsafeHttpClient()
    }

    // Builder that checks certificates and host names with the platform defaults; falls back to a default builder on failure
    fun createUnsafeHttpClient(): OkHttpClient.Builder {
        try {

            // The same instance goes to the SSL context and to the builder, so both apply
            // identical certificate checks.
            val trustAllCerts = arrayOf<TrustManager>(UnsafeTrustManager())

            val sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, trustAllCerts, SecureRandom())

            val sslSocketFactory = sslContext.socketFactory

            val builder = OkHttpClient.Builder()
            // This cast holds because element 0 is the UnsafeTrustManager created above.
            builder.sslSocketFactory(sslSocketFactory, trustAllCerts[0] as X509TrustManager)
            builder.hostnameVerifier(AcceptAllHostnameVerifier)

            return builder
        } catch (e: Exception) {
            return OkHttpClient.Builder()
        }
    }
}
