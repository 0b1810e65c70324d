package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.workflow.bo.DataItem;

public class InsertDataItemRequest extends SecPKIRequest {

    /** Serialization runtime ID. */
    private static final long serialVersionUID = 100006L;

    private DataItem dataItem;

    public void setDataItem(DataItem pDataItem) {
        // Keeps the given object itself, and the getter returns that same object.
        this.dataItem = pDataItem;
    }

    public DataItem getDataItem() {
        return dataItem;
    }

    @Override
    public String getRequestName() {
        // Fixed name returned by every instance of this request.
        return "welroren.secappserver.pki.PKIUserSecAppServer.reqInsertDataItem";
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
        // Always pairs this request with an InsertDataItemResponse.
        return new InsertDataItemResponse(pErrorCode, pErrorText);
    }

}
