/*
 * Models one archived document: the ids of its archive portfolio and of the workflow document it
 * came from, its name and bytes, a download count, signature data with a validation report, and
 * revocation details. defAttributes hands out the attribute names, and some of those names are
 * served by alias accessors that share a field with the plain getter and setter pair. validate
 * enforces the required fields, and isPermanentlyRevoked compares the stored revocation type id
 * with the id of RevocationType.PERMANENT.
 */
package welroren.archive.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;
import welroren.secsignerext.RevocationType;

/**
 * An archived document belonging to an archived portfolio.
 */
public class ArchDocument extends BusinessObject {
    private static final long serialVersionUID = 20220502001L;
    private Long archPortfolioId;
    private Long workflDocumentId;

    private String documentName;
    private byte[] document;
    /**
     * Read and written through both getDownloadCount/setDownloadCount and
     * getDocDownloadCount/setDocDownloadCount, so a write through either pair is seen by the
     * other.
     */
    private Long downloadCount;
    private Boolean hasSignature;
    private Boolean signaturesValid;
    private byte[] signatures;
    /**
     * Shared by the getValidationReportDoc and getValidationRepDoc accessor pairs; the attribute
     * list names it ValidationRepDoc.
     */
    private byte[] validationReportDoc;
    private Long revokedBy;
    private Long revocationType;
    private Date revokedAt;
    private String revocationReason;


    /**
     * Returned as is by defAttributes, so every instance shares this one array and a change to it
     * would affect them all.
     */
    private static final String[] attributeNames = {
        "ArchPortfolioId",
        "WorkflDocumentId",
        "DocumentName",
        "Document",
        "DocDownloadCount",
        "HasSignature",
        "SignaturesValid",
        "Signatures",
        "ValidationRepDoc",
        "revokedBy",
        "revokedAt",
        "revocationReason",
        "revocationType"
    };

    /** {@inheritDoc} */
    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }

    @Override
    public void validate()
        throws MaxLengthException
    {
        // The checks run in this order and stop at the first failure, so each call reports only
        // one missing or over-long field; the download count, signature and revocation fields are
        // not checked at all.
        if(getArchPortfolioId() == null)
            throw new MaxLengthException(this, "ArchPortfolioId", BoErrorType.REQUIRED);

        if(getWorkflDocumentId() == null)
            throw new MaxLengthException(this, "WorkflDocumentId", BoErrorType.REQUIRED);


        String documentName = getDocumentName();
        if(documentName == null)
            throw new MaxLengthException(this, "DocumentName", BoErrorType.REQUIRED);
        // String.length() counts chars: a 255-char name passes, and a 256-char one fails with
        // TOO_LONG.
        if(documentName.length() > 255)
            throw new MaxLengthException(this, "DocumentName", BoErrorType.TOO_LONG);

        
        // Only null is rejected; an empty byte array passes.
        if(getDocument() == null)
            throw new MaxLengthException(this, "Document", BoErrorType.REQUIRED);
        
    }

    public Long getArchPortfolioId() {
        return archPortfolioId;
    }

    public void setArchPortfolioId(Long archPortfolioId) {
        this.archPortfolioId = archPortfolioId;
    }
    
    public Long getWorkflDocumentId() {
        return workflDocumentId;
    }

    public void setWorkflDocumentId(Long workflDocumentId) {
        this.workflDocumentId = workflDocumentId;
    }
    
    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }
    
    public byte[] getDocument() {
        return document;
    }

    public void setDocument(byte[] document) {
        this.document = document;
    }

    public Long getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(Long downloadCount) {
        this.downloadCount = downloadCount;
    }
    
    public Boolean getHasSignature() {
        return hasSignature;
    }

    public void setHasSignature(Boolean hasSignature) {
        this.hasSignature = hasSignature;
    }

    public Boolean getSignaturesValid() {
        return signaturesValid;
    }

    /** The columns DocDownloadCount and ValidationRepDoc, read and written under these names. */
    public Long getDocDownloadCount() {
        return downloadCount;
    }

    public void setDocDownloadCount(Long downloadCount) {
        this.downloadCount = downloadCount;
    }

    public byte[] getValidationRepDoc() {
        return validationReportDoc;
    }

    public void setValidationRepDoc(byte[] validationReportDoc) {
        this.validationReportDoc = validationReportDoc;
    }

    public void setSignaturesValid(Boolean signaturesValid) {
        this.signaturesValid = signaturesValid;
    }

    public byte[] getSignatures() {
        return signatures;
    }

    public void setSignatures(byte[] signatures) {
        this.signatures = signatures;
    }

    public byte[] getValidationReportDoc() {
        return validationReportDoc;
    }

    public void setValidationReportDoc(byte[] validationReportDoc) {
        this.validationReportDoc = validationReportDoc;
    }

	public Long getRevokedBy() {
		return revokedBy;
	}

	public void setRevokedBy(Long revokedBy) {
		this.revokedBy = revokedBy;
	}

	public Date getRevokedAt() {
		return revokedAt;
	}

	public void setRevokedAt(Date revokedAt) {
		this.revokedAt = revokedAt;
	}

	public String getRevocationReason() {
		return revocationReason;
	}

	public void setRevocationReason(String revocationReason) {
		this.revocationReason = revocationReason;
	}

	public Long getRevocationType() {
		return revocationType;
	}

	public void setRevocationType(Long revocationType) {
		this.revocationType = revocationType;
	}

    /**
     * @return true if it is a permanent revoke
     */
    public boolean isPermanentlyRevoked() {
		// Calling equals on the PERMANENT id makes a null revocationType return false instead of
		// throwing; any other type id also gives false.
		return RevocationType.PERMANENT.getDbId().equals(this.revocationType);
	}
}
