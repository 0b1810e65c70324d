package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Request for the schedules that are currently running.
 */
public class GetRunningSchedulesRequest extends SecPKIRequest {

    /**
     * Changing this value makes instances serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 100003L;

    /**
     * Returns the name of the request.
     *
     * @return the name of the request
     */
    @Override
    public String getRequestName() {
        // Fixed name returned by every instance; this request carries no data of its own.
        return "welroren.secappserver.pki.ControlSecAppServer.reqGetRunningSchedules";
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
        // Always pairs this request with a GetRunningSchedulesResponse that holds the given code
        // and text.
        return new GetRunningSchedulesResponse(pErrorCode,pErrorText);
    }

}
