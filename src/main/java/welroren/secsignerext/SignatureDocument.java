/*
 * A mutable holder carrying one document through the signing steps, from its input (bytes, name,
 * signature type, page, form fields) through the prepared hash or XML signature to the returned
 * signature and its file name. Several accessors are aliases over one field: documentName,
 * documentBytes, formFields, signature, signatureFileName and deliveryInfo are each reachable
 * under two or more names, so writing through any alias changes what all of them return. Arrays
 * and objects are stored and handed back as the same references, and no setter checks its input.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * One document of a signature process: its bytes and name, how it is to be signed (signature
 * type, page, annotations, form fields, signing date), the hash handed to the signer and, once
 * signed, the signature and its file name.
 */
public class SignatureDocument {

    private Long documentId;
    private Long fileId;
    private Long workflowDocId;
    private Long portfolioId;
    private Long stepId;
    private Integer docCount;
    private Integer actionType;
    private Boolean showStatusPage;
    /**
     * This field backs getDocumentName, getFileName and getName and is written by setDocumentName
     * and setFileName.
     */
    private String documentName;
    /**
     * This field backs getDocumentBytes, getContent and getData. Once release has cleared it,
     * totalSize counts this document as 0.
     */
    private byte[] documentBytes;
    private SignatureFileType fileType;
    private SignatureType signatureType;
    private PDFAnnotationDataItem[] annotations;
    private PdfFormFieldItem[] formFields;
    private Boolean readOnlyFormFields;
    private PdfDocument pdfDocument;
    private Integer signaturePage;
    private Date signingDate;
    /**
     * The hash is written together with hashAlgorithm by the two-argument setHash. The
     * one-argument form leaves the algorithm as it was.
     */
    private byte[] hash;
    private HashAlgorithm hashAlgorithm;
    private XmlSignature xmlSignature;
    private String xmlSignatureId;
    /**
     * This field has no setter of its own; only setXmlSignature writes it, from its refId
     * argument.
     */
    private String xmlNodeName;
    private Map<String, Queue<String>> xmlQueues;
    private String formatInfo;
    /**
     * This field backs both getSignatureBytes and getSignedContent, and setSignature and
     * replaceSignature overwrite it in the same way.
     */
    private byte[] signature;
    private String signatureFileName;
    private SmsDeliveryInfo deliveryInfo;

    public SignatureDocument() {
    }

    public SignatureDocument(byte[] documentBytes, String documentName) {
        this.documentBytes = documentBytes;
        this.documentName = documentName;
    }

    /** The summed length of the documents' bytes (documents not loaded yet count 0). */
    public static long totalSize(List<SignatureDocument> documents) {
        // The sum is kept in a long, so many large documents cannot overflow int. For example,
        // lengths 1000, unloaded and 500 give 1500, and a null list gives 0. Each element must be
        // non-null, because its field is read directly.
        long size = 0;
        if (documents != null) {
            for (SignatureDocument document : documents) {
                size += document.documentBytes == null ? 0 : document.documentBytes.length;
            }
        }
        return size;
    }

    /** Drops the bytes and parsed content held for signing. */
    public void release() {
        // Only the content is dropped. Ids, names, the hash, the signature and its file name stay
        // readable after release.
        documentBytes = null;
        pdfDocument = null;
        xmlSignature = null;
    }

    public Long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(Long documentId) {
        this.documentId = documentId;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    /** The id of the stored workflow document whose bytes are loaded when none are held. */
    public Long getWorkflowDocId() {
        return workflowDocId;
    }

    public void setWorkflowDocId(Long workflowDocId) {
        this.workflowDocId = workflowDocId;
    }

    public Long getPortfolioId() {
        return portfolioId;
    }

    public Long getStepId() {
        return stepId;
    }

    public void setPortfolioId(Long portfolioId) {
        this.portfolioId = portfolioId;
    }

    public void setStepId(Long stepId) {
        this.stepId = stepId;
    }

    public void setDocCount(Integer docCount) {
        this.docCount = docCount;
    }

    /** The workflow action type the document is signed with. */
    public Integer getActionTypeCode() {
        return actionType;
    }

    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }

    public void setShowStatusPage(Boolean showStatusPage) {
        this.showStatusPage = showStatusPage;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public String getFileName() {
        return documentName;
    }

    /**
     * This is an alias of setDocumentName and overwrites the same field.
     */
    public void setFileName(String fileName) {
        this.documentName = fileName;
    }

    public String getName() {
        return documentName;
    }

    public byte[] getDocumentBytes() {
        return documentBytes;
    }

    public void setDocumentBytes(byte[] documentBytes) {
        this.documentBytes = documentBytes;
    }

    public byte[] getContent() {
        return documentBytes;
    }

    public byte[] getData() {
        return documentBytes;
    }

    public void setData(byte[] data) {
        this.documentBytes = data;
    }

    public SignatureFileType getFileType() {
        return fileType;
    }

    public void setFileType(SignatureFileType fileType) {
        this.fileType = fileType;
    }

    public SignatureType getSignatureType() {
        return signatureType;
    }

    public void setSignatureType(SignatureType signatureType) {
        this.signatureType = signatureType;
    }

    public PDFAnnotationDataItem[] getAnnotations() {
        return annotations;
    }

    public void setAnnotations(PDFAnnotationDataItem[] annotations) {
        this.annotations = annotations;
    }

    public PdfFormFieldItem[] getFormFields() {
        return formFields;
    }

    public PdfFormFieldItem[] getFormFieldValues() {
        return formFields;
    }

    public void setFormFieldValues(PdfFormFieldItem[] formFields) {
        this.formFields = formFields;
    }

    public Boolean getReadOnlyFormFields() {
        return readOnlyFormFields;
    }

    public boolean isFormFieldsReadOnly() {
        // A null flag reads as false here, while getReadOnlyFormFields returns the null unchanged.
        return Boolean.TRUE.equals(readOnlyFormFields);
    }

    public void setReadOnlyFormFields(Boolean readOnlyFormFields) {
        this.readOnlyFormFields = readOnlyFormFields;
    }

    /** The parsed PDF kept from preparation (for encrypted documents), or null. */
    public PdfDocument getPdfDocument() {
        return pdfDocument;
    }

    public void setPdfDocument(PdfDocument pdfDocument) {
        this.pdfDocument = pdfDocument;
    }

    public Integer getSignaturePage() {
        return signaturePage;
    }

    public void setSignaturePage(Integer signaturePage) {
        this.signaturePage = signaturePage;
    }

    public Date getSigningDate() {
        return signingDate;
    }

    public void setSigningDate(Date signingDate) {
        this.signingDate = signingDate;
    }

    /** The hash (for XML the content) handed to the signer. */
    public byte[] getHash() {
        return hash;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    public void setHash(byte[] hash, HashAlgorithm hashAlgorithm) {
        // The hash and its algorithm are set together so they cannot disagree, as they could after
        // two separate setters.
        this.hash = hash;
        this.hashAlgorithm = hashAlgorithm;
    }

    public HashAlgorithm getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(HashAlgorithm hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public XmlSignature getXmlSignature() {
        return xmlSignature;
    }

    /** Keeps the XML signature prepared for the document and the reference id it was built with. */
    public void setXmlSignature(XmlSignature xmlSignature, String refId) {
        this.xmlSignature = xmlSignature;
        // The refId is stored as xmlNodeName; xmlSignatureId is a separate field set only through
        // setXmlSignatureId.
        this.xmlNodeName = refId;
    }

    public String getXmlSignatureId() {
        return xmlSignatureId;
    }

    public void setXmlSignatureId(String xmlSignatureId) {
        this.xmlSignatureId = xmlSignatureId;
    }

    public String getXmlNodeName() {
        return xmlNodeName;
    }

    public Map<String, Queue<String>> getXmlQueues() {
        return xmlQueues;
    }

    public void setXmlQueues(Map<String, Queue<String>> xmlQueues) {
        this.xmlQueues = xmlQueues;
    }

    /** The sign-me signature type of the document. */
    public void setFormatInfo(String formatInfo) {
        this.formatInfo = formatInfo;
    }

    public String getFormatInfo() {
        return formatInfo;
    }

    public byte[] getSignatureBytes() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public void replaceSignature(byte[] signature) {
        // This does the same as setSignature: the old signature is replaced outright.
        this.signature = signature;
    }

    /** The signed file: the signature (a PDF signature contains the document). */
    public byte[] getSignedContent() {
        return signature;
    }

    public String getSignatureFileName() {
        return signatureFileName;
    }

    public void setSignatureFileName(String signatureFileName) {
        this.signatureFileName = signatureFileName;
    }

    /**
     * This is an alias of getSignatureFileName.
     */
    public String getSignedFileName() {
        return signatureFileName;
    }

    /** The portfolio and step the document is signed in. */
    public SmsDeliveryInfo getSmsDeliveryInfo() {
        return deliveryInfo;
    }

    public SmsDeliveryInfo getWorkflowContext() {
        // This returns the same object as getSmsDeliveryInfo.
        return deliveryInfo;
    }

    public void setDeliveryInfo(SmsDeliveryInfo deliveryInfo) {
        this.deliveryInfo = deliveryInfo;
    }
}
