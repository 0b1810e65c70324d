package welroren.secsignerext;

import java.io.IOException;

/**
 * Checks the certificate chain a server presents for the host name it was reached at.
 */
public interface TrustValidator {

    /**
     * @throws IOException in case of troubles with the I/O.
     */
    void checkServerCertificates(X509Cert[] certChain,String hostName) throws IOException;
}
