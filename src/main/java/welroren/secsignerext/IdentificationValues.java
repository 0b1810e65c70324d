package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

/**
 * The values a person registers with at a remote signature provider for an identification: the
 * phone numbers sign-me sends the SMS to and the street address, as posted with the request
 * (the ID of the provider the request is for included).
 */
public class IdentificationValues {

    private Long requestId;
    private String mobilePhoneNr;
    private String landlineNr;
    private String address1;

    /** The ID of the remote signature provider the request is for. */
    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public String getMobilePhoneNr() {
        return mobilePhoneNr;
    }

    public void setMobilePhoneNr(String mobilePhoneNr) {
        this.mobilePhoneNr = mobilePhoneNr;
    }

    public String getLandlineNr() {
        return landlineNr;
    }

    public void setLandlineNr(String landlineNr) {
        this.landlineNr = landlineNr;
    }

    /** The street address line. */
    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    /**
     * The values as sign-me person data: mobilephone, landlinephone and street; values not given
     * are left out.
     */
    public PersonData toPersonData() {
        final Map<String, Object> values = new HashMap<>();
        if (null != mobilePhoneNr) {
            values.put("mobilephone", mobilePhoneNr);
        }
        if (null != landlineNr) {
            values.put("landlinephone", landlineNr);
        }
        if (null != address1) {
            values.put("street", address1);
        }
        return new PersonData(values);
    }
}
