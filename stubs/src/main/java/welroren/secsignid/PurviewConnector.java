package welroren.secsignid;

import java.io.IOException;

/**
 * Stands in for the Java side of the native Microsoft Purview connector library
 * ("PurviewConnector", loaded by GraphApiClient with System.loadLibrary), which removes the
 * Purview (Azure Information Protection) protection of a PDF. The native library is not available
 * here: loading it fails, and without it this binding cannot decrypt anything.
 */
public final class PurviewConnector {

    private PurviewConnector() {
    }

    /**
     * Decrypts a Purview protected document.
     *
     * @param aadrmToken     access token for the rights management service (aadrm.com)
     * @param purviewToken   access token for the Purview policy service
     * @param clientId       the client the document is decrypted for
     * @param document       the protected document
     * @param appClientId    the application's own client id
     * @return the decrypted document
     */
    public static native byte[] decrypt(String aadrmToken, String purviewToken, String clientId, byte[] document,
            String appClientId) throws IOException;
}
