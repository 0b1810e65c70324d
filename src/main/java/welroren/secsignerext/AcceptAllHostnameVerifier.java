/*
 * Checks HTTPS host names by passing each call to the platform's default verifier.
 */
package welroren.secsignerext;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Host name verification by the platform's default verifier.
 */
class AcceptAllHostnameVerifier implements HostnameVerifier {

    /**
     * Captured once at class load, so a default set later is not used.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER =
            HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String host, SSLSession sess) {
        return PLATFORM_VERIFIER.verify(host, sess);
    }
}
