/*
 * Holds one OCSP response in its encoded byte form together with the ID of the signature it
 * belongs to; the bytes are not parsed or checked here.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * An OCSP response stored with a signature.
 */
public class SecSigOcspResp extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "secSignatureId",
    "ocspResponse"
  };

  private Long secSignatureId;
  private byte[] ocspResponse;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getSecSignatureId()
  {
    return secSignatureId;
  }

  public void setSecSignatureId(Long secSignatureId)
  {
    this.secSignatureId = secSignatureId;
  }

  public byte[] getOcspResponse()
  {
    return ocspResponse;
  }

  /**
   * Stores the caller's array reference, not a copy; null clears the response.
   */
  public void setOcspResponse(byte[] ocspResponse)
  {
    this.ocspResponse = ocspResponse;
  }
}
