package welroren.secsignerext;

import welroren.bo.AlertAdmin;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class InsertAlertAdminRequest extends SecPKIRequest {

    /**
     * Serialization runtime ID.
     */
    private static final long serialVersionUID = 100007L;

    /** The alert admin. */
    private AlertAdmin alertAdmin;

    /**
     * Sets the alert admin.
     * @param pAlertAdmin the alert admin
     */
    public void setAlertAdmin(AlertAdmin pAlertAdmin) {
        // Keeps the given object itself. Null is accepted without a check.
        this.alertAdmin = pAlertAdmin;
    }

    /**
     * Returns the name of the request.
     *
     * @return the name of the request
     */
    @Override
    public String getRequestName() {
        // Fixed name returned by every instance of this request.
        return "welroren.secappserver.pki.PKIUserSecAppServer.insertAlertAdmin";
    }

    /**
     * Returns the corresponding response.
     *
     * @param pError     the error code
     * @param pErrorText the error text
     * @return the corresponding response
     */
    @Override
    public SecPKIResponse getErrorResponse(int pError, String pErrorText) {
        // Always pairs this request with an InsertAlertAdminResponse that holds the given code and
        // text.
        return new InsertAlertAdminResponse(pError, pErrorText);
    }

}
