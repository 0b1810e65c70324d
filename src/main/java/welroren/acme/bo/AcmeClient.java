/*
 * Holds an ACME client record: a public key as JSON, a numeric binding id and a raw key id. The
 * fields are listed to the BusinessObject base through defAttributes. The public key has a setter
 * but no getter here, so it is read back only through toString.
 */
package welroren.acme.bo;

import java.nio.charset.StandardCharsets;

import welroren.secsignerext.BusinessObject;

public class AcmeClient extends BusinessObject {
    private static final long serialVersionUID = 20260121001L;
    private Long acmeExtAccntBindId;
    private String clientPubKeyJson;
    private byte[] clientKeyId;
    private static final String[] attributeNames = {
        "acmeExtAccntBindId", "clientPubKeyJson", "clientKeyId"
    };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getAcmeExtAccntBindId() {
        return acmeExtAccntBindId;
    }

    public void setAcmeExtAccntBindId(Long acmeExtAccntBindId) {
        this.acmeExtAccntBindId = acmeExtAccntBindId;
    }

    public byte[] getClientKeyId() {
        return clientKeyId;
    }

    public void setClientKeyId(byte[] clientKeyId) {
        this.clientKeyId = clientKeyId;
    }

    public void setClientPubKeyJson(String clientPubKeyJson) {
        this.clientPubKeyJson = clientPubKeyJson;
    }

    @Override
    public String toString() {
        // Prints the JSON, then the binding id, then the key id in parentheses. Key id bytes are
        // decoded as UTF-8, so the bytes 0x61, 0x62 show as (ab), and a null array shows as
        // (null).
        return this.clientPubKeyJson + ", " + this.acmeExtAccntBindId + ", (" + (this.clientKeyId == null ? "null" : new String(this.clientKeyId, StandardCharsets.UTF_8)) + ")";
    }
}
