/*
 * Checks an HTTPS peer using the platform's default hostname check.
 */
package app.callnotify

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

/** Checks the TLS session against [host], the name the request is meant for. */
class HostMatchVerifier(private val host: String) : HostnameVerifier {
    /**
     * The hostname argument is ignored; the session is always checked against host.
     */
    override fun verify(hostname: String?, session: SSLSession?): Boolean =
        HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)
}
