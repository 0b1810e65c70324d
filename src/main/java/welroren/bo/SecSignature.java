/*
 * Holds a signature and the document it covers, both as raw bytes, plus its location, owning
 * organisation, and ids for its hash, signature type, type and userIdId. Every field is one of the
 * attribute names defAttributes returns, and each has a plain getter and setter.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A signature made by the server, with its document.
 */
public class SecSignature extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "document",
    "location",
    "orgId",
    "signature",
    "signatureHashId",
    "signatureTypeId",
    "typeId",
    "userIdId"
  };

  /**
   * Both byte arrays are stored and returned as the same references with no copy, so changes made
   * to a passed-in or returned array change this record.
   */
  private byte[] document;
  private String location;
  private Long orgId;
  private byte[] signature;
  private Long signatureHashId;
  /**
   * signatureTypeId and typeId are two separate ids; setting one leaves the other as it was.
   */
  private Long signatureTypeId;
  private Long typeId;
  private Long userIdId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public byte[] getDocument()
  {
    return document;
  }

  public void setDocument(byte[] document)
  {
    this.document = document;
  }

  public String getLocation()
  {
    return location;
  }

  public void setLocation(String location)
  {
    this.location = location;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public byte[] getSignature()
  {
    return signature;
  }

  public void setSignature(byte[] signature)
  {
    this.signature = signature;
  }

  public Long getSignatureHashId()
  {
    return signatureHashId;
  }

  public void setSignatureHashId(Long signatureHashId)
  {
    this.signatureHashId = signatureHashId;
  }

  public Long getSignatureTypeId()
  {
    return signatureTypeId;
  }

  public void setSignatureTypeId(Long signatureTypeId)
  {
    this.signatureTypeId = signatureTypeId;
  }

  public Long getTypeId()
  {
    return typeId;
  }

  public void setTypeId(Long typeId)
  {
    this.typeId = typeId;
  }

  public Long getUserIdId()
  {
    return userIdId;
  }

  public void setUserIdId(Long userIdId)
  {
    this.userIdId = userIdId;
  }
}
