package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class UserIdForExtSecSignIdRequest extends SecPKIRequest {

    /**
     * Changing this value makes instances serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 100001L;

    private String extSecSignId;

    /**
     * A String here, while InsertExtSecSignIdRequest holds the same name as a Long.
     */
    private String secSignId;

    /**
     * Stays 0 when setVersion is never called.
     */
    private int version;

    public void setExtSecSignId(String extSecSignId) {
        this.extSecSignId = extSecSignId;
    }

    public void setSecSignId(String secSignId) {
        this.secSignId = secSignId;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Returns the name of the request.
     *
     * @return the name of the request
     */
    @Override
    public String getRequestName() {
        // Fixed name returned by every instance of this request.
        return "welroren.secappserver.pki.PKIUserSecAppServer.getUserIdForExtSecSignId";
    }

    /**
     * Returns the corresponding response.
     *
     * @param pErrorCode the error code
     * @param pErrorText the error text
     * @return the corresponding response
     */
    @Override
    public SecPKIResponse getErrorResponse(int pErrorCode, String pErrorText) {
        // Always pairs this request with a UserIdForExtSecSignIdResponse.
        return new UserIdForExtSecSignIdResponse(pErrorCode, pErrorText);
    }

}
