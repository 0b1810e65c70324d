/*
 * Holds one page of an uploaded document as plain data: the raw page bytes, the file extension and
 * name, the page's index, the document index, and the ids of the uploaded document and the
 * portfolio. Accessors store and return values as given, and defAttributes exposes the seven
 * attribute names in field order.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A page of a document uploaded into a portfolio.
 */
public class WorkflPfUpDocDat extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "content",
    "extension",
    "pageIndex",
    "workflPfUpldDocId",
    "documentIndex",
    "fileName",
    "portfolioId"
  };

  /**
   * Raw bytes of the page; no size or format check is made here.
   */
  private byte[] content;
  private String extension;
  /**
   * Integer page position, while documentIndex is a Long; both are boxed and null until set.
   */
  private Integer pageIndex;
  private Long workflPfUpldDocId;
  private Long documentIndex;
  private String fileName;
  private Long portfolioId;

  /**
   * Returns the shared static array, not a copy.
   */
  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  /**
   * Returns the stored array itself, not a copy, so writes through the result change this object's
   * content.
   */
  public byte[] getContent()
  {
    return content;
  }

  /**
   * Keeps the caller's array reference; modifying that array afterwards also changes the stored
   * content.
   */
  public void setContent(byte[] content)
  {
    this.content = content;
  }

  public String getExtension()
  {
    return extension;
  }

  public void setExtension(String extension)
  {
    this.extension = extension;
  }

  public Integer getPageIndex()
  {
    return pageIndex;
  }

  public void setPageIndex(Integer pageIndex)
  {
    this.pageIndex = pageIndex;
  }

  public Long getWorkflPfUpldDocId()
  {
    return workflPfUpldDocId;
  }

  public void setWorkflPfUpldDocId(Long workflPfUpldDocId)
  {
    this.workflPfUpldDocId = workflPfUpldDocId;
  }

  public Long getDocumentIndex()
  {
    return documentIndex;
  }

  public void setDocumentIndex(Long documentIndex)
  {
    this.documentIndex = documentIndex;
  }

  public String getFileName()
  {
    return fileName;
  }

  public void setFileName(String fileName)
  {
    this.fileName = fileName;
  }

  public Long getPortfolioId()
  {
    return portfolioId;
  }

  public void setPortfolioId(Long portfolioId)
  {
    this.portfolioId = portfolioId;
  }
}
