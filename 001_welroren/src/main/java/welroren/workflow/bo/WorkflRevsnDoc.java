package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A revision of a portfolio document.
 */
public class WorkflRevsnDoc extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "content",
    "fileName",
    "signature",
    "signatureFileId",
    "signatureFileName",
    "documentId"
  };

  private byte[] content;
  private String fileName;
  private byte[] signature;
  private Long signatureFileId;
  private String signatureFileName;
  private Long documentId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public byte[] getContent()
  {
    return content;
  }

  public void setContent(byte[] content)
  {
    this.content = content;
  }

  public String getFileName()
  {
    return fileName;
  }

  public void setFileName(String fileName)
  {
    this.fileName = fileName;
  }

  public byte[] getSignature()
  {
    return signature;
  }

  public void setSignature(byte[] signature)
  {
    this.signature = signature;
  }

  public Long getSignatureFileId()
  {
    return signatureFileId;
  }

  public void setSignatureFileId(Long signatureFileId)
  {
    this.signatureFileId = signatureFileId;
  }

  public String getSignatureFileName()
  {
    return signatureFileName;
  }

  public void setSignatureFileName(String signatureFileName)
  {
    this.signatureFileName = signatureFileName;
  }

  public Long getDocumentId()
  {
    return documentId;
  }

  public void setDocumentId(Long documentId)
  {
    this.documentId = documentId;
  }
}
