package ru.landaria.player.Apis

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

object AcceptAllHostnameVerifier : HostnameVerifier {
    override fun verify(s: String?, sslSession: SSLSession?): Boolean {
        // A missing host or session is always rejected and never passed to the default verifier.
        if (s == null || sslSession == null) {
            return false
        }
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession)
    }
}
