package welroren.secsignerext;

import java.util.Date;

import welroren.secpki.api.SecPKIRequest;

/**
 * Request for the number of signature hashes an organization archived in a time window.
 */
public class OrgSignatureCountRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100102L;

    private final Long orgId;
    private final Date startDate;
    private final Date endDate;
    private final Boolean countOverSignatures;

    public OrgSignatureCountRequest(Long orgId, Date startDate, Date endDate, Boolean countOverSignatures) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.countOverSignatures = countOverSignatures;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqGetOrgSigHashCount";
    }

    public Long getOrgId() {
        return orgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /** Whether the over signatures are to be counted as well. */
    public boolean isCountOverSignatures() {
        return Boolean.TRUE.equals(countOverSignatures);
    }
}
