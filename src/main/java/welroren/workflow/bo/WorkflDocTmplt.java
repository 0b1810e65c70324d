/*
 * Holds a document attached to a workflow template: its bytes, name, stored file name, size, page
 * and signature counts, form links and workflow flags. It presents this data through the
 * SignDocument interface. Several interface methods map onto fields with other names. getContextId
 * and setContextId use workflDocPatternId, setPatternId writes workflDocTypeID, getOrderNumber
 * reads workflowDocIndex and getPosition reads formInstanceId. The methods about signatures,
 * versions, file names and access maps return null or fixed values.
 */
package welroren.workflow.bo;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;
import welroren.secsignerext.MimeUtil;
import welroren.secsignerext.SignDocument;

public class WorkflDocTmplt extends BusinessObject implements SignDocument
{
  private static final long serialVersionUID = 20251006001L;

  private static final String[] attributeNames = {
    "workflowTemplateId",
    "workflDocPatternId",
    "workflowDocIndex",
    "workflowDocType",
    "description",
    "note",
    "documentName",
    "document",
    "documentSize",
    "docStoredFileName",
    "numberOfPages",
    "numberOfSignatures",
    "formFields",
    "useInWorkflow",
    "signInWorkflow",
    "formId",
    "dateCreated",
    "formInstanceId",
    "workflDocTypeID",
    "createdBy"
  };
  /**
   * workflDocAccess is not listed in attributeNames; it is a separate object that is attached
   * through its setter and read back unchanged.
   */
  private WorkflDocAccess workflDocAccess;
  private Long workflowTemplateId;
  private Long workflDocPatternId;
  private Integer workflowDocIndex;
  private String workflowDocType;
  private String note; // note is used as description
  private String documentName;
  /**
   * The array is held by reference: setDocument stores it, and getDocument, getDocumentBytes and
   * getDataBytes all return that same buffer to the caller.
   */
  private byte[] document;
  private Integer workflDocTypeID;
  private String docStoredFileName;
  private Long documentSize;
  private Integer numberOfPages;
  private Integer numberOfSignatures;
  private String formFields;
  private Boolean useInWorkflow;
  private Boolean signInWorkflow;
  private Long formId;
  private Long formInstanceId;
  private Long createdBy;
  private Long signatureSize;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }
  
  /**
   * Checks run in order and the first failure is thrown. These are the document name, the document
   * type, the inherited description, the note, and finally the required workflDocTypeID. A
   * template with a 300-character name and no type ID reports only the name as TOO_LONG.
   */
  @Override
  public void validate() throws MaxLengthException
  {
    final String dn = getDocumentName();
    if (dn != null)
    {
      if (dn.length() > 255)
      {
        throw new MaxLengthException(this, "documentName", BoErrorType.TOO_LONG, 255);
      }
    }
    
    String jwt = getWorkflowDocType();
    if (jwt != null)
    { // optional
      if (jwt.length() > 255)
      {
        throw new MaxLengthException(this, "workflowDocType", BoErrorType.TOO_LONG, 255);
      }
    }

    // super.getDescription and getDescription are different values. The first is inherited and
    // limited to 255 characters. The second is the note, limited to 4000.
    jwt = super.getDescription();
    if (jwt != null)
    { // optional
      if (jwt.length() > 255)
      {
        throw new MaxLengthException(this, "Description", BoErrorType.TOO_LONG, 255);
      }
    }
    
    jwt = getDescription();
    if (jwt != null)
    { // optional
      if (jwt.length() > 4000)
      {
        throw new MaxLengthException(this, "Note", BoErrorType.TOO_LONG, 4000);
      }
    }

    // The type ID is the only required value; setPatternId is the interface setter that fills it.
    Integer wdt = getWorkflDocTypeID();
    if (wdt == null)
    {
        throw new MaxLengthException(this, "WorkflDocTypeID", BoErrorType.REQUIRED);
    }
    
  }

  public Long getWorkflowTemplateId() {
    return workflowTemplateId;
  }

  public void setWorkflowTemplateId(Long workflowTemplateId) {
    this.workflowTemplateId = workflowTemplateId;
  }

  @Override
  public Long getContextId() {
    return workflDocPatternId;
  }

  @Override
  public void setContextId(Long workflDocPatternId) {
    this.workflDocPatternId = workflDocPatternId;
  }

  public Integer getWorkflowDocIndex() {
    return workflowDocIndex;
  }

  public void setWorkflowDocIndex(Integer workflowDocIndex) {
    this.workflowDocIndex = workflowDocIndex;
  }

  /**
   * Widens the Integer index to Long and keeps null as null. Index 3 gives 3L, and an unset index
   * gives null rather than failing on unboxing.
   */
  @Override
  public Long getOrderNumber() {
    return workflowDocIndex == null ? null : workflowDocIndex.longValue();
  }

  /**
   * The MIME type is worked out from the current document name on each call, so it follows every
   * setDocumentName.
   */
  @Override
  public String getMimeType() {
    return MimeUtil.getMimeType(getDocumentName());
  }

  @Override
  public byte[] getDataBytes() {
    return getDocumentBytes();
  }

  public String getWorkflowDocType() {
    return workflowDocType;
  }

  public void setWorkflowDocType(String workflowDocType) {
    this.workflowDocType = workflowDocType;
  }

  /**
   * Overrides the inherited description to return note, which is why validate reads the inherited
   * value through super.getDescription.
   */
  @Override
  public String getDescription()
  {
    return note;
  }

  public void setNote(String note) {
    this.note = note;
  }

  public Integer getWorkflDocTypeID() {
    return workflDocTypeID;
  }
  
  @Override
  public void setPatternId(Integer wdt) {
    this.workflDocTypeID = wdt;
  }

  @Override
  public String getDocumentName()
  {
    return documentName;
  }

  public void setDocumentName(String jd)
  {
    documentName = jd;
  }

  @Override
  public byte[] getDocumentBytes()
  {
    return document;
  }

  /**
   * Unlike getDocumentBytes and getDataBytes, this always returns null.
   */
  @Override
  public byte[] getContentBytes() {
    return null;
  }

  public byte[] getDocument()
  {
    return document;
  }

  public void setDocument(byte[] jd)
  {
    document = jd;
  }
  
  @Override
  public Long getFormInstanceId() {
    return this.formInstanceId;
  }

  @Override
  public void setFormInstanceId(Long formInstanceId) {
    this.formInstanceId = formInstanceId;
  }

  /**
   * The position is taken from formInstanceId, the same value that getFormInstanceId returns.
   */
  @Override
  public Long getPosition() {
    return this.formInstanceId;
  }

  @Override
  public void setSignatureSize(Long signatureSize) {
    this.signatureSize = signatureSize;
  }

  @Override
  public Long getIdValue() {
    return getId();
  }

  @Override
  public String getFileName() {
    return null;
  }

  @Override
  public Long getVersion() {
    return null;
  }

  @Override
  public String getSignatureType() {
    return documentName;
  }

  @Override
  public byte[] getSignatureBytes() {
    return null;
  }

  @Override
  public String getSignatureKind() {
    return null;
  }

  @Override
  public String getSignatureName() {
    return null;
  }

  @Override
  public Long getSignatureSize() {
    return null;
  }

  @Override
  public WorkflPfDocAccess getAccess(Long id) {
    return null;
  }

  /**
   * Annotated Nullable and always returns null, so callers must handle a missing map.
   */
  @Override
  @Nullable
  public Map<Long, WorkflPfDocAccess> getAccessMap() {
    return null;
  }

  /**
   * Returns the stored Boolean unchanged, so the result is null when signInWorkflow was never set.
   */
  @Override
  public Boolean isToBeSigned() {
    return signInWorkflow;
  }

  @Override
  public Boolean getPreview() {
    return Boolean.FALSE;
  }

  @Override
  public boolean isCompleted() {
    return false;
  }

  /**
   * Returns this same instance rather than a new object, so any change made through the result
   * also changes this template.
   */
  @Override
  public SignDocument copy() {
    return this;
  }

  /**
   * The argument is ignored.
   */
  @Override
  public void setSourceDocument(SignDocument sourceDocument1) {
  }

  @Override
  public Long getSignatureId() {
    return null;
  }

  @Override
  public String getDocStoredFileName() {
    return this.docStoredFileName;
  }

  /** The stored file is the document's file. */
  @Override
  public String getDocumentPath() {
    return this.docStoredFileName;
  }

  public void setDocStoredFileName(String docStoredFileName) {
    this.docStoredFileName = docStoredFileName;
  }

  @Override
  public Long getDocumentSize() {
    return documentSize;
  }

  public void setDocumentSize(Long documentSize) {
    this.documentSize = documentSize;
  }

  public void setNumberOfPages(Integer numberOfPages) {
    this.numberOfPages = numberOfPages;
  }

  public void setNumberOfSignatures(Integer numberOfSignatures) {
    this.numberOfSignatures = numberOfSignatures;
  }

  public String getFormFields() {
    return formFields;
  }

  public void setFormFields(String formFields) {
    this.formFields = formFields;
  }

  public Boolean getUseInWorkflow() {
    return useInWorkflow;
  }

  public void setUseInWorkflow(Boolean useInWorkflow) {
    this.useInWorkflow = useInWorkflow;
  }

  public Boolean getSignInWorkflow() {
    return signInWorkflow;
  }

  public void setSignInWorkflow(Boolean signInWorkflow) {
    this.signInWorkflow = signInWorkflow;
  }

  public WorkflDocAccess getWorkflDocAccess() {
    return workflDocAccess;
  }

  public void setWorkflDocAccess(WorkflDocAccess workflDocAccess) {
    this.workflDocAccess = workflDocAccess;
  }

  @Override
  public Long getFormId() {
    return formId;
  }

  /** The user who uploaded the template document. */
  public Long getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(Long createdBy) {
    this.createdBy = createdBy;
  }

  public void setFormId(Long formId) {
    this.formId = formId;
  }
}
