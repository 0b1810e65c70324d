/*
 * Collects what a verifier reports for a single signature: the certificate status with its
 * messages, the certificate bytes, the issuer and signer name, the page and rectangle, the signing
 * time and a PDF report. It also holds a set of tri-state Boolean flags. Each flag has two
 * readers: getX returns the stored Boolean, including null, while isX folds null into false.
 * Nothing in the class derives one field from another, so every value is exactly what its setter
 * received.
 */
package welroren.secpki.bo;

import java.io.Serializable;
import java.util.Date;

/**
 * The verification result of one signature and its signer certificate.
 */
public class CertificateCheckResult implements Serializable
{
  /**
   * The class implements Serializable directly. Changing this number makes instances serialized
   * under the old value fail to deserialize.
   */
  private static final long serialVersionUID = 20261217001L;

  /**
   * Boxed, so null means no status was set. The meaning of each numeric value is not defined in
   * this class.
   */
  private Integer certStatus;
  private String certStatusCheckMsg;
  private String certStatusErrorMsg;
  /**
   * The encoded certificate is stored and returned by reference, with no format check at this
   * level.
   */
  private byte[] certificate;
  private String issuer;
  /**
   * Both this and pdfDocumentVersion are boxed and stay null when the verifier sets nothing.
   * Callers that unbox them must handle null.
   */
  private Integer pageIndex;
  private Integer pdfDocumentVersion;
  private String signatureRect;
  private String signersName;
  /**
   * Date is mutable and is stored and returned by reference, so a caller who modifies the returned
   * Date changes this result too.
   */
  private Date signingTime;
  private byte[] verificationReportPdf;
  /**
   * Each flag from here on is a Boolean with three states: true, false, or null when never set.
   * The paired isX methods cannot tell null apart from false.
   */
  private Boolean certChainFoundInSig;
  private Boolean documentHashMatchesSignature;
  private Boolean eidasTrustedListUsed;
  private Boolean ocspRespFromSigUsed;
  private Boolean privKeyInQualifiedSignatureCreationDevice;
  private Boolean qualified;
  private Boolean qualifiedZertES;
  private Boolean refersToAllDocVersions;
  private Boolean seal;
  private Boolean signatureContainsTimestamp;
  private Boolean signingTimeBasedOnTimestamp;
  private Boolean timestampOnly;
  private Boolean visibleContentChanged;

  public Integer getCertStatus()
  {
    return certStatus;
  }

  public void setCertStatus(Integer certStatus)
  {
    this.certStatus = certStatus;
  }

  public String getCertStatusCheckMsg()
  {
    return certStatusCheckMsg;
  }

  public void setCertStatusCheckMsg(String certStatusCheckMsg)
  {
    this.certStatusCheckMsg = certStatusCheckMsg;
  }

  public String getCertStatusErrorMsg()
  {
    return certStatusErrorMsg;
  }

  public void setCertStatusErrorMsg(String certStatusErrorMsg)
  {
    this.certStatusErrorMsg = certStatusErrorMsg;
  }

  public byte[] getCertificate()
  {
    return certificate;
  }

  public void setCertificate(byte[] certificate)
  {
    this.certificate = certificate;
  }

  public String getIssuer()
  {
    return issuer;
  }

  public void setIssuer(String issuer)
  {
    this.issuer = issuer;
  }

  public Integer getPageIndex()
  {
    return pageIndex;
  }

  public void setPageIndex(Integer pageIndex)
  {
    this.pageIndex = pageIndex;
  }

  public Integer getPdfDocumentVersion()
  {
    return pdfDocumentVersion;
  }

  public void setPdfDocumentVersion(Integer pdfDocumentVersion)
  {
    this.pdfDocumentVersion = pdfDocumentVersion;
  }

  public String getSignatureRect()
  {
    return signatureRect;
  }

  public void setSignatureRect(String signatureRect)
  {
    this.signatureRect = signatureRect;
  }

  public String getSignersName()
  {
    return signersName;
  }

  public void setSignersName(String signersName)
  {
    this.signersName = signersName;
  }

  public Date getSigningTime()
  {
    return signingTime;
  }

  public void setSigningTime(Date signingTime)
  {
    this.signingTime = signingTime;
  }

  public byte[] getVerificationReportPdf()
  {
    return verificationReportPdf;
  }

  public void setVerificationReportPdf(byte[] verificationReportPdf)
  {
    this.verificationReportPdf = verificationReportPdf;
  }

  public Boolean getCertChainFoundInSig()
  {
    return certChainFoundInSig;
  }

  public boolean isCertChainFoundInSig()
  {
    // Boolean.TRUE.equals avoids the NullPointerException that unboxing a null would throw. For
    // example, null gives false, FALSE gives false, and TRUE gives true.
    return Boolean.TRUE.equals(certChainFoundInSig);
  }

  public void setCertChainFoundInSig(Boolean certChainFoundInSig)
  {
    this.certChainFoundInSig = certChainFoundInSig;
  }

  public Boolean getDocumentHashMatchesSignature()
  {
    return documentHashMatchesSignature;
  }

  public boolean isDocumentHashMatchesSignature()
  {
    return Boolean.TRUE.equals(documentHashMatchesSignature);
  }

  public void setDocumentHashMatchesSignature(Boolean documentHashMatchesSignature)
  {
    this.documentHashMatchesSignature = documentHashMatchesSignature;
  }

  public Boolean getEidasTrustedListUsed()
  {
    return eidasTrustedListUsed;
  }

  public boolean isEidasTrustedListUsed()
  {
    return Boolean.TRUE.equals(eidasTrustedListUsed);
  }

  public void setEidasTrustedListUsed(Boolean eidasTrustedListUsed)
  {
    this.eidasTrustedListUsed = eidasTrustedListUsed;
  }

  public Boolean getOcspRespFromSigUsed()
  {
    return ocspRespFromSigUsed;
  }

  public boolean isOcspRespFromSigUsed()
  {
    return Boolean.TRUE.equals(ocspRespFromSigUsed);
  }

  public void setOcspRespFromSigUsed(Boolean ocspRespFromSigUsed)
  {
    this.ocspRespFromSigUsed = ocspRespFromSigUsed;
  }

  public Boolean getPrivKeyInQualifiedSignatureCreationDevice()
  {
    return privKeyInQualifiedSignatureCreationDevice;
  }

  public boolean isPrivKeyInQualifiedSignatureCreationDevice()
  {
    // When the field was never set, this returns false. Callers that must know whether the device
    // was reported at all should use getPrivKeyInQualifiedSignatureCreationDevice and test for
    // null.
    return Boolean.TRUE.equals(privKeyInQualifiedSignatureCreationDevice);
  }

  public void setPrivKeyInQualifiedSignatureCreationDevice(Boolean privKeyInQualifiedSignatureCreationDevice)
  {
    this.privKeyInQualifiedSignatureCreationDevice = privKeyInQualifiedSignatureCreationDevice;
  }

  public Boolean getQualified()
  {
    return qualified;
  }

  public boolean isQualified()
  {
    // The value is independent of qualifiedZertES and seal. No method here keeps these flags
    // consistent with each other.
    return Boolean.TRUE.equals(qualified);
  }

  public void setQualified(Boolean qualified)
  {
    this.qualified = qualified;
  }

  public Boolean getQualifiedZertES()
  {
    return qualifiedZertES;
  }

  public boolean isQualifiedZertES()
  {
    return Boolean.TRUE.equals(qualifiedZertES);
  }

  public void setQualifiedZertES(Boolean qualifiedZertES)
  {
    this.qualifiedZertES = qualifiedZertES;
  }

  public Boolean getRefersToAllDocVersions()
  {
    return refersToAllDocVersions;
  }

  public boolean isRefersToAllDocVersions()
  {
    return Boolean.TRUE.equals(refersToAllDocVersions);
  }

  public void setRefersToAllDocVersions(Boolean refersToAllDocVersions)
  {
    this.refersToAllDocVersions = refersToAllDocVersions;
  }

  public Boolean getSeal()
  {
    return seal;
  }

  public boolean isSeal()
  {
    // A null seal flag reads as false here, which a caller cannot tell apart from an explicit
    // false.
    return Boolean.TRUE.equals(seal);
  }

  public void setSeal(Boolean seal)
  {
    this.seal = seal;
  }

  public Boolean getSignatureContainsTimestamp()
  {
    return signatureContainsTimestamp;
  }

  public boolean isSignatureContainsTimestamp()
  {
    return Boolean.TRUE.equals(signatureContainsTimestamp);
  }

  public void setSignatureContainsTimestamp(Boolean signatureContainsTimestamp)
  {
    this.signatureContainsTimestamp = signatureContainsTimestamp;
  }

  public Boolean getSigningTimeBasedOnTimestamp()
  {
    return signingTimeBasedOnTimestamp;
  }

  public boolean isSigningTimeBasedOnTimestamp()
  {
    // No check ties this flag to signatureContainsTimestamp, so the result may hold true here
    // while that one is false or null.
    return Boolean.TRUE.equals(signingTimeBasedOnTimestamp);
  }

  public void setSigningTimeBasedOnTimestamp(Boolean signingTimeBasedOnTimestamp)
  {
    this.signingTimeBasedOnTimestamp = signingTimeBasedOnTimestamp;
  }

  public Boolean getTimestampOnly()
  {
    return timestampOnly;
  }

  public boolean isTimestampOnly()
  {
    return Boolean.TRUE.equals(timestampOnly);
  }

  public void setTimestampOnly(Boolean timestampOnly)
  {
    this.timestampOnly = timestampOnly;
  }

  public Boolean getVisibleContentChanged()
  {
    return visibleContentChanged;
  }

  public boolean isVisibleContentChanged()
  {
    // If the verifier left this unset, the method reports no visible change.
    // getVisibleContentChanged distinguishes "not reported" (null) from "unchanged" (false).
    return Boolean.TRUE.equals(visibleContentChanged);
  }

  public void setVisibleContentChanged(Boolean visibleContentChanged)
  {
    this.visibleContentChanged = visibleContentChanged;
  }
}
