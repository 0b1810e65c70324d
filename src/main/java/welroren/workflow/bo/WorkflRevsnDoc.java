package welroren.workflow.bo;

import java.util.Arrays;
import java.util.stream.Stream;

/**
 * A revision of a portfolio document: an externally signed upload waiting for approval, a
 * protocol (type 4 complete, 5 external signer) or an invalidation note (type 7). Besides the
 * document columns it keeps the portfolio's transaction and revision it belongs to.
 */
public class WorkflRevsnDoc extends WorkflDocument
{
  private static final long serialVersionUID = 20261217002L;

  private static final String[] attributeNames = Stream.concat(
      Arrays.stream(new WorkflDocument().defAttributes()),
      Stream.of("signatureFileId", "transactionId", "revision", "type", "external")).toArray(String[]::new);

  private Long signatureFileId;
  private String transactionId;
  private Integer revision;
  private Integer type;
  private Boolean external;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public byte[] getContent()
  {
    return getDocumentBytes();
  }

  public void setContent(byte[] content)
  {
    setDocumentBytes(content);
  }

  public byte[] getSignature()
  {
    return getSignatureBytes();
  }

  public void setSignature(byte[] signature)
  {
    setSignatureBytes(signature);
  }

  public Long getSignatureFileId()
  {
    return signatureFileId;
  }

  public void setSignatureFileId(Long signatureFileId)
  {
    this.signatureFileId = signatureFileId;
  }

  public String getTransactionId()
  {
    return transactionId;
  }

  public void setTransactionId(String transactionId)
  {
    this.transactionId = transactionId;
  }

  public Integer getRevision()
  {
    return revision;
  }

  public void setRevision(Integer revision)
  {
    this.revision = revision;
  }

  public Integer getType()
  {
    return type;
  }

  public void setType(Integer type)
  {
    this.type = type;
  }

  public Boolean getExternal()
  {
    return external;
  }

  public void setExternal(Boolean external)
  {
    this.external = external;
  }
}
