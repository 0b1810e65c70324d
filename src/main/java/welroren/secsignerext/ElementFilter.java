package welroren.secsignerext;

/**
 * Interface for filters accepting or rejecting X.509 certificates.
 */

public interface ElementFilter {

    /**
     * Checks whether the given certificate matches the filter criteria.
     * 
     * @return <code>true</code> If the certificate is accepted by the filter.
     */
    public boolean accepts(X509Cert cert);
}
