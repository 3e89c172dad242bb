/*
 * Checks TLS hostnames: one fixed address is accepted without inspecting the session, and every
 * other hostname goes to the platform's default HostnameVerifier.
 */
package app.api;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class TrustedHostnameVerifier implements HostnameVerifier {

    private static final String INTERNAL_DOMAIN = "203.0.113.10";

    @Override
    public boolean verify(String hostname, SSLSession session) {
        if (INTERNAL_DOMAIN.equals(hostname)) {
            return true;
        }
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
