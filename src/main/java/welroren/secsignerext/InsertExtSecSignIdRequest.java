package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class InsertExtSecSignIdRequest extends SecPKIRequest {

    /**
     * Changing this value makes instances serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 100001L;

    private Long userId;

    private String extSecSignId;

    /**
     * A Long here, while the lookup requests hold the same name as a String.
     */
    private Long secSignId;

    public void setExtSecSignId(String extSecSignId) {
        this.extSecSignId = extSecSignId;
    }

    public void setSecSignId(Long secSignId) {
        this.secSignId = secSignId;
    }

    /**
     * The IDs are boxed, so each one stays null until it is set.
     */
    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * Returns the name of the request.
     *
     * @return the name of the request
     */
    @Override
    public String getRequestName() {
        // Fixed name returned by every instance of this request.
        return "welroren.secappserver.pki.PKIUserSecAppServer.insertExtSecSignId";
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
        // Always pairs this request with an InsertExtSecSignIdResponse.
        return new InsertExtSecSignIdResponse(pErrorCode, pErrorText);
    }

}
