package welroren.secsignerext;

import welroren.bo.Contact;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Responsible for persisting a contact.
 */
public class InsertContactRequest extends SecPKIRequest {

    /** Serialization runtime ID. */
    private static final long serialVersionUID = 100006L;

    /** The contact. */
    private Contact contact;


    /**
     * Sets the contact.
     *
     * @param pContact the contact
     */
    public void setContact(Contact pContact) {
        // Keeps the given object itself. Null is accepted without a check.
        this.contact = pContact;
    }

    /**
     * Returns the name of the request.
     *
     * @return the name of the request
     */
    @Override
    public String getRequestName() {
        // Fixed name returned by every instance of this request.
        return "welroren.secappserver.pki.PKIUserSecAppServer.reqInsertContact";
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
        // Always pairs this request with an InsertContactResponse that holds the given code and
        // text.
        return new InsertContactResponse(pError, pErrorText);
    }

}
