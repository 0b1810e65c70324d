/*
 * Carries the attributes of one uploaded document of a portfolio step as nullable fields with
 * plain accessors, and reports their names to BusinessObject through defAttributes. The document's
 * own id is the inherited id, reached through a second pair of accessors. Pages are gathered in an
 * in-memory list that none of the attribute names covers.
 */
package welroren.workflow.bo;

import java.util.ArrayList;
import java.util.List;

import welroren.secsignerext.BusinessObject;

/**
 * A document uploaded into a portfolio step.
 */
public class WorkflPfUpldDoc extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Every defAttributes call returns this same array, so writing into it would change the names
   * for all instances.
   */
  private static final String[] attributeNames = {
    "complete",
    "name",
    "pageCount",
    "revision",
    "version",
    "bcName",
    "portfolioId",
    "stepId"
  };

  private Boolean complete;
  private Integer pageCount;
  private String revision;
  private Integer version;
  private String bcName;
  private Long portfolioId;
  private Long stepId;
  /** The uploaded pages, when loaded; not stored with this object. */
  private final List<WorkflPfUpDocDat> pages = new ArrayList<>();

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Boolean getComplete()
  {
    return complete;
  }

  public void setComplete(Boolean complete)
  {
    this.complete = complete;
  }

  public Integer getPageCount()
  {
    return pageCount;
  }

  public void setPageCount(Integer pageCount)
  {
    this.pageCount = pageCount;
  }

  public String getRevision()
  {
    return revision;
  }

  public void setRevision(String revision)
  {
    this.revision = revision;
  }

  public Integer getVersion()
  {
    return version;
  }

  public void setVersion(Integer version)
  {
    this.version = version;
  }

  public String getBcName()
  {
    return bcName;
  }

  public void setBcName(String bcName)
  {
    this.bcName = bcName;
  }

  public Long getPortfolioId()
  {
    return portfolioId;
  }

  public void setPortfolioId(Long portfolioId)
  {
    this.portfolioId = portfolioId;
  }

  public Long getStepId()
  {
    return stepId;
  }

  public void setStepId(Long stepId)
  {
    this.stepId = stepId;
  }

  /** The id of this object. */
  public Long getWorkflPfUpldDocId()
  {
    return getId();
  }

  public void setWorkflPfUpldDocId(Long id)
  {
    setId(id);
  }

  /**
   * Returns the live list rather than a copy, so changes made through it change this document;
   * nothing here keeps pageCount equal to its size.
   */
  public List<WorkflPfUpDocDat> getPages()
  {
    return pages;
  }

  /**
   * Appends without null or duplicate checks and keeps insertion order.
   */
  public void addPage(WorkflPfUpDocDat page)
  {
    pages.add(page);
  }
}
