package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.PersonDataChoice;

/**
 * Request for the person data choices.
 */
public class PersonDataChoiceRequest extends SecPKIRequest {

    /**
     * Changing this value makes instances serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 100009L;
    /**
     * Stays 0 when setMode is never called.
     */
    private int mode;
    private PersonDataChoice[] choices;

    public void setMode(int value) {
        mode = value;
    }

    public void setChoices(PersonDataChoice[] value) {
        // Keeps the given array itself, so later changes by the caller show in this request.
        choices = value;
    }

    /**
     * Returns the name of the request.
     * @return the name of the request
     */
    @Override
    public String getRequestName() {
        // Fixed name returned by every instance of this request.
        return "welroren.secappserver.pki.PKIUserSecAppServer.getPersonDataChoice";
    }

    /**
     * Returns the corresponding response.
     * @param pErrorCode the error code
     * @param pErrorText the error text
     * @return the corresponding response
     */
    @Override
    public SecPKIResponse getErrorResponse(int pErrorCode, String pErrorText) {
        // Always pairs this request with a PersonDataChoiceResponse.
        return new PersonDataChoiceResponse(pErrorCode, pErrorText);
    }

}
