package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to a {@link PersonDataChoiceRequest}: its status code and message.
 */
public class PersonDataChoiceResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public PersonDataChoiceResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
