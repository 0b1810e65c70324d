/*
 * Carries the options for one signature verification call: the documents and their signatures in
 * documentSig, plus separate flags, numbers and strings that each select a check or an output.
 * Every field is a plain property with a getter and a setter and no validation between them, so
 * any combination can be sent, including none at all. The only behaviour of its own is
 * getRequestName, which returns a fixed name that does not depend on any field value.
 */
package welroren.secpki.bo;

import welroren.secpki.api.SecPKIRequest;

/**
 * Request to verify the signatures of documents, with the checks to make.
 */
public class ReqVerifySignature extends SecPKIRequest
{
  /**
   * Same value as the other classes in this package; changing it makes objects serialized with the
   * old value fail to deserialize into this class.
   */
  private static final long serialVersionUID = 20261217001L;

  /**
   * All options are boxed types with no initializer, so a fresh request holds null in each one;
   * the getters return that null as is, and unboxing it into a boolean or int throws
   * NullPointerException.
   */
  private Boolean allowPseudonym;
  /**
   * An Integer rather than an enum, so any number can be set; no range is checked here.
   */
  private Integer signDataTypeId;
  private Boolean checkPermissionToSign;
  /**
   * One element per document to verify; the array is stored and returned by reference, so later
   * changes a caller makes to it show up in the request.
   */
  private DocumentSig[] documentSig;
  private Boolean enableSignatureEvidencePreservation;
  private Boolean enforceAlgSuitability;
  private Boolean generateVerifyReports;
  /**
   * Separate from insertTimestampIfMissing; neither setter reads or changes the other flag.
   */
  private Boolean insertArchiveTimestamp;
  private Boolean insertTimestampIfMissing;
  private Boolean requireNonRepudiationFlag;
  private Boolean requireQualifiedCert;
  private Boolean returnSignersCert;
  private Boolean returnSignersUserId;
  private Boolean storeDocuments;
  private Boolean storeSignatures;
  private Boolean treatExistingSigAsError;
  private Boolean verifyAll;
  /**
   * The per-document, PDF and overall report flags are independent fields; setting one does not
   * imply another in this class.
   */
  private Boolean generateVerifyReportsPDF;
  private Boolean generateOverallVerifyReportPDF;
  /**
   * Free text: nothing here checks its format, or whether it is null or empty.
   */
  private String verifyReportLanguage;
  /**
   * Held as a String and not parsed, so a malformed OID passes through this class unchanged.
   */
  private String requiredAdmissionProfessionOid;
  private Boolean ignoreOcspResponseEmbeddedInSig;
  /**
   * Integer with no unit or bound enforced here; null, zero and negative values are all accepted.
   */
  private Integer signatureFutureAgeTolerance;
  private Boolean requirePrivKeyInQualifiedSignatureCreationDevice;
  /**
   * requireTrustedCA and requireKnownCA are two separate fields with no code tying them together,
   * so both, either or neither may be set.
   */
  private Boolean requireTrustedCA;
  private Boolean requireKnownCA;

  public Boolean getAllowPseudonym()
  {
    return allowPseudonym;
  }

  public void setAllowPseudonym(Boolean allowPseudonym)
  {
    this.allowPseudonym = allowPseudonym;
  }

  public Boolean getCheckPermissionToSign()
  {
    return checkPermissionToSign;
  }

  public void setCheckPermissionToSign(Boolean checkPermissionToSign)
  {
    this.checkPermissionToSign = checkPermissionToSign;
  }

  /**
   * Returns the stored array itself, not a copy, or null if it was never set.
   */
  public DocumentSig[] getDocumentSig()
  {
    return documentSig;
  }

  /**
   * Keeps the caller's array reference; passing null clears it.
   */
  public void setDocumentSig(DocumentSig[] documentSig)
  {
    this.documentSig = documentSig;
  }

  public Boolean getEnableSignatureEvidencePreservation()
  {
    return enableSignatureEvidencePreservation;
  }

  public void setEnableSignatureEvidencePreservation(Boolean enableSignatureEvidencePreservation)
  {
    this.enableSignatureEvidencePreservation = enableSignatureEvidencePreservation;
  }

  public Boolean getEnforceAlgSuitability()
  {
    return enforceAlgSuitability;
  }

  public void setEnforceAlgSuitability(Boolean enforceAlgSuitability)
  {
    this.enforceAlgSuitability = enforceAlgSuitability;
  }

  public Boolean getGenerateVerifyReports()
  {
    return generateVerifyReports;
  }

  public void setGenerateVerifyReports(Boolean generateVerifyReports)
  {
    this.generateVerifyReports = generateVerifyReports;
  }

  public Boolean getInsertArchiveTimestamp()
  {
    return insertArchiveTimestamp;
  }

  public void setInsertArchiveTimestamp(Boolean insertArchiveTimestamp)
  {
    this.insertArchiveTimestamp = insertArchiveTimestamp;
  }

  public Boolean getInsertTimestampIfMissing()
  {
    return insertTimestampIfMissing;
  }

  public void setInsertTimestampIfMissing(Boolean insertTimestampIfMissing)
  {
    this.insertTimestampIfMissing = insertTimestampIfMissing;
  }

  public Boolean getRequireNonRepudiationFlag()
  {
    return requireNonRepudiationFlag;
  }

  public void setRequireNonRepudiationFlag(Boolean requireNonRepudiationFlag)
  {
    this.requireNonRepudiationFlag = requireNonRepudiationFlag;
  }

  public Boolean getRequireQualifiedCert()
  {
    return requireQualifiedCert;
  }

  public void setRequireQualifiedCert(Boolean requireQualifiedCert)
  {
    this.requireQualifiedCert = requireQualifiedCert;
  }

  public Boolean getReturnSignersCert()
  {
    return returnSignersCert;
  }

  public void setReturnSignersCert(Boolean returnSignersCert)
  {
    this.returnSignersCert = returnSignersCert;
  }

  public Boolean getReturnSignersUserId()
  {
    return returnSignersUserId;
  }

  public void setReturnSignersUserId(Boolean returnSignersUserId)
  {
    this.returnSignersUserId = returnSignersUserId;
  }

  public Boolean getStoreDocuments()
  {
    return storeDocuments;
  }

  public void setStoreDocuments(Boolean storeDocuments)
  {
    this.storeDocuments = storeDocuments;
  }

  public Boolean getStoreSignatures()
  {
    return storeSignatures;
  }

  public void setStoreSignatures(Boolean storeSignatures)
  {
    this.storeSignatures = storeSignatures;
  }

  public Boolean getTreatExistingSigAsError()
  {
    return treatExistingSigAsError;
  }

  public void setTreatExistingSigAsError(Boolean treatExistingSigAsError)
  {
    this.treatExistingSigAsError = treatExistingSigAsError;
  }

  public Boolean getVerifyAll()
  {
    return verifyAll;
  }

  public void setVerifyAll(Boolean verifyAll)
  {
    this.verifyAll = verifyAll;
  }

  public Boolean getGenerateVerifyReportsPDF()
  {
    return generateVerifyReportsPDF;
  }

  public void setGenerateVerifyReportsPDF(Boolean generateVerifyReportsPDF)
  {
    this.generateVerifyReportsPDF = generateVerifyReportsPDF;
  }

  public Boolean getGenerateOverallVerifyReportPDF()
  {
    return generateOverallVerifyReportPDF;
  }

  public void setGenerateOverallVerifyReportPDF(Boolean generateOverallVerifyReportPDF)
  {
    this.generateOverallVerifyReportPDF = generateOverallVerifyReportPDF;
  }

  public String getVerifyReportLanguage()
  {
    return verifyReportLanguage;
  }

  public void setVerifyReportLanguage(String verifyReportLanguage)
  {
    this.verifyReportLanguage = verifyReportLanguage;
  }

  public String getRequiredAdmissionProfessionOid()
  {
    return requiredAdmissionProfessionOid;
  }

  public void setRequiredAdmissionProfessionOid(String requiredAdmissionProfessionOid)
  {
    this.requiredAdmissionProfessionOid = requiredAdmissionProfessionOid;
  }

  public Boolean getIgnoreOcspResponseEmbeddedInSig()
  {
    return ignoreOcspResponseEmbeddedInSig;
  }

  public void setIgnoreOcspResponseEmbeddedInSig(Boolean ignoreOcspResponseEmbeddedInSig)
  {
    this.ignoreOcspResponseEmbeddedInSig = ignoreOcspResponseEmbeddedInSig;
  }

  public Integer getSignatureFutureAgeTolerance()
  {
    return signatureFutureAgeTolerance;
  }

  public void setSignatureFutureAgeTolerance(Integer signatureFutureAgeTolerance)
  {
    this.signatureFutureAgeTolerance = signatureFutureAgeTolerance;
  }

  public Boolean getRequirePrivKeyInQualifiedSignatureCreationDevice()
  {
    return requirePrivKeyInQualifiedSignatureCreationDevice;
  }

  public void setRequirePrivKeyInQualifiedSignatureCreationDevice(Boolean requirePrivKeyInQualifiedSignatureCreationDevice)
  {
    this.requirePrivKeyInQualifiedSignatureCreationDevice = requirePrivKeyInQualifiedSignatureCreationDevice;
  }

  public Boolean getRequireTrustedCA()
  {
    return requireTrustedCA;
  }

  public void setRequireTrustedCA(Boolean requireTrustedCA)
  {
    this.requireTrustedCA = requireTrustedCA;
  }

  public Boolean getRequireKnownCA()
  {
    return requireKnownCA;
  }

  public void setRequireKnownCA(Boolean requireKnownCA)
  {
    this.requireKnownCA = requireKnownCA;
  }

  public Integer getSignDataTypeId()
  {
    return signDataTypeId;
  }

  public void setSignDataTypeId(Integer signDataTypeId)
  {
    this.signDataTypeId = signDataTypeId;
  }

  /**
   * Returns a literal, so every request of this type reports the same name whatever its fields
   * hold, and renaming the literal changes that name for all of them.
   */
  @Override
  public String getRequestName()
  {
    return "VerifySignature";
  }
}
