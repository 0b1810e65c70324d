package welroren.secsignerext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the data of a signature process.
 */
public class BaseSignatureProcess {

    private String signProcId;
    private byte[] pdfDocument;
    private String fileName;
    protected List<SignatureDocument> documents;

    private Map<String, Object> signerRoles;
    private final Long orgId;
    private Long ownerId;
    private final long creationTime;
    /**
     * The timeout is in seconds and protected, so subclasses can change it. The default is 15 * 60
     * = 900 s.
     */
    protected long timeoutSeconds;
    protected Long stampImprintLayoutId;

    private boolean done;
    private String errorMsg;
    private SmsDeliveryInfo smsDeliveryInfo;

    private Integer smsProcedureType;

    private SignatureType signatureType;
    private SignatureFileType signatureFileType;

    /** Portfolio and portfolio step of the documents; kept after the documents are released. */
    private Long portfolioId;
    private Long stepId;

    /** The workflow action type the signer chose for the process, or null. */
    private Integer chosenActionType;

    /**
     * One shared placeholder that is returned instead of null when no document supplies SMS
     * details.
     */
    @NotNull

    private final static SmsDeliveryInfo EMPTY_INFO = new SmsDeliveryInfo();

    public BaseSignatureProcess(Long orgId) {
        super();

        // An org ID is mandatory. Without it the constructor throws NullPointerException.
        Objects.requireNonNull(orgId, "Cannot create signature process. The org ID is null.");

        this.orgId = orgId;
        // Expiry is measured from construction, not from the last activity.
        creationTime = System.currentTimeMillis();
        timeoutSeconds = 15 * 60; // 15 minutes
    }

    /**
     * This method must be called if the entity is not used anymore to help GC. It releases the documents and clears
     * the PDF document and file name.
     */
    public synchronized void release() {
        // The list itself is kept and emptied, and each document releases its own data first.
        // Other fields, such as the error message and status, are left untouched.
        if (documents != null) {
            // Clean up internal substructures
            documents.forEach(t -> t.release());
            documents.clear();
        }
        pdfDocument = null;
        fileName = null;
    }

    /**
     * Checks whether the process is older than its timeout (15 minutes by default).
     *
     * @return {@code true} if the timeout has passed.
     */
    public boolean isExpired() {
        // The multiplication is done in long arithmetic. Example: created at 1,000,000 ms with 900
        // s, the process is expired after 1,900,000 ms.
        return System.currentTimeMillis() > creationTime + timeoutSeconds * 1000;
    }

    public String getSignProcId() {
        return signProcId;
    }

    /** When the process was created (milliseconds since the epoch). */
    public long getCreationTime() {
        return creationTime;
    }

    public void setSignProcId(String signProcId) {
        this.signProcId = signProcId;
    }

    public Long getOrgId() {
        return orgId;
    }

    /** The user the process is bound to, or null. */
    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    /** The workflow action type of the step the documents are signed in. */
    public Integer getTypeId(Connection conn) {
        return getSmsDeliveryInfo().getTypeId(conn);
    }

    public byte[] getPdfDocument() {
        return pdfDocument;
    }

    public void setPdfDocument(byte[] pdfDocument) {
        this.pdfDocument = pdfDocument;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getStampImprintLayoutId() {
        return stampImprintLayoutId;
    }

    public void setStampImprintLayoutId(Long stampImprintLayoutId) {
        this.stampImprintLayoutId = stampImprintLayoutId;
    }

    public void setSignerRoles(Map<String, Object> signerRoles) {
        this.signerRoles = signerRoles;
    }

    public SignatureType getSignatureType() {
        return signatureType;
    }

    public void setSignatureType(SignatureType signatureType) {
        this.signatureType = signatureType;
    }

    /**
     * Gets the signature file type previously specified by the signing request.
     *
     * @return Specified signature file type or {@code null} if not set.
     */
    public SignatureFileType getSignatureFileType() {
        return signatureFileType;
    }

    /**
     * Sets the signature file type received by the signing request.
     *
     * @param signatureFileType Value being set.
     */
    public void setSignatureFileType(SignatureFileType signatureFileType) {
        this.signatureFileType = signatureFileType;
    }

    public List<SignatureDocument> getDocuments() {
        return documents;
    }

    public SignatureDocument getDocument(int index) {
        // Throws if documents were never set or the index is out of range.
        return documents.get(index);
    }

    /**
     * The ID is compared with both the document ID and the file ID. The first document in list
     * order that matches either one wins.
     */
    public SignatureDocument findDocument(Long docId) {
        if (docId == null) {
            return null;
        }
        if (documents == null) {
            return null;
        }
        for (SignatureDocument sigDoc : documents) {
            if (docId.equals(sigDoc.getDocumentId())) {
                return sigDoc;
            }

            if (docId.equals(sigDoc.getFileId())) {
                return sigDoc;
            }
        }
        return null;
    }

    public void setDocuments(List<SignatureDocument> pdfDocuments) {
        // Copies the list, so later changes to the caller's list have no effect. A null argument
        // throws NullPointerException.
        documents = new ArrayList<SignatureDocument>(pdfDocuments);
        initSmsDeliveryInfo();
        // The documents of one process belong to one portfolio step; the first one names it.
        if (!documents.isEmpty()) {
            portfolioId = documents.get(0).getPortfolioId();
            stepId = documents.get(0).getStepId();
        }
    }

    /** The portfolio of the documents, or null when no document named one. */
    public Long getPortfolioId() {
        return portfolioId;
    }

    /** The portfolio step of the documents, or null when no document named one. */
    public Long getStepId() {
        return stepId;
    }

    /**
     * The collection whose portfolios the process signs (as the documents' delivery info names it),
     * or null for a single portfolio.
     */
    public String getCollectionId() {
        for (SmsDeliveryInfo info : getSmsDeliveryInfos()) {
            if (info != null && info.getCollectionId() != null) {
                return info.getCollectionId();
            }
        }
        return null;
    }

    public Integer getChosenActionType() {
        return chosenActionType;
    }

    public void setChosenActionType(Integer chosenActionType) {
        this.chosenActionType = chosenActionType;
    }

    public int getDocumentCount() {
        if (documents == null) {
            return 0;
        }
        return documents.size();
    }

    /**
     * With a single document, its info is returned as is, even when null or when the recipient
     * wants no SMS. Only with several documents is the list filtered.
     */
    public List<SmsDeliveryInfo> getSmsDeliveryInfos() {
        if (CollectionUtils.isEmpty(documents)) {
            return Collections.emptyList();
        } else if (documents.size() == 1) {
            return Collections.singletonList(documents.get(0).getSmsDeliveryInfo());
        } else {
            // collect the SMS infos which actually want to send an SMS
            return documents
                .stream()
                .map(SignatureDocument::getSmsDeliveryInfo)
                .filter(Objects::nonNull)
                .filter(ObjectUtils.nullSafe(smsDeliveryInfo -> smsDeliveryInfo.getRecipient().wantsSms()))
                .collect(Collectors.toList());
        }
    }
    
    public boolean hasSmsRecipient(Long coupledFileId) {
        // Requires documents to be set and a non-null coupledFileId once any document has SMS
        // details.
        for (SignatureDocument signatureDoc : documents) {
            if (signatureDoc.getSmsDeliveryInfo() != null) {
                if (
                    coupledFileId.equals(
                        BaseDao.idOf(signatureDoc.getSmsDeliveryInfo().getRecipient())
                    )
                ) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Gets representation of SMS details to being eventually sent.
     */
    @NotNull
    private final SmsDeliveryInfo getSmsDeliveryInfo() {
        if (CollectionUtils.isEmpty(documents)) {
            return EMPTY_INFO;
        } else {
            // The first document's info is cached on first use. A cleared document list still
            // yields EMPTY_INFO, because the emptiness check comes first.
            if (smsDeliveryInfo == null) {
                // take first SMS info only for being supposed to be a single
                // SMS being delivered at all
                smsDeliveryInfo
                    = ObjectUtils.defaultIfNull(documents.get(0).getSmsDeliveryInfo(), EMPTY_INFO);
                
            }
            return smsDeliveryInfo;
        }
    }

    /**
     * Initializes {@link #smsDeliveryInfo} in the expectation of only one single document being signed
     * and thus at most one SMS initiated in the context of one signature process.
     */
    private final void initSmsDeliveryInfo() {
        if (CollectionUtils.isEmpty(documents)) {
            // nothing to initialize
        } else {
            // take first SMS info only for being supposed to be a single
            // SMS being delivered at all
            smsDeliveryInfo
                = ObjectUtils.defaultIfNull(documents.get(0).getSmsDeliveryInfo(), EMPTY_INFO);
            
        }
    }
    
    public void setSmsProcedureType(Integer smsProcedureType) {
        this.smsProcedureType = smsProcedureType;
    }
    
    /**
     * Gets the user ID belonging to the mobile number which is responsible for delivery
     * of TAN to authenticate signature.
     */
    public Long getSmsUserId() {
        // Always refers to the first document's recipient.
        return BaseDao.idOf(getSmsDeliveryInfo().getRecipient());
    }
    
    /**
     * Gets the client profile ID belonging to the mobile number which is responsible 
     * for delivery of TAN to authenticate signature.
     */
    public Long getSmsClientProfileId() {
        return BaseDao.idOf(getSmsDeliveryInfo().getClientProfile());
    }
    
    /**
     * Gets SMS procedure type to use for an SMS being sent out for collecting
     * a TAN belonging to the SMS signature procedure.
     * 
     * @param conn JDBC connection
     * @return The explicitly set SMS procedure type or the one of the SMS delivery info.
     */
    public Integer getSmsProcedureType(Connection conn) {
        // An explicitly set type takes precedence over the one from the delivery info.
        if (smsProcedureType != null) {
            return smsProcedureType;
        } else {
            return getSmsDeliveryInfo().getSmsProcedureType(conn);
        }
    }
    
    /**
     * Gets the ACS URL the client is forwarded to proceed with signature.
     * 
     * @return ACS Url.
     */
    public String getAcsUrl() {
        return getSmsDeliveryInfo().getAcsUrl();
    }

    /**
     * Gets whether the affected signature operation has already been completed (successfully or aborted).
     */
    public boolean isDone() {
        return done;
    }

    /**
     * Marks the operation to be done (successfully or aborted) and releases the held data.
     */
    public void markDone() {
        // done is set before release, so it stays true after the data is dropped.
        done = true;
        release();
    }

    /**
     * Marks finishing of process with error message and releases the held data.
     *
     * @param errorMsg Error description. If it is not an empty string it indicates that the process has been
     *                 completed erroneously.
     */
    public void setError(String errorMsg) {
        // Releases the data even for a null or empty message, but hasError is only true for a
        // non-empty one.
        this.errorMsg = errorMsg;
        release();
    }

    /**
     * @return Error message being set using {@link #setError(String)} or {@code null} as a initialized default.
     * */
    public String getError() {
        return errorMsg;
    }

    /**
     * @return {@code true} if unsuccessful processing of the affected signature request has resulted in an error.
     */
    public boolean hasError() {
        return StringUtil.isNotEmpty(getError());
    }

    /**
     * @return {@code true} if unsuccessful processing of the affected signature request has resulted in user-driven
     * cancellation.
     */
    public boolean isCancelled() {
        // The base process is never cancelled. Subclasses decide this from their own state.
        return false;
    }

}
