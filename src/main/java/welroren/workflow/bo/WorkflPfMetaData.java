/*
 * Holds one metadata value of a portfolio as plain data: a type id and type name, a string value,
 * a date, four option ids, and organisation, portfolio and user ids. Beside those it can carry the
 * resolved WflMetaDataType object, which the attribute list leaves out, so among the listed
 * attributes only metaDataTypeId ties the value to its type. Accessors store and return values
 * without checks or conversion.
 */
package welroren.workflow.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * A metadata value of a portfolio.
 */
public class WorkflPfMetaData extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Twelve attribute names; metaDataTypeId is among them but metaDataType is not.
   */
  private static final String[] attributeNames = {
    "metaDataTypeId",
    "name",
    "typeName",
    "value",
    "date",
    "option1",
    "option2",
    "option3",
    "option4",
    "orgId",
    "portfolioId",
    "userIdId"
  };

  /** The resolved type, set when the metadata is read with its types; no column. */
  private WflMetaDataType metaDataType;
  /**
   * Set independently of metaDataType; neither setter updates the other field, so callers that
   * change one must change the other themselves.
   */
  private Long metaDataTypeId;
  private String typeName;
  /**
   * Stored as a String whatever the type; no parsing or checking happens here.
   */
  private String value;
  /**
   * Kept apart from value so a date can be held as a Date; the reference is stored as given, so
   * the caller's later changes to that Date show here.
   */
  private Date date;
  /**
   * Four numbered option ids stored independently; this class gives them no meaning.
   */
  private Long option1;
  private Long option2;
  private Long option3;
  private Long option4;
  private Long orgId;
  private Long portfolioId;
  private Long userIdId;

  /**
   * Returns the shared static array itself, not a copy.
   */
  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public WflMetaDataType getMetaDataType()
  {
    return metaDataType;
  }

  /**
   * Only stores the object; metaDataTypeId is left untouched.
   */
  public void setMetaDataType(WflMetaDataType metaDataType)
  {
    this.metaDataType = metaDataType;
  }

  public Long getMetaDataTypeId()
  {
    return metaDataTypeId;
  }

  public void setMetaDataTypeId(Long metaDataTypeId)
  {
    this.metaDataTypeId = metaDataTypeId;
  }

  public String getTypeName()
  {
    return typeName;
  }

  public void setTypeName(String typeName)
  {
    this.typeName = typeName;
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  public Date getDate()
  {
    return date;
  }

  public void setDate(Date date)
  {
    this.date = date;
  }

  public Long getOption1()
  {
    return option1;
  }

  public void setOption1(Long option1)
  {
    this.option1 = option1;
  }

  public Long getOption2()
  {
    return option2;
  }

  public void setOption2(Long option2)
  {
    this.option2 = option2;
  }

  public Long getOption3()
  {
    return option3;
  }

  public void setOption3(Long option3)
  {
    this.option3 = option3;
  }

  public Long getOption4()
  {
    return option4;
  }

  public void setOption4(Long option4)
  {
    this.option4 = option4;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public Long getPortfolioId()
  {
    return portfolioId;
  }

  public void setPortfolioId(Long portfolioId)
  {
    this.portfolioId = portfolioId;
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
