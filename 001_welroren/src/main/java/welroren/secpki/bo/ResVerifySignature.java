package welroren.secpki.bo;

import welroren.secpki.api.SecPKIResponse;

/**
 * Response to a signature verification: one check result per document.
 */
public class ResVerifySignature extends SecPKIResponse
{
  private static final long serialVersionUID = 20261217001L;

  private DocumentSigCheckResult[] documentSigCheckResult;

  public DocumentSigCheckResult[] getDocumentSigCheckResult()
  {
    return documentSigCheckResult;
  }

  public void setDocumentSigCheckResult(DocumentSigCheckResult[] documentSigCheckResult)
  {
    this.documentSigCheckResult = documentSigCheckResult;
  }

  public ResVerifySignature()
  {
  }

  public ResVerifySignature(int statusCode, String statusMsg)
  {
    super(statusCode, statusMsg);
  }
}
