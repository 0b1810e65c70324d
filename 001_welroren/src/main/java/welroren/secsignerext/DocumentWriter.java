package welroren.secsignerext;

import java.io.IOException;

/**
 * A single method receiving certificates and the signing time as text.
 */
public interface DocumentWriter {

    /**
     * @throws IOException in case of troubles with the I/O.
     */
    void checkServerCertificates(X509Cert[] documentContent,String signingTime) throws IOException;
}
