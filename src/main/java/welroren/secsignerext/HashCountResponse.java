package welroren.secsignerext;

import java.util.Date;

import welroren.secpki.api.SecPKIResponse;

/**
 * The number of signature hashes and over signatures archived for an organization up to a date.
 */
public class HashCountResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    private Long sigHashCount;
    private Integer overSignatureCount;
    private Date date;

    public Long getSigHashCount() {
        return sigHashCount;
    }

    public void setSigHashCount(Long sigHashCount) {
        this.sigHashCount = sigHashCount;
    }

    public Integer getOverSignatureCount() {
        return overSignatureCount;
    }

    public void setOverSignatureCount(Integer overSignatureCount) {
        this.overSignatureCount = overSignatureCount;
    }

    /** The date up to which the hashes were counted. */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
