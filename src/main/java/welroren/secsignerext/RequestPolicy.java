/*
 * Decides whether a request may proceed by testing its path against branches in order. Empty or
 * root paths pass, REST paths go to RestAccessControl, and the listed protocol endpoints pass.
 * POST or PATCH to any other path is refused, and all remaining paths go to FileAccessControl with
 * the key storage key.
 */
package welroren.secsignerext;

public class RequestPolicy {


    public static boolean isRequestAllowed(RequestPath rp, IncomingHttpRequest request, Long keyStorageKey){
        boolean isAllowed = true;
        // A null rp is allowed before request is read.
        if (rp == null || rp.isEmptyOrRoot()) {
            isAllowed = true;
        } else if (rp.isRestPath()) {
            isAllowed = RestAccessControl.isRestPathAllowed(rp.getPath());
        } else if (rp.isOpenIdPath() || rp.isSamlIdentityBrokerPath() || rp.isSamlServiceProviderMeta()  || rp.isIdentityBrokerPath() || rp.isSamlPath() || rp.isEidPath() || rp.isMetrics() || rp.isSoap() || rp.isLoginOrOnboardingApi() || rp.isSecPkiApi() || rp.isSecSignAppApi() || rp.isAcmePath()) {
            isAllowed = true;
        } else if (request.isPost() || request.isPatch()) {
            // file requests must not carry a body
            isAllowed = false;
        } else {
            isAllowed = FileAccessControl.isFileAccessAllowed(rp.getPath(), keyStorageKey);
        }

        return isAllowed;
    }
}
