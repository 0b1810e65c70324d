package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ImportDataItemListRequest extends SecPKIRequest {

    /**
     * Changing this value makes instances serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 100009L;

    private String[] dataItems;

    public void setDataItems(String[] pDataItems) {
        // Keeps the given array itself. Null and empty arrays are both accepted.
        dataItems = pDataItems;
    }

    @Override
    public String getRequestName() {
        // Fixed name returned by every instance of this request.
        return "welroren.secappserver.pki.PKIUserSecAppServer.importDataItemList";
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
        // Always pairs this request with an ImportDataItemListResponse.
        return new ImportDataItemListResponse(pErrorCode, pErrorText);
    }

}
