/*
 * Carries the paging, status and search fields for a user, person and certificate list query, sent
 * under the name from getRequestName. Each text setter turns a blank value into null, so a text
 * field is either null or holds at least one non-whitespace character. The three numeric fields
 * are stored exactly as given.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class UserPersonCertListRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100018L;

    /**
     * Page, page size and status are not checked, so null, zero or negative values pass through
     * unchanged.
     */
    private Integer page;
    private Integer pageSize;
    private Integer status;
    private String name;
    private String surname;
    private String email;
    private String phone;
    private String street;
    private String city;
    private String zip;
    private String country;
    private String serial;

    public void setPage(Integer value) {
        page = value;
    }

    public void setPageSize(Integer value) {
        pageSize = value;
    }

    public void setStatus(Integer value) {
        status = value;
    }

    public void setName(String value) {
        // Whitespace-only input such as "   " trims to empty and is stored as null. Non-blank
        // input is kept untrimmed, so " abc " is stored with its spaces, and null stays null.
        if (value != null && value.trim().isEmpty()) {
            value = null;
        }
        name = value;
    }

    public void setSurname(String value) {
        if (value != null && value.trim().isEmpty()) {
            value = null;
        }
        surname = value;
    }

    public void setEmail(String value) {
        if (value != null && value.trim().isEmpty()) {
            value = null;
        }
        email = value;
    }

    public void setPhone(String value) {
        if (value != null && value.trim().isEmpty()) {
            value = null;
        }
        phone = value;
    }

    public void setStreet(String value) {
        if (value != null && value.trim().isEmpty()) {
            value = null;
        }
        street = value;
    }

    public void setCity(String value) {
        if (value != null && value.trim().isEmpty()) {
            value = null;
        }
        city = value;
    }

    public void setZip(String value) {
        if (value != null && value.trim().isEmpty()) {
            value = null;
        }
        zip = value;
    }

    public void setCountry(String value) {
        if (value != null && value.trim().isEmpty()) {
            value = null;
        }
        country = value;
    }

    public void setSerial(String value) {
        if (value != null && value.trim().isEmpty()) {
            value = null;
        }
        // Same blank-to-null rule as the other text setters, so an empty or whitespace-only serial
        // is stored as null.
        serial = value;
    }

    /**
     * Returns the name of the request.
     *
     * @return the name of the request
     */
    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getUserPersonCertList";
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
        // The error code and text are passed to the response unchanged.
        return new UserPersonCertListResponse(pErrorCode, pErrorText);
    }

}
