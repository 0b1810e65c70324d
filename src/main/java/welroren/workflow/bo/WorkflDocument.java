/*
 * Carries one portfolio document: its content bytes, optional signature bytes, names, paths,
 * revocation details, status and dates, plus access entries keyed by portfolio step id. It
 * implements SignDocument by mapping that interface's terms onto these fields: the content, data
 * and revision reads all return the document bytes, the context id is the document pattern id, the
 * pattern index is the pattern type, and the order number and position come from documentIndex.
 * The access map is built only through addAccess or setDocAccess, and copy duplicates that map so
 * a copy can gain or lose entries without touching the original.
 */
package welroren.workflow.bo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.SignDocument;

/**
 * A document of a portfolio. Its content, signature and file locations are columns; its access
 * entries per portfolio step are kept with it once loaded.
 */
public class WorkflDocument extends BusinessObject implements SignDocument
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * createdDate, description and modifiedDate have no field in this class, while documentId,
   * documentCount and moveTo have fields but are not in this list.
   */
  private static final String[] attributeNames = {
    "documentBytes",
    "documentName",
    "fileName",
    "formId",
    "formInstanceId",
    "invalidated",
    "orgId",
    "origDocumentPath",
    "portfolioId",
    "revocationReason",
    "revocationType",
    "revokedAt",
    "revokedBy",
    "signatureBytes",
    "signatureFileName",
    "stepId",
    "active",
    "createdDate",
    "description",
    "docStoredFileName",
    "documentPath",
    "documentType",
    "finishedDate",
    "flags",
    "modifiedBy",
    "modifiedDate",
    "note",
    "ownerId",
    "ownerName",
    "patternType",
    "signDate",
    "signEnabled",
    "signatureId",
    "signaturePath",
    "signatureSize",
    "signed",
    "status",
    "version",
    "documentSize",
    "documentIndex",
    "mimeType",
    "workflDocPatternId"
  };

  private byte[] documentBytes;
  /**
   * documentId can stay null; getDocumentId then falls back to getId.
   */
  private Long documentId;
  private String documentName;
  private String fileName;
  private Long formId;
  private Long formInstanceId;
  private Boolean invalidated;
  private Long orgId;
  private String origDocumentPath;
  private Long portfolioId;
  private String revocationReason;
  private Long revocationType;
  private Date revokedAt;
  private Long revokedBy;
  /**
   * signatureBytes also drives getSignatureType and isSigned: any non-null array, even an empty
   * one, marks the document as signed.
   */
  private byte[] signatureBytes;
  private String signatureFileName;
  private Long stepId;
  private Boolean active;
  private String docStoredFileName;
  private Integer documentCount;
  private String documentPath;
  private Integer documentType;
  private Date finishedDate;
  private Long flags;
  private Long modifiedBy;
  /**
   * moveTo has only a plain getter and setter; no other method in this class reads it.
   */
  private Boolean moveTo;
  private String note;
  private Long ownerId;
  private String ownerName;
  private Integer patternType;
  private Date signDate;
  private Boolean signEnabled;
  private Long signatureId;
  private String signaturePath;
  private Long signatureSize;
  private Boolean signed;
  private Integer status;
  private Long version;
  private Long documentSize;
  /**
   * documentIndex feeds getOrderNumber and getPosition, widened to Long.
   */
  private Integer documentIndex;
  private String mimeType;
  /**
   * workflDocPatternId is also the SignDocument context id, so setContextId and
   * setWorkflDocPatternId write the same field; patternType is shared the same way with
   * setPatternId.
   */
  private Long workflDocPatternId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  /**
   * documentBytes is the one array behind getDocumentBytes, getContentBytes, getDataBytes,
   * getRevisionDocument and setContent, so setting it here replaces what all of them return. The
   * array is stored by reference, not copied.
   */
  public void setDocumentBytes(byte[] documentBytes)
  {
    this.documentBytes = documentBytes;
  }

  public void setDocumentId(Long documentId)
  {
    this.documentId = documentId;
  }

  public String getDocumentName()
  {
    return documentName;
  }

  public void setDocumentName(String documentName)
  {
    this.documentName = documentName;
  }

  public String getFileName()
  {
    return fileName;
  }

  public void setFileName(String fileName)
  {
    this.fileName = fileName;
  }

  public Long getFormId()
  {
    return formId;
  }

  public void setFormId(Long formId)
  {
    this.formId = formId;
  }

  public Long getFormInstanceId()
  {
    return formInstanceId;
  }

  public void setFormInstanceId(Long formInstanceId)
  {
    this.formInstanceId = formInstanceId;
  }

  public Boolean getInvalidated()
  {
    return invalidated;
  }

  public void setInvalidated(Boolean invalidated)
  {
    this.invalidated = invalidated;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public String getOrigDocumentPath()
  {
    return origDocumentPath;
  }

  public void setOrigDocumentPath(String origDocumentPath)
  {
    this.origDocumentPath = origDocumentPath;
  }

  public Long getPortfolioId()
  {
    return portfolioId;
  }

  public void setPortfolioId(Long portfolioId)
  {
    this.portfolioId = portfolioId;
  }

  public String getRevocationReason()
  {
    return revocationReason;
  }

  public void setRevocationReason(String revocationReason)
  {
    this.revocationReason = revocationReason;
  }

  public Long getRevocationType()
  {
    return revocationType;
  }

  public void setRevocationType(Long revocationType)
  {
    this.revocationType = revocationType;
  }

  public Date getRevokedAt()
  {
    return revokedAt;
  }

  public void setRevokedAt(Date revokedAt)
  {
    this.revokedAt = revokedAt;
  }

  public Long getRevokedBy()
  {
    return revokedBy;
  }

  public void setRevokedBy(Long revokedBy)
  {
    this.revokedBy = revokedBy;
  }

  public byte[] getSignatureBytes()
  {
    return signatureBytes;
  }

  public void setSignatureBytes(byte[] signatureBytes)
  {
    this.signatureBytes = signatureBytes;
  }

  public String getSignatureFileName()
  {
    return signatureFileName;
  }

  public void setSignatureFileName(String signatureFileName)
  {
    this.signatureFileName = signatureFileName;
  }

  public Long getStepId()
  {
    return stepId;
  }

  public void setStepId(Long stepId)
  {
    this.stepId = stepId;
  }

  public Boolean getActive()
  {
    return active;
  }

  public void setActive(Boolean active)
  {
    this.active = active;
  }

  public String getDescription()
  {
    return description;
  }

  public String getDocStoredFileName()
  {
    return docStoredFileName;
  }

  public void setDocStoredFileName(String docStoredFileName)
  {
    this.docStoredFileName = docStoredFileName;
  }

  public Integer getDocumentCount()
  {
    return documentCount;
  }

  public void setDocumentCount(Integer documentCount)
  {
    this.documentCount = documentCount;
  }

  public String getDocumentPath()
  {
    return documentPath;
  }

  public void setDocumentPath(String documentPath)
  {
    this.documentPath = documentPath;
  }

  public Integer getDocumentType()
  {
    return documentType;
  }

  public void setDocumentType(Integer documentType)
  {
    this.documentType = documentType;
  }

  public Date getFinishedDate()
  {
    return finishedDate;
  }

  public void setFinishedDate(Date finishedDate)
  {
    this.finishedDate = finishedDate;
  }

  public Long getFlags()
  {
    return flags;
  }

  public void setFlags(Long flags)
  {
    this.flags = flags;
  }

  public Long getModifiedBy()
  {
    return modifiedBy;
  }

  public void setModifiedBy(Long modifiedBy)
  {
    this.modifiedBy = modifiedBy;
  }

  public Boolean getMoveTo()
  {
    return moveTo;
  }

  public void setMoveTo(Boolean moveTo)
  {
    this.moveTo = moveTo;
  }

  public String getNote()
  {
    return note;
  }

  public void setNote(String note)
  {
    this.note = note;
  }

  public Long getOwnerId()
  {
    return ownerId;
  }

  public void setOwnerId(Long ownerId)
  {
    this.ownerId = ownerId;
  }

  public String getOwnerName()
  {
    return ownerName;
  }

  public void setOwnerName(String ownerName)
  {
    this.ownerName = ownerName;
  }

  public Integer getPatternType()
  {
    return patternType;
  }

  public void setPatternType(Integer patternType)
  {
    this.patternType = patternType;
  }

  public Date getSignDate()
  {
    return signDate;
  }

  public void setSignDate(Date signDate)
  {
    this.signDate = signDate;
  }

  public Boolean getSignEnabled()
  {
    return signEnabled;
  }

  public void setSignEnabled(Boolean signEnabled)
  {
    this.signEnabled = signEnabled;
  }

  public Long getSignatureId()
  {
    return signatureId;
  }

  public void setSignatureId(Long signatureId)
  {
    this.signatureId = signatureId;
  }

  public String getSignaturePath()
  {
    return signaturePath;
  }

  public void setSignaturePath(String signaturePath)
  {
    this.signaturePath = signaturePath;
  }

  public Long getSignatureSize()
  {
    return signatureSize;
  }

  public void setSignatureSize(Long signatureSize)
  {
    this.signatureSize = signatureSize;
  }

  public Boolean getSigned()
  {
    return signed;
  }

  public void setSigned(Boolean signed)
  {
    this.signed = signed;
  }

  public Integer getStatus()
  {
    return status;
  }

  public void setStatus(Integer status)
  {
    this.status = status;
  }

  public Long getVersion()
  {
    return version;
  }

  public void setVersion(Long version)
  {
    this.version = version;
  }

  public Long getDocumentSize()
  {
    return documentSize;
  }

  public void setDocumentSize(Long documentSize)
  {
    this.documentSize = documentSize;
  }

  public Integer getDocumentIndex()
  {
    return documentIndex;
  }

  public void setDocumentIndex(Integer documentIndex)
  {
    this.documentIndex = documentIndex;
  }

  public String getMimeType()
  {
    return mimeType;
  }

  public void setMimeType(String mimeType)
  {
    this.mimeType = mimeType;
  }

  public Long getWorkflDocPatternId()
  {
    return workflDocPatternId;
  }

  public void setWorkflDocPatternId(Long workflDocPatternId)
  {
    this.workflDocPatternId = workflDocPatternId;
  }

  /** Revocation type of a document revoked for good. */
  public static final long REVOCATION_PERMANENT = 2L;

  /**
   * Null until the first addAccess; keys are portfolio step ids, so each step holds at most one
   * entry.
   */
  private Map<Long, WorkflPfDocAccess> accessMap;

  @Override
  public byte[] getDocumentBytes()
  {
    return documentBytes;
  }

  @Override
  public byte[] getContentBytes()
  {
    // The content, data and document readers return the same array, so a change made through one
    // is seen by the others.
    return documentBytes;
  }

  /** The revision document: the document bytes, which hold the changes made to the original. */
  public byte[] getRevisionDocument()
  {
    return getDocumentBytes();
  }

  /** The original document, as getContent reads it. */
  public byte[] getOriginalDocument()
  {
    return getContent();
  }

  /** The original content is held in the document bytes, as getContentBytes reads it. */
  public void setContent(byte[] content)
  {
    // This writes the same field as setDocumentBytes, so the two setters overwrite each other.
    this.documentBytes = content;
  }

  @Override
  public byte[] getDataBytes()
  {
    return documentBytes;
  }

  public Boolean isPermanentlyRevoked()
  {
    // revocationType is unboxed only after the null checks, so a null type yields false instead of
    // an exception. For example, revokedAt set with type 2 gives true, while type 1, or type 2
    // with revokedAt null, gives false.
    return revokedAt != null && revocationType != null && revocationType == REVOCATION_PERMANENT;
  }

  /** The document pattern is the SignDocument context. */
  @Override
  public Long getContextId()
  {
    return workflDocPatternId;
  }

  @Override
  public void setContextId(Long patternId)
  {
    // Writes the same field as setWorkflDocPatternId.
    this.workflDocPatternId = patternId;
  }

  /** The SignDocument pattern index is the pattern type. */
  @Override
  public void setPatternId(Integer patternIndex)
  {
    // Writes patternType, the same field that setPatternType sets.
    this.patternType = patternIndex;
  }

  public void addAccess(WorkflPfDocAccess access)
  {
    // Created lazily, so a document never given an access entry keeps a null map.
    if (accessMap == null) {
      accessMap = new HashMap<>();
    }
    // A second entry for the same step id replaces the first. access itself must not be null,
    // because its step id is read here.
    accessMap.put(access.getWorkflPfStepId(), access);
  }

  public void setDocAccess(WorkflPfDocAccess access)
  {
    // Clearing the map first makes this a replace-all: afterwards the map holds just the given
    // entry, or stays null when access is null.
    accessMap = null;
    if (access != null) {
      addAccess(access);
    }
  }

  @Override
  public WorkflPfDocAccess getAccess(Long pfStepId)
  {
    // Returns null both when no map was built and when the step has no entry, so callers cannot
    // tell those two cases apart.
    return accessMap == null ? null : accessMap.get(pfStepId);
  }

  @Override
  public Map<Long, WorkflPfDocAccess> getAccessMap()
  {
    // The live map is returned, not a copy; it may be null, and changes made through it change
    // this document.
    return accessMap;
  }

  @Override
  public String getSignatureType()
  {
    // Only the presence of signature bytes counts: any non-null array gives "pkcs7" whatever it
    // holds, and null gives null.
    return signatureBytes == null ? null : "pkcs7";
  }

  @Override
  public String getSignatureKind()
  {
    // Kind and type are always the same value.
    return getSignatureType();
  }

  @Override
  public String getSignatureName()
  {
    return signatureFileName;
  }

  @Override
  public Boolean isToBeSigned()
  {
    // Returns signEnabled unchanged, so the answer can be null as well as true or false.
    return signEnabled;
  }

  @Override
  public Boolean getPreview()
  {
    // Preview is always FALSE for these documents, whatever their fields hold.
    return Boolean.FALSE;
  }

  @Override
  public boolean isCompleted()
  {
    // Completion depends only on finishedDate; status and signed are not consulted.
    return finishedDate != null;
  }

  @Override
  public boolean isSigned()
  {
    // Either source is enough: signed FALSE with signature bytes present still counts as signed,
    // and so does signed TRUE without bytes.
    return Boolean.TRUE.equals(signed) || signatureBytes != null;
  }

  @Override
  public Long getOrderNumber()
  {
    // For example, documentIndex 3 gives 3L, and null stays null instead of failing on unboxing.
    return documentIndex == null ? null : documentIndex.longValue();
  }

  @Override
  public Long getPosition()
  {
    return getOrderNumber();
  }

  /** A shallow copy: the byte arrays are shared, the access map is not. */
  @Override
  public SignDocument copy()
  {
    try {
      // clone works field by field unless a superclass overrides it; a CloneNotSupportedException
      // is turned into an unchecked IllegalStateException.
      WorkflDocument c = (WorkflDocument) clone();
      // A fresh HashMap lets the copy add or replace entries on its own, but the WorkflPfDocAccess
      // objects inside are still shared with the original.
      c.accessMap = accessMap == null ? null : new HashMap<>(accessMap);
      return c;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Takes over the content and names of the given document. */
  @Override
  public void setSourceDocument(SignDocument source)
  {
    // Only the content bytes, document name, file name and size are taken over; signature, ids,
    // paths and access entries stay as they were. The byte array is shared, not copied, and source
    // must not be null.
    documentBytes = source.getDocumentBytes();
    documentName = source.getDocumentName();
    fileName = source.getFileName();
    documentSize = source.getDocumentSize();
  }

  public Long getDocumentId()
  {
    // For example, documentId null with getId() 42 gives 42, and documentId 7 gives 7 whatever
    // getId returns.
    return documentId != null ? documentId : getId();
  }

  /** The name of a document is its document name. */
  @Override
  public String getName()
  {
    // getName and getDocumentName read the same field.
    return documentName;
  }
}
