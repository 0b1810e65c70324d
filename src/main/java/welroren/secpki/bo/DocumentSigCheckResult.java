/*
 * Bundles the verification outcome for one document: an overall PDF report, a per-signature array
 * of CertificateCheckResult, a tri-state validity flag and an augmented signature.
 * getLatestSignerCertCheckResult picks the last array entry.
 */
package welroren.secpki.bo;

import java.io.Serializable;

/**
 * The verification result of one document: overall validity, report and the check of each signer
 * certificate.
 */
public class DocumentSigCheckResult implements Serializable
{
  private static final long serialVersionUID = 20261217001L;

  private byte[] overAllVerificationReportPdf;
  private CertificateCheckResult[] signerCertCheckResults;
  private Boolean valid;
  private byte[] augmentedSignature;

  public byte[] getOverAllVerificationReportPdf()
  {
    return overAllVerificationReportPdf;
  }

  public void setOverAllVerificationReportPdf(byte[] overAllVerificationReportPdf)
  {
    this.overAllVerificationReportPdf = overAllVerificationReportPdf;
  }

  public CertificateCheckResult[] getSignerCertCheckResults()
  {
    return signerCertCheckResults;
  }

  public void setSignerCertCheckResults(CertificateCheckResult[] signerCertCheckResults)
  {
    this.signerCertCheckResults = signerCertCheckResults;
  }

  public Boolean getValid()
  {
    return valid;
  }

  /**
   * A null valid flag reads as false, so an unset result counts as not valid. getValid returns the
   * raw value when null must be told apart.
   */
  public boolean isValid()
  {
    return Boolean.TRUE.equals(valid);
  }

  public void setValid(Boolean valid)
  {
    this.valid = valid;
  }

  public byte[] getAugmentedSignature()
  {
    return augmentedSignature;
  }

  public void setAugmentedSignature(byte[] augmentedSignature)
  {
    this.augmentedSignature = augmentedSignature;
  }

  /** The check of the last signer certificate, i.e. of the signature added last. */
  public CertificateCheckResult getLatestSignerCertCheckResult()
  {
    // Returns null for a null or empty array rather than throwing. For example, with three results
    // it returns the one at index 2. Only array order is used, with no look at the signing times.
    return signerCertCheckResults == null || signerCertCheckResults.length == 0 ? null : signerCertCheckResults[signerCertCheckResults.length - 1];
  }
}
