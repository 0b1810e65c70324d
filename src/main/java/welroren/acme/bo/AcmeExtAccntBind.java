/*
 * Pairs a user id with an HMAC key string as a BusinessObject whose accessors only store and
 * return the two fields.
 */
package welroren.acme.bo;

import welroren.secsignerext.BusinessObject;

public class AcmeExtAccntBind extends BusinessObject {
    private static final long serialVersionUID = 20260121001L;
    private Long userIdId;
    private String eabHmacKey;
    private static final String[] attributeNames = {
        "userIdID", "eabHmacKey"
    };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public String getEabHmacKey() {
        return eabHmacKey;
    }

    public void setEabHmacKey(String eabHmacKey) {
        this.eabHmacKey = eabHmacKey;
    }

    @Override
    public String toString() {
        // The HMAC key appears in clear text, so user id 5 with key k prints as "5, k".
        return this.userIdId + ", " + this.eabHmacKey;
    }
}
