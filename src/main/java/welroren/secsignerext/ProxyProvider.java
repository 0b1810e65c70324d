package welroren.secsignerext;

import welroren.http.TCPHostPort;

/**
 * Access to {@link TCPHostPort} without direct access to the proxy configs.
 */
public interface ProxyProvider {
    /**
     * Receive proxies to find a network path between two parties.
     * @param url URL for which the proxy is needed.
     * @return one or more proxy to cover potentially different
     * network paths between the source URL and destination URL.
     */
    TCPHostPort[] getProxies(String url);

    /**
     * Get proxy password from user.
     * @param proxy proxy for which we need a credential.
     * @param prompt additional comment from the proxy to be displayed to the user.
     * @return a pair of user/password.
     * @throws ServiceException in case of trouble with the UI.
     */
    String[] getCredentials(TCPHostPort proxy, String prompt) throws ServiceException;

    /**
     * Wipe out password.
     * @param proxy proxy of which we want to clear the password.
     * @param prompt additional comment from the proxy to be displayed to the user.
     * @throws ServiceException in case of trouble with the UI.
     */
    void clearCredentials(TCPHostPort proxy, String prompt) throws ServiceException;
}
