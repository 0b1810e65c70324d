/*
 * Records one document entry in a workflow history: the history record and document pattern it
 * belongs to, the step's access and sign flags, and the document's name, note, hash and hash
 * algorithm. Once signed, it also holds the signing time, the signature name and hash, and the
 * hash read back from the signature. validate enforces required fields and length limits one at a
 * time and stops at the first failure. documentId is numeric, while pdfDocumentId is held as text.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class WorkflDocHistory extends BusinessObject {
  private static final long serialVersionUID = 20240905001L;

  private static final String[] attributeNames = {
    "workflowHistoryId",
    "wflStepDocSign",
    "wflStepDocAccess",
    "workflDocPatternId",
    "documentNote",
    "documentName",
    "origDocName",
    "documentHash",
    "documentHashAlg",
    "signingTime",
    "signatureName",
    "signatureHash",
    "signatureHashAlg",
    "invalidated",
    "hashFromSig",
    "hashAlgFromSig",
    "signatureTypeId",
    "documentId",
    "pdfDocumentId"
  };

  private Long workflowHistoryId;
  private Boolean wflStepDocSign;
  private Boolean wflStepDocAccess;
  private Long workflDocPatternId;
  private String documentNote;
  private String documentName;
  private String origDocName;
  private String documentHash;
  private String documentHashAlg;
  /**
   * invalidated is a Boolean object, but validate treats null as missing, so it must be set to
   * true or false before validation.
   */
  private Boolean invalidated;
  /**
   * The Date is kept by reference: the getter and setter pass the same object, so changing it
   * afterwards also changes this record.
   */
  private Date signingTime;
  private String signatureName;
  private String signatureHash;
  private String signatureHashAlg;
  /**
   * validate length-checks hashFromSig, but it does not check hashAlgFromSig or the other
   * algorithm fields.
   */
  private String hashFromSig;
  private String hashAlgFromSig;
  private Integer signatureTypeId;
  private Long documentId;
  private String pdfDocumentId;

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  /**
   * Checks run in a fixed order. documentName and documentHash are required and limited to 255
   * characters. The three signature strings are optional and limited to 255, documentNote is
   * optional and limited to 4000, and invalidated is required. For example, a record with a null
   * name and a 300-character hash reports only documentName as REQUIRED.
   */
  @Override
  public void validate() throws MaxLengthException {
    String dn = getDocumentName();
    // Only null counts as missing here, so an empty name passes both the required check and the
    // length check.
    if (dn == null) {
      throw new MaxLengthException(this, "documentName", BoErrorType.REQUIRED);
    }
    if (dn.length() > 255) {
      throw new MaxLengthException(this, "documentName", BoErrorType.TOO_LONG, 255);
    }
    String dh = getDocumentHash();
    if (dh == null) {
      throw new MaxLengthException(this, "documentHash", BoErrorType.REQUIRED);
    }
    if (dh.length() > 255) {
      throw new MaxLengthException(this, "documentHash", BoErrorType.TOO_LONG, 255);
    }
    String sn = getSignatureName();
    // signatureName, signatureHash and hashFromSig may be null; only a non-null value over 255
    // characters fails, such as one of 256 characters.
    if (sn != null && sn.length() > 255) {
      throw new MaxLengthException(this, "signatureName", BoErrorType.TOO_LONG, 255);
    }
    String sh = getSignatureHash();
    if (sh != null && sh.length() > 255) {
      throw new MaxLengthException(this, "signatureHash", BoErrorType.TOO_LONG, 255);
    }
    String hfs = getHashFromSig();
    if (hfs != null && hfs.length() > 255) {
      throw new MaxLengthException(this, "hashFromSig", BoErrorType.TOO_LONG, 255);
    }
    // The note gets the larger limit: 4000 characters pass and 4001 fail.
    String docNote = getDocumentNote();
    if (docNote != null && docNote.length() > 4000) {
      throw new MaxLengthException(this, "documentNote", BoErrorType.TOO_LONG, 4000);
    }
    Boolean invalid = getInvalidated();
    if (invalid == null) {
      throw new MaxLengthException(this, "invalidated", BoErrorType.REQUIRED);
    }
  }

  public Long getWorkflowHistoryId() {
    return workflowHistoryId;
  }

  public void setWorkflowHistoryId(Long workflowHistoryId) {
    this.workflowHistoryId = workflowHistoryId;
  }

  public Boolean getWflStepDocSign() {
    return wflStepDocSign;
  }

  public void setWflStepDocSign(Boolean wflStepDocSign) {
    this.wflStepDocSign = wflStepDocSign;
  }

  public Boolean getWflStepDocAccess() {
    return wflStepDocAccess;
  }

  public void setWflStepDocAccess(Boolean wflStepDocAccess) {
    this.wflStepDocAccess = wflStepDocAccess;
  }

  public Long getWorkflDocPatternId() {
    return workflDocPatternId;
  }

  public void setWorkflDocPatternId(Long workflDocPatternId) {
    this.workflDocPatternId = workflDocPatternId;
  }

  public String getDocumentNote() {
    return documentNote;
  }

  public void setDocumentNote(String documentNote) {
    this.documentNote = documentNote;
  }

  public String getDocumentName() {
    return documentName;
  }

  public void setDocumentName(String documentName) {
    this.documentName = documentName;
  }

  public void setOrigDocName(String origDocName) {
    this.origDocName = origDocName;
  }

  public String getDocumentHash() {
    return documentHash;
  }

  public void setDocumentHash(String documentHash) {
    this.documentHash = documentHash;
  }

  public void setDocumentHashAlg(String documentHashAlg) {
    this.documentHashAlg = documentHashAlg;
  }

  public Boolean getInvalidated() {
    return invalidated;
  }

  public void setInvalidated(Boolean invalidated) {
    this.invalidated = invalidated;
  }

  public Date getSigningTime() {
    return signingTime;
  }

  public void setSigningTime(Date signingTime) {
    this.signingTime = signingTime;
  }

  public String getSignatureName() {
    return signatureName;
  }

  public void setSignatureName(String signatureName) {
    this.signatureName = signatureName;
  }

  public String getSignatureHash() {
    return signatureHash;
  }

  public void setSignatureHash(String signatureHash) {
    this.signatureHash = signatureHash;
  }

  public void setSignatureHashAlg(String signatureHashAlg) {
    this.signatureHashAlg = signatureHashAlg;
  }

  public String getHashFromSig() {
    return hashFromSig;
  }

  public void setHashFromSig(String hashFromSig) {
    this.hashFromSig = hashFromSig;
  }

  public String getHashAlgFromSig() {
    return hashAlgFromSig;
  }

  public void setHashAlgFromSig(String hashAlgFromSig) {
    this.hashAlgFromSig = hashAlgFromSig;
  }

  public void setSignatureTypeId(Integer signatureTypeId) {
    this.signatureTypeId = signatureTypeId;
  }

  public Long getDocumentId() {
    return documentId;
  }

  public void setDocumentId(Long documentId) {
    this.documentId = documentId;
  }

  public String getPdfDocumentId() {
    return pdfDocumentId;
  }

  public void setPdfDocumentId(String pdfDocumentId) {
    this.pdfDocumentId = pdfDocumentId;
  }
}
