package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;

/**
 * Request for the licence report of the server ({@link UserIdManager#getLicenceInformation}).
 */
public class LicenceRequest extends SecPKIRequest {

    private static final long serialVersionUID = 20261218001L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.reqGetLicenceInformation";
    }
}
