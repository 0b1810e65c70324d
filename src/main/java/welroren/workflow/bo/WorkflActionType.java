/*
 * Describes a kind of workflow action by its numeric id and whether it may run in bulk. Types
 * gives the ids as int constants, and ActionTypeConstant wraps each of them as an enum constant
 * that can be looked up by name. isBulkPossible reads the bulk flag with null treated as false.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A type of workflow action (view, sign, seal, timestamp).
 */
public class WorkflActionType extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "actionTypeId",
    "bulkPossible"
  };

  private Integer actionTypeId;
  private Boolean bulkPossible;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Integer getActionTypeId()
  {
    return actionTypeId;
  }

  public void setActionTypeId(Integer actionTypeId)
  {
    this.actionTypeId = actionTypeId;
  }

  public Boolean getBulkPossible()
  {
    return bulkPossible;
  }

  public void setBulkPossible(Boolean bulkPossible)
  {
    this.bulkPossible = bulkPossible;
  }

  /** The action type ids. */
  public static final class Types
  {
    // the ids of WorkflActionTypeDao (local seal 5, remote seal 17, time stamp 19)
    public static final int VIEW_AND_CHECK = 1;
    public static final int SIMPLE_SIGNATURE = 2;
    public static final int QUALIFIED_SIGNATURE = 4;
    public static final int QUALIFIED_ELECTRONIC_SEAL = 5;
    public static final int TIMESTAMP = 19;
    /**
     * The ids are not all consecutive; lookups go by name or by value, so their order in this list
     * has no meaning.
     */
    public static final int QUALIFIED_REMOTE_SIGNATURE = 9;
    public static final int QUALIFIED_REMOTE_ELECTRONIC_SEAL = 17;

    private Types()
    {
    }
  }

  /** The action types by constant name. */
  public enum ActionTypeConstant
  {
    /**
     * Declaration order sets the order values() returns, which fromConstant walks; the names are
     * unique, so at most one constant can match.
     */
    VIEW_AND_CHECK(Types.VIEW_AND_CHECK),
    SIMPLE_SIGNATURE(Types.SIMPLE_SIGNATURE),
    QUALIFIED_SIGNATURE(Types.QUALIFIED_SIGNATURE),
    QUALIFIED_ELECTRONIC_SEAL(Types.QUALIFIED_ELECTRONIC_SEAL),
    TIMESTAMP(Types.TIMESTAMP),
    QUALIFIED_REMOTE_SIGNATURE(Types.QUALIFIED_REMOTE_SIGNATURE),
    QUALIFIED_REMOTE_ELECTRONIC_SEAL(Types.QUALIFIED_REMOTE_ELECTRONIC_SEAL);

    /**
     * The int ids widen to long here and getId boxes them back, so TIMESTAMP gives 19L.
     */
    private final long id;

    ActionTypeConstant(long id)
    {
      this.id = id;
    }

    public Long getId()
    {
      return id;
    }

    /** The constant of that name (without case), or null. */
    public static ActionTypeConstant fromConstant(String name)
    {
      // The name is trimmed and compared without regard to case, so " timestamp " finds TIMESTAMP.
      // An unknown name gives null, and a null name throws NullPointerException at trim.
      for (ActionTypeConstant c : values()) {
        if (c.name().equalsIgnoreCase(name.trim())) {
          return c;
        }
      }
      return null;
    }
  }

  public boolean isBulkPossible()
  {
    // Null and FALSE both give false, so an action type with no stored flag is not treated as
    // bulk-capable.
    return Boolean.TRUE.equals(bulkPossible);
  }
}
