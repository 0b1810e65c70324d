package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to a {@link GetRunningSchedulesRequest}: its status code and message.
 */
public class GetRunningSchedulesResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public GetRunningSchedulesResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
