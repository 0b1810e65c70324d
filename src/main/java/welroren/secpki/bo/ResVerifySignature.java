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

  /** Whether the response holds check results and every checked document signature is valid. */
  public Boolean getValid()
  {
    if (documentSigCheckResult == null || documentSigCheckResult.length == 0)
    {
      return Boolean.FALSE;
    }
    for (DocumentSigCheckResult result : documentSigCheckResult)
    {
      if (result == null || !result.isValid())
      {
        return Boolean.FALSE;
      }
    }
    return Boolean.TRUE;
  }

  public ResVerifySignature()
  {
  }

  public ResVerifySignature(int statusCode, String statusMsg)
  {
    super(statusCode, statusMsg);
  }
}
