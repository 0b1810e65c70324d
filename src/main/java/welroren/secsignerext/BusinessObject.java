package welroren.secsignerext;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.bo.BoErrorType;

/**
 * Abstract base class for business objects.
 */
public abstract class BusinessObject implements Serializable, Cloneable {
  /** Serial version UID; its value is also used as the key in {@link #hashWithKey(String)}. */
  private static final long serialVersionUID = 20201001001L;
  /** A special value for an ID field which is not set. */
  public static final Long NO_ID = -1L;
  /** Whether this BO is valid. */
  private boolean valid;

  /** Object's parent (in the hierarchy). */
  protected BusinessObject parent;

  /** List of object's children (in the hierarchy). */
  protected List<BusinessObject> children;

  /** Cached primary key values of the object, used by equals()/hashCode(). */
  protected Map<String, Object> primaryKeyCache;

  /** The main ID of this object. */
  protected Long id;

  /** Used to cache hash code and avoid recalculating it each time hashCode() is called. */
  private int hashCache;

  /** A short name or code for the object. */
  protected String shortName;

  /** A full name for the object. */
  protected String fullName;

  /** A name for the object. */
  protected String name;

  /** A description of the object. */
  protected String description;

  /** The ID of the parent object. */
  protected Long parentId;

  /** The ID of the user that has created or modified the object. */
  protected Long userId;

  /** Generic reference to an object. */
  protected Long refId;

  /** A batch id. */
  protected Long batchId;

  /** The creation date of the object. */
  protected Date createdDate;

  /** The date of the last update of the object. */
  protected Date modifiedDate;

  /** The code of the object. */
  protected String code;

  /** The alias of the object. */
  protected String alias;

  /** A time-stamp giving the time when the object was created. */
  private long createTime;

  /** A time-stamp giving the time when the object was last changed. */
  private long updateTime;

  /** An integer value giving the object order in a set containing other objects from the same type. */
  private int sortOrder;

  /** Query related metadata of the object, created on demand. */
  protected FieldMetadata attributes;

  /** List of selected attributes. */
  protected List<String> selectedAttributes;

  /** Name of the ID for the BO. Is initialized only if needed. */
  private String idName;

  /** Default maximum number of characters allowed for the Name attribute. */
  private static int DEFAULT_NAME_MAX_LENGTH = 512;

  /** Default maximum number of characters allowed for the ShortName attribute. */
  private static int DEFAULT_SHORT_NAME_MAX_LENGTH = 512;

  /** Default maximum number of characters allowed for the Description attribute. */
  private static int DEFAULT_DESCRIPTION_MAX_LENGTH = 512;

  /** The maximum number of characters allowed for the Name attribute. */
  protected int nameMaxLength;

  /** The maximum number of characters allowed for the ShortName attribute. */
  protected int shortNameMaxLength;

  /** The maximum number of characters allowed for the Description attribute. */
  protected int descriptionMaxLength;

  /** Whether the business object is enabled. By default, enabled. */
  protected boolean enabled = true;

  /** Whether the business object is read-only. */
  private boolean readOnly = false;

  /**
   * Gets the value that determines if the BO is valid or not.
   *
   * @return <code>true</code> if the business object is valid - <code>false</code> otherwise
   */
  public boolean isValid() {
    return valid;
  }

  /**
   * Creates a new BusinessObject.
   */
  protected BusinessObject() {
    // Each limit defaults to 512 characters unless a subclass passes its own values to the
    // three-argument constructor.
    this(DEFAULT_NAME_MAX_LENGTH, DEFAULT_SHORT_NAME_MAX_LENGTH, DEFAULT_DESCRIPTION_MAX_LENGTH);
  }


  /**
   * Creates a new BusinessObject, setting the nameMaxLength, shortNameMaxLength and descriptionMaxLength fields to
   * the passed values.
   *
   * @param nameMaxLength The maximum number of characters allowed for the Name attribute
   * @param shortNameMaxLength The maximum number of characters allowed for the ShortName attribute
   * @param descriptionMaxLength The maximum number of characters allowed for the Description attribute
   */
  protected BusinessObject(int nameMaxLength, int shortNameMaxLength, int descriptionMaxLength) {
    // These limits count UTF-16 characters through String.length(), not bytes. Use checkByteLength
    // for byte limits.
    this.nameMaxLength = nameMaxLength;
    this.shortNameMaxLength = shortNameMaxLength;
    this.descriptionMaxLength = descriptionMaxLength;
  }

  /**
   * Gets the number of children of this BO.
   *
   * @return the number of children of this BO
   */
  public int getChildCount() {
    // children stays null until the first addChild, so the count must work without a list.
    return CollectionUtils.count(children);
  }


  /**
   * Gets the parent object.
   *
   * @return Object's parent.
   */
  public BusinessObject getParent() {
    return parent;
  }

  /**
   * Whether this BO has no children.
   *
   * @return <code>true</code> if there are no children - <code>false</code> otherwise
   */
  public boolean isChildrenEmpty() {
    return CollectionUtils.isEmpty(children);
  }

  /**
   * The business object is displayed by its name if not <code>null</code>, otherwise by its description, otherwise by
   * its short name. If all of them are <code>null</code> the id name and id of the object are returned.
   *
   * @return Object represented as a string.
   */
  @Override
  public String toString() {
    // Only null falls through to the next candidate, so an empty name is returned as it is. With
    // the default id name, an instance of class Foo with id 7 and no names prints "FooId(Id=7)".
    String s = getName();
    if (s == null) {
      s = getDescription();
    }
    if (s == null) {
      s = getShortName();
    }
    if (s == null) {
      return getIdName() + "(Id=" + getId() + ")";
    }
    return s;
  }

  /**
   * Builds a debug string with the class name, the hash code and the values of the attributes from
   * {@link #defAttributes()}.
   *
   * @return The debug string
   */
  public String toDebugString() {
    StringBuilder sb = new StringBuilder();
    sb.append(this.getClass().getName());
    sb.append(" ");
    sb.append("Object-hashcode: ").append(this.hashCode());
    sb.append("\n");

    // Getters are looked up by the lowercased attribute name. Attributes from defAttributes() that
    // have no getter are left out of the output without notice.
    Map<String, Method> getters = ChatbotPropertyNames.getterMap(this);
    for (String attributeName : defAttributes()) {
      Method m = getters.get(attributeName.toLowerCase());
      if (m != null) {
        try {
          sb.append(attributeName).append(": ").append(m.invoke(this)).append("\n");
        } catch (InvocationTargetException e) {
          sb.append("InvocationTargetException");
        } catch (IllegalAccessException e) {
          sb.append("IllegalAccessException");
        }
      }
    }

    return sb.toString();
  }

  /**
   * Returns the list of attributes representing the business object.
   *
   * @return The list of attributes used to represent the BO.
   */
  public abstract String[] defAttributes();

  /**
   * Returns the list of attributes representing the business object.
   *
   * @return The list of attributes used to represent the BO.
   */
  @SuppressWarnings("WeakerAccess")
  public String[] getDefAttributes() {
    return defAttributes();
  }

  /**
   * Returns the order attributes for this BO.
   *
   * @return <code>null</code> by default.
   */
  public String[] getOrderAttributes() {
    return null;
  }

  /**
   * Hashes a string with a key derived from the serial version UID and encodes the result.
   *
   * @param source The string to hash
   * @return The encoded hash
   */
  public static String hashWithKey(String source) {
    // The key is the decimal text of serialVersionUID. It is both prepended to the source and used
    // as the HMAC key, so changing serialVersionUID changes every hash this method produces.
    String key = Long.toString(BusinessObject.serialVersionUID);
    String hashable = key + source;
    return DeviceHashCodec.encode(new HmacSha256(new HashUtils())
        .compute(hashable.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Checks the equality of an object with this BO. If both have the ID attribute set, then the equality is determined
   * using the value of the ID. If neither has it set, the equality is determined by comparing the primary key value.
   *
   * @param otherObject the object to be compared with
   * @return true if the objects record the same information. False otherwise
   */
  @Override
  public boolean equals(Object otherObject) {
    if (this == otherObject) {
      return true;
    }
    // The runtime classes must match exactly, so a subclass instance never equals a superclass
    // instance, even with the same id.
    if (otherObject == null || getClass() != otherObject.getClass()) {
      return false;
    } else {
      BusinessObject o = (BusinessObject) otherObject;
      // When both ids are set, only the ids decide. Names and other fields are ignored.
      if (this.id != null && o.getId() != null) { // compare IDs if present
        return this.id.equals(o.getId());
      } else if (this.id == null && o.getId() == null) { // compare primary keys
        try {
          // If either primary key cannot be read, for example because an id attribute is null, the
          // objects count as unequal.
          return getPrimaryKey().equals(o.getPrimaryKey());
        } catch (Exception e) {
          // primary key not available
          return false;
        }
      } else { // only one has an ID
        // An object with an id never equals one without, even if their primary key values match.
        return false;
      }
    }
  }

  /**
   * Returns the cached hash code, computed from the ID, else from the primary key values, else from the identity.
   *
   * @return the object's hashcode value
   */
  @Override
  public int hashCode() {
    // Once a non-zero value is cached, it is kept even if the id or key attributes change later.
    // Set them before putting the object into hash-based collections. A computed value of 0 is not
    // cached and is recomputed on each call.
    if (hashCache != 0) {
      return hashCache;
    }
    if (id != null) {
      // intValue keeps only the low 32 bits, so ids 1 and 4294967297 both hash to 1.
      hashCache = id.intValue();
      return hashCache;
    } else if (!(getIdName().startsWith(this.getClass().getSimpleName()))) {
      try {
        hashCache = Objects.hash(getPrimaryKey().values().toArray());
        return hashCache;
      } catch (MaxLengthException e) {
        // If the key cannot be read, the error is logged and the identity hash is used instead.
        Logger.logStackTrace(e);
        // use super hash
      }
    }
    hashCache = super.hashCode();
    return hashCache;
  }

  /**
   * Determines the values of the ID attributes named by {@link #getIdName()}.
   *
   * @return The map from ID attribute names to their values.
   * @throws MaxLengthException when a value cannot be read or is <code>null</code>
   */
  public Map<String, Object> getPrimaryKey() throws MaxLengthException {
    // The key is read once and then cached, so later changes to the id attributes are not
    // reflected in the returned map.
    if (primaryKeyCache != null) {
      return primaryKeyCache;
    }
    // Capacity 3 with load factor 1.0 holds up to three id columns without resizing. Insertion
    // order follows the names in getIdName().
    Map<String, Object> primaryKey = new LinkedHashMap<>(3, 1.0f);

    Map<String, Method> getters = ChatbotPropertyNames.getterMap(this);
    // A composite key is written as comma-separated names, for example "OrgId,UserId" gives two
    // entries. Names are used untrimmed, so the list must have no spaces after the commas.
    for (String idName : getIdName().split(",")) {
      Object idValue = null;
      Method m = getters.get(idName.toLowerCase());
      if (m != null) {
        String onError = getClass().getName() + "." + m.getName();
        try {
          idValue = m.invoke(this);
        } catch (InvocationTargetException ite) {
          throw new MaxLengthException(this,
              "getPK: get-method " + onError + ": " + ite.getTargetException().toString());
        } catch (IllegalAccessException iae) {
          throw new MaxLengthException(this, "getPK: cannot access method " + onError + ": " + iae);
        }
      }
      // Both a missing getter and a null value end up here, and the exception message is the id
      // name alone.
      if (idValue == null) {
        throw new MaxLengthException(this, idName);
      }
      primaryKey.put(idName, idValue);
    }
    primaryKeyCache = primaryKey;
    return primaryKeyCache;
  }

  /**
   * Determines whether this BO instance is the same instance as the instance given as a parameter.
   *
   * @param bo The second object to be tested.
   * @return true if the objects are the same one.
   */
  public boolean isSameObject(BusinessObject bo) {
    // Object.equals compares identity, unlike the id- and key-based equals above.
    return super.equals(bo);
  }

  /**
   * Gets the main ID of this object.
   *
   * @return the main ID of this object
   */
  public Long getId() {
    return id;
  }

  /**
   * Checks whether this is a new business object.
   *
   * @return <code>false</code> by default.
   */
  public boolean isNew() {
    return false;
  }

  /**
   * Returns the short name or code of the object.
   *
   * @return The shortName field of an object.
   */
  public String getShortName() {
    return shortName;
  }

  /** Gets the full name of the object. */
  public String getFullName() {
    return fullName;
  }

  /**
   * Returns the name of the object.
   *
   * @return The name attribute of the object.
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the description of the object.
   *
   * @return The description attribute of the object.
   */
  public String getDescription() {
    return description;
  }

  /** Returns the parent ID of this object. */
  public Long getParentId() {
    return parentId;
  }

  /**
   * Gets the id of the user under which this object was created.
   *
   * @return The <code>userId</code>
   */
  public Long getUserId() {
    return userId;
  }

  /** Gets the value that may be used to store generic references to other objects. */
  public Long getRefId() {
    return refId;
  }

  /** Returns the createdDate of the object. */
  public Date getCreatedDate() {
    return createdDate;
  }

  /**
   * Gets the id of the batch under which this object was created.
   *
   * @return The <code>batchId</code>
   */
  public Long getBatchId() {
    return batchId;
  }

  /** Returns the modifiedDate of the object. */
  public Date getModifiedDate() {
    return modifiedDate;
  }

  /** Generates a name for the identifier column for this business object. */
  public String getIdName() {
    if (idName == null) {
      // The default name is the simple class name plus "Id", so WorkflDocument gives
      // "WorkflDocumentId". It is computed once per instance.
      idName = getClass().getSimpleName() + "Id";
    }
    return idName;
  }

  /** Sets the id of the object. */
  public void setId(Long id) {
    this.id = id;
  }

  /**
   * Leaves an attribute out of an update with this object as its values: the attribute is
   * cleared, and updates write only the attributes that are set. An attribute the object does not
   * have is left out anyway.
   */
  public void ignoreAttribute(String attributeName) {
    Method setter = BaseDao.getSetter(this, attributeName);
    if (setter == null) {
      return;
    }
    try {
      setter.invoke(this, (Object) null);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new IllegalStateException("Cannot clear attribute " + attributeName, e);
    }
  }

  /**
   * Sets the short name or code of the object.
   *
   * @param shortName The shortname of the object.
   */
  public void setShortName(String shortName) {
    this.shortName = shortName;
  }

  /** Sets the full name of the object. */
  public void setFullName(String s) {
    fullName = s;
  }

  /**
   * Sets the name of the object.
   *
   * @param name The name of the object.
   */
  public void setName(String name) {
    this.name = name;
  }

  /** Set the description for the object. */
  public void setDescription(String s) {
    description = s;
  }

  /** Sets the parent ID of the object. */
  public void setParentId(Long parentId) {
    this.parentId = parentId;
  }

  /** Sets the parent object and the parent ID. */
  public void setParent(BusinessObject parent) {
    this.parent = parent;
    // parentId copies the parent's id at the time of the call. A later change to the parent's id
    // is not propagated.
    if (parent != null) {
      setParentId(parent.getId());
    } else {
      setParentId((Long) null);
    }
  }

  /** Sets the id of the user. */
  public void setUserId11(Long id) {
    this.userId = id;
  }

  /** Add BO to the list of BOs associated to this one. */
  public void addChild(BusinessObject o) {
    // The list is created on first use, and getChildren returns a shared empty list until then.
    // Duplicates and null are added as given.
    if (children == null) {
      children = new ArrayList<>();
    }
    children.add(o);
  }

  /** Sets the property that may be used to store generic references to other objects. */
  public void setRefId(Long aRefId) {
    this.refId = aRefId;
  }

  /**
   * Checks if the ref id of this object is {@link #NO_ID}.
   *
   * @return <code>true</code> if this ref has been unset, false otherwise
   */
  @SuppressWarnings("UnusedDeclaration")
  public boolean isRefUnset() {
    // Only exactly -1 counts as unset. A null refId returns false.
    return NO_ID.equals(refId);
  }

  /** Sets the createdDate of the object. */
  public void setCreatedDate(Date date) {
    this.createdDate = date;
  }

  /** Sets the id of the batch that created this object. */
  public void setBatchId(Long id) {
    this.batchId = id;
  }

  /** Sets the modifiedDate of the object. */
  public void setModifiedDate(Date date) {
    this.modifiedDate = date;
  }

  /**
   * Gets the attributes metadata for this BO. Creates an instance of FieldMetadata if no attributes are in place yet.
   */
  private final FieldMetadata getOrCreateAttributes() {
    // The metadata is created on the first query-related call. Most methods below create it as a
    // side effect. getAttributes, getAttributeMap, getAttributeOwner and getAttributeIndex do not.
    if (attributes == null) {
      attributes = new FieldMetadata(this);
    }
    return attributes;
  }

  /** Obtains the attributes used for filtering. */
  public String[] getFilterAttributes() {
    return getOrCreateAttributes().getFilterAttributes();
  }

  /** Sets the filterAttributes attribute. */
  public void setFilterAttributes(String[] filterAttribs) {
    getOrCreateAttributes().setFilterAttributes(filterAttribs);
  }

  /** Sets the sortAttributes attribute. */
  public void setSortAttributes(String[] sortAttribs) {
    getOrCreateAttributes().setSortAttributes(sortAttribs);
  }

  /** Gets the sortAttributes attribute. */
  public String[] getSortAttributes() {
    return getOrCreateAttributes().getSortAttributes();
  }

  /** Sets the groupAttributes attribute. */
  public void setGroupAttributes(String[] groupAttribs) {
    getOrCreateAttributes().setGroupAttributes(groupAttribs);
  }

  /** Sets the selectAttributes attribute. */
  public void setSelectAttributes(String[] selectAttribs) {
    getOrCreateAttributes().setSelectAttributes(selectAttribs);
  }

  /** Selects the attributes set in the given pattern, e.g. the one column an IN subquery returns. */
  public void setSelectPattern(BusinessObject pattern) {
    setSelectAttributes(BaseDao.toMap(pattern).keySet().toArray(new String[0]));
  }

  /** Replaces the order-by clause, e.g. "dateCreated ASC"; sort attributes, if set, take precedence. */
  public void setOrderBy(String orderBy) {
    getOrCreateAttributes().setOrderBy(orderBy);
  }

  /** Limits a query with this pattern to the first rows in its order; 0 removes the limit. */
  public void setMaxBoNr(long maxRows) {
    getOrCreateAttributes().setMaxRows(maxRows);
  }

  /** Sets the table this pattern reads from when it is used as a subquery. */
  public void setTableName(String tableName) {
    getOrCreateAttributes().setTableName(tableName);
  }

  /**
   * Marks attributes as NULL: as a filter the object matches them IS NULL, as the values of
   * {@code updateMatching} it writes NULL to them.
   */
  public void setNullAttributes(String... attributeNames) {
    for (String name : attributeNames) {
      try {
        getOrCreateAttributes().addNullCondition(name, 1);
      } catch (ConfigParseException e) {
        throw new IllegalArgumentException(e.getMessage(), e);
      }
    }
  }

  /** Obtains the attributes used for grouping. */
  public String[] getGroupAttributes() {
    return getOrCreateAttributes().getGroupAttributes();
  }

  /** Obtains the attributes used for selecting. */
  public String[] getSelectAttributes() {
    return getOrCreateAttributes().getSelectAttributes();
  }

  /**
   * @return The code of the BO.
   */
  public String getCode() {
    return code;
  }

  /**
   * @return The alias of the BO.
   */
  public String getAlias() {
    return alias;
  }

  /**
   * It sets the code of the object.
   *
   * @param code The code of the BO.
   */
  public void setCode(String code) {
    this.code = code;
  }

  /** Obtains the create timestamp of the object. */
  public long getCreateTime() {
    return createTime;
  }

  /** Sets the create timestamp of the object. */
  @SuppressWarnings("UnusedDeclaration")
  public void setCreateTime(long time) {
    this.createTime = time;
  }

  /** Obtains the update timestamp of the object. */
  public long getUpdateTime() {
    return updateTime;
  }

  /** Sets the updatetime timestamp of the object. */
  public void setUpdateTime(long time) {
    this.updateTime = time;
  }

  /** Obtains the sortorder attribute of the object. */
  public int getSortOrder() {
    return sortOrder;
  }

  /**
   * Validates the lengths of the ShortName, Name and Description attributes.
   */
  public void validateAttributeLengths() throws MaxLengthException {
    checkMaxLength("ShortName", getShortName(), shortNameMaxLength);
    checkMaxLength("Name", getName(), nameMaxLength);
    checkMaxLength("Description", getDescription(), descriptionMaxLength);
  }

  /**
   * Validates the object; by default only the attribute lengths.
   *
   * @throws MaxLengthException when a value is longer than allowed.
   */
  public void validate() throws MaxLengthException {
    validateAttributeLengths();
  }

  /** Checks that string doesn't exceed the maximum number of bytes. */
  protected void checkByteLength(String s, String attributeName, @SuppressWarnings("SameParameterValue") int maxLength)
      throws MaxLengthException {
    if (s != null) {
      // The limit is in UTF-8 bytes: "ä" takes 2 bytes. A 300-character string of umlauts is 600
      // bytes and fails a 512 limit, though checkMaxLength would pass it.
      byte[] utf8Bytes = s.getBytes(StandardCharsets.UTF_8);
      if (utf8Bytes.length > maxLength) {
        throw new MaxLengthException(this, "The attribute " + attributeName + " is too long. "
            + "It can store at most " + maxLength + " bytes.", BoErrorType.TOO_LONG);
      }
    }
  }

  /**
   * Checks that string doesn't exceed the maximum allowed length.
   *
   * @param attributeName The name of the attribute to be tested.
   * @param val The string whose length must be checked.
   * @param maxLength The maximum allowed length for the string.
   */
  protected void checkMaxLength(String attributeName, String val, int maxLength) throws MaxLengthException {
    // null passes. With a limit of 512, a 513-character value fails.
    if (val != null && val.length() > maxLength) {
      throw new MaxLengthException(this, attributeName, BoErrorType.TOO_LONG, maxLength);
    }
  }

  /**
   * Checks that string exists and doesn't exceed the maximum number of characters.
   *
   * @param attributeName The name of the attribute to be tested.
   * @param val The string whose length must be checked.
   * @param maxLength The maximum allowed length for the string.
   */
  protected void checkRequiredLength(String attributeName, String val, int maxLength) throws MaxLengthException {
    // null fails with REQUIRED before the length is checked.
    checkNotNull(attributeName, val);
    if (val.length() > maxLength) {
      throw new MaxLengthException(this, attributeName, BoErrorType.TOO_LONG, maxLength);
    }
  }

  /**
   * Checks that object exists.
   *
   * @param attributeName The name of the attribute to be tested.
   * @param val The object which must be checked.
   * @throws MaxLengthException if the object is {@code null}
   */
  protected void checkNotNull(String attributeName, Object val) throws MaxLengthException {
    if (val == null) {
      throw new MaxLengthException(this, attributeName, BoErrorType.REQUIRED);
    }
  }

  /**
   * Whether the BO has an ID attribute.
   *
   * @return {@code true} by default.
   */
  public boolean isIdentifiable() {
    return true;
  }

  /**
   * Clones the object with a shallow copy by calling {@link Object#clone() super.clone()}.
   *
   * @return The shallow clone
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // The copy is shallow. The clone shares children, parent, attributes, selectedAttributes and
    // primaryKeyCache with the original, and copies hashCache as it stands.
    return super.clone();
  }

  /**
   * Finds the index of the passed attribute in the attribute metadata.
   *
   * @param attribute The name of the attribute
   * @return the index of the passed attribute, or 0 if it cannot be found
   */
  public int getAttributeIndex(String attribute) throws ConfigParseException {
    // -1 stands for not found until the metadata answers. It is mapped to 0, so callers cannot
    // tell a missing attribute from one at index 0.
    int idx = -1;
    // try to find the attribute in the registered attributes
    if (attributes != null) {
      idx = attributes.getAttributeIndex(attribute);
    }
    if (idx == -1) {
      return 0;
    }
    return idx;
  }

  /**
   * Gets the owner of the attribute metadata, if any.
   *
   * @return The owner of the BO attributes.
   */
  public BusinessObject getAttributeOwner() {
    if (attributes != null) {
      return attributes.getOwner();
    }
    return null;
  }


  /**
   * Gets the attributes map, if any.
   */
  public Map<String, Object> getAttributeMap() {
    if (attributes == null) {
      return null;
    }
    return attributes.getAttributeMap();
  }

  /**
   * Adds a simple condition to the filter attributes.
   *
   * @param attributeName Name of the attribute.
   * @param operator Code of the operator for the condition.
   * @param value Value for the condition.
   */
  public void addCondition(String attributeName, int operator, Object value)
      throws ConfigParseException, ContactDirectoryEntryException, DatabaseException {
    // IN-type conditions (operators 12 and 13) are rejected while the pattern holds a value for the same attribute
    if ((operator == 12 || operator == 13)) {
      Map<String, Method> getters = ChatbotPropertyNames.getterMap(this);
      Object currentValue = null;
      String getterKey = attributeName;
      // The id attribute is matched without regard to case and read through getId(), because its
      // value lives in the id field, not in a getter named after the id name.
      if (attributeName.equalsIgnoreCase(getIdName())) {
        // it's the BO ID
        getterKey = "Id";
      }
      Method m = getters.get(getterKey.toLowerCase());
      if (m != null) {
        m.getName();
        try {
          // A failing getter is logged and treated as no value, so the condition is still
          // accepted.
          currentValue = m.invoke(this);
        } catch (Exception e) {
          Logger.logStackTrace(e);
        }
      }
      // A pattern value and an IN condition on the same attribute cannot share one pattern. The
      // exception is thrown before the condition is registered, so the metadata stays unchanged.
      if (currentValue != null) {
        DatabaseException de = new DatabaseException("Attribute " + attributeName + " in pattern BO "
            + this.getClass().getName()
            + " is not null which is not compatible with IN type of condition. " + System.lineSeparator()
            + "If two conditions like \" IN ? \" and another one involving the value of " + attributeName
            + " should be used in the same SQL statement that would require two separate pattern BO "
            + "and addAndPattern() so that each pattern may handle each of the conditions.");
        Logger.logStackTrace(de);
        throw de;
      }
    }
    // Operators other than 12 and 13 are passed on without checking the pattern's current value.
    getOrCreateAttributes().addCondition(attributeName, operator, value);
  }

  /**
   * Adds a null-condition to the filter attributes.
   *
   * @param attributeName Code of the attribute.
   * @param operator Code of the operator for the condition.
   */
  public void addNullCondition(String attributeName, int operator)
      throws ConfigParseException, ContactDirectoryEntryException {
    getOrCreateAttributes().addNullCondition(attributeName, operator);
  }

  /**
   * Adds a between-condition to filter attributes.
   *
   * @param attributeName Code of the attribute.
   * @param operator Code of the operator for the condition.
   * @param value1 First value for condition.
   * @param value2 Second value for condition.
   */
  public void addBetweenCondition(String attributeName, int operator, Object value1, Object value2)
      throws ConfigParseException, ContactDirectoryEntryException, DatabaseException {
    getOrCreateAttributes().addBetweenCondition(attributeName, operator, value1, value2);
  }

  /**
   * Adds the business object as an "and" condition to restrict the query. For other relations, see {@link
   * #addNotPattern(BusinessObject)}, {@link #addExistsPattern(BusinessObject)} and {@link #addOrPattern(BusinessObject)}.
   *
   * @param boPattern The business object to make the query against.
   */
  /** Compares the attribute's value through the SQL function (FieldMetadata.LOWER_EQUAL: case-insensitively). */
  public void addWhereFunctionPattern(String attributeName, int function) throws ConfigParseException {
    getOrCreateAttributes().addWhereFunction(attributeName, function);
  }

  public void addAndPattern(BusinessObject boPattern)
      throws ContactDirectoryEntryException {
    getOrCreateAttributes().addAndPattern(boPattern);
  }


  /**
   * Returns the other patterns which must match at the same time to this one.
   */
  public List<BusinessObject> getAndPatterns() {
    return getOrCreateAttributes().getAndPatterns();
  }


  /**
   * Adds the passed business object as an alternative condition to the query. For other relations, see {@link
   * #addNotPattern(BusinessObject)}, {@link #addExistsPattern(BusinessObject)} and {@link #addAndPattern(BusinessObject)} .
   *
   * @param boPattern The business object to make the query against.
   */
  public void addOrPattern(BusinessObject boPattern)
      throws ContactDirectoryEntryException {
    getOrCreateAttributes().addOrPattern(boPattern);
  }

  /**
   * Returns the other patterns which could match individually to this one.
   */
  public List<BusinessObject> getOrPatterns() {
    return getOrCreateAttributes().getOrPatterns();
  }

  /**
   * Adds the passed business object as a "not" condition to the query. For other relations, see {@link
   * #addExistsPattern(BusinessObject)} and {@link #addOrPattern(BusinessObject)}.
   *
   * @param p The business object to match.
   */
  public void addNotPattern(BusinessObject p)
      throws ContactDirectoryEntryException {
    getOrCreateAttributes().addNotPattern(p);
  }

  /**
   * Adds the passed business object as an "exists" condition to the query. For other relations, see {@link
   * #addNotPattern(BusinessObject)} and {@link #addOrPattern(BusinessObject)}.
   *
   * @param p The business object to match.
   */
  public void addExistsPattern(BusinessObject p)
      throws ContactDirectoryEntryException {
    getOrCreateAttributes().addExistsPattern(p);
  }

  /** Returns the other patterns which must exist (exist clauses) */
  public List<BusinessObject> getExistsPatterns() {
    return getOrCreateAttributes().getExistsPatterns();
  }


  /**
   * Adds an order-by clause to the query.
   *
   * @param attributeName Name of the attribute to be ordered.
   */
  public void addOrderBy(String attributeName) {
    getOrCreateAttributes().addOrderBy(attributeName);
  }

  /** Returns the order by clause for the query. */
  public String getOrderBy() {
    return getOrCreateAttributes().getOrderBy();
  }

  /**
   * Adds a group-by clause to the query.
   *
   * @param attributeName Name of the group by column
   */
  public void addGroupBy(String attributeName) {
    getOrCreateAttributes().addGroupBy(attributeName);
  }

  /** Returns the group by clause for the query. */
  public String getGroupBy() {
    return getOrCreateAttributes().getGroupBy();
  }

  /**
   * Returns the joins for the query.
   */
  public List<BusinessObject> getJoins() {
    return getOrCreateAttributes().getJoins();
  }

  /**
   * Adds a new join to the BO.
   *
   * @param join The BO to join with.
   * @param columns The columns from this object to be joined.
   * @param otherColumns The columns from the other object to be joined.
   */
  public void addJoin(BusinessObject join, String[] columns, String[] otherColumns)
      throws ContactDirectoryEntryException {
    getOrCreateAttributes().addJoin(join, columns, otherColumns);
  }

  /**
   * Returns the relations for the Where clause of a query.
   *
   * @return The BOs in the whereclause
   */
  public List<BusinessObject> getRelations() {
    return getOrCreateAttributes().getRelations();
  }

  /**
   * Returns the relation pairs for the Where clause of a query.
   *
   * @return The relation pairs
   */
  public List<String[]> getRelationPairs() {
    return getOrCreateAttributes().getRelationPairs();
  }

  /**
   * Returns the types of relations for the Where clause of a query.
   *
   * @return The types of relations used in the where clause
   */
  public List<String[]> getRelationTypes() {
    return getOrCreateAttributes().getRelationTypes();
  }

  /**
   * Obtains the list of children BOs of this BO.
   *
   * @return The children BOs, or an empty list if there are none
   */
  public List<? extends BusinessObject> getChildren() {
    // With no children, an immutable empty list is returned, and adding to it fails. Otherwise the
    // live list is returned, and changes to it affect this object.
    if (children == null) {
      return Collections.emptyList();
    }
    return children;
  }


  /**
   * Returns the attributes for this business object.
   *
   * @return The FieldMetadata for this business object, or <code>null</code> if none has been created.
   */
  public FieldMetadata getAttributes() {
    return attributes;
  }

  /** Gets the list of attributes which are to be selected for this BO, or <code>null</code> if there are none. */
  public String[] getSelectedAttributes() {
    // An empty list is reported as null, the same as never set. A copy is returned, so editing the
    // array does not change the selection.
    if (CollectionUtils.isEmpty(selectedAttributes)) {
      return null;
    }
    return selectedAttributes.toArray(new String[0]);
  }

  /**
   * Sets the list of attributes which are to be selected for this BO when matching by pattern.
   *
   * @param attributeNames The names of the attributes or columns which are to be returned.
   */
  public void setSelectedAttributes(String... attributeNames) {
    //noinspection AssignmentToCollectionOrArrayFieldFromParameter
    this.selectedAttributes = CollectionUtils.asList(attributeNames);
  }

  /**
   * Adds a list of attributes which are to be selected for this BO when matching by pattern.
   *
   * @param attributeNames The names of the attributes or columns which are to be returned.
   */
  public void addSelectedAttributes(String... attributeNames) {
    // Appends to any earlier selection and keeps duplicates. setSelectedAttributes replaces the
    // selection instead.
    if (selectedAttributes == null) {
      selectedAttributes = new ArrayList<>();
    }
    selectedAttributes.addAll(Arrays.asList(attributeNames));
  }

  /**
   * Enables/disables the business object.
   *
   * @param enabledVal <code>true</code> for enabling the business object, <code>false</code> for disabling it
   */
  public void setEnabled(boolean enabledVal) {
    this.enabled = enabledVal;
  }

  /**
   * Checks whether the business object is enabled.
   *
   * @return <code>true</code> if the business object is enabled, <code>false</code> otherwise.
   */
  @SuppressWarnings("UnusedDeclaration")
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Checks whether the business object is read-only.
   *
   * @return {@code true} if the business object is read-only, {@code false} otherwise.
   */
  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  public boolean isReadOnly() {
    return readOnly;
  }

  /**
   * Sets whether the business object is read-only.
   *
   * @param readOnly Whether the business object is read-only
   */
  @SuppressWarnings("UnusedDeclaration")
  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  /**
   * Returns the customized Where clause of a query.
   */
  public String getWhereClause() {
    return getOrCreateAttributes().getWhereClause();
  }

  /** Returns the Having clause of a query that has been customized. */
  public String getHavingClause() {
    return getOrCreateAttributes().getHavingClause();
  }

  /**
   * Returns the subqueries of a query.
   *
   * @return The subquery BOs
   */
  @SuppressWarnings("UnusedDeclaration")
  public List<BusinessObject> getSubqueries() {
    return getOrCreateAttributes().getSubqueries();
  }

  /**
   * Adds a subquery.
   *
   * @param subquery The subquery to add
   */
  public void addSubquery(BusinessObject subquery) {
    if (subquery.getClass() != this.getClass()) {
    }
    getOrCreateAttributes().addSubquery(subquery);
  }

  /**
   * Returns the root BO of the pattern structure.
   *
   * @return the root BO.
   */
  public BusinessObject getRootPattern() {
    return getOrCreateAttributes().getRootPattern();
  }

  /**
   * Adds an order-by clause with a direction to the query.
   *
   * @param attributeName Name of the attribute to be ordered.
   * @param direction Code of the sort direction
   */
  public void addOrderByDirection(String attributeName, int direction) throws ContactDirectoryEntryException {
    getOrCreateAttributes().addOrderByDirection(attributeName, direction);
  }

  /**
   * Returns the column aliases associated with this BO.
   *
   * @return A map of column aliases.
   */
  public Map<String, String> getColumnAliases() {
    return getOrCreateAttributes().getColumnAliases();
  }

  /** See {@link FieldMetadata#resetAttributes()}. */
  @SuppressWarnings("UnusedDeclaration")
  public void resetAttributes() {
    getOrCreateAttributes().resetAttributes();
  }

  /** Checks whether we need a customized query for this BO. */
  public boolean isCustomized() {
    return getOrCreateAttributes().isCustomized();
  }

  /**
   * Adds a custom condition to the list of where conditions.
   *
   * @param customCondition An expression to be added to the where part of the query
   */
  @SuppressWarnings("UnusedDeclaration")
  public void addCustomCondition(String customCondition) throws ContactDirectoryEntryException {
    getOrCreateAttributes().addCustomCondition(customCondition);
  }

  /**
   * Returns the set of attribute names used in the query.
   */
  public Set<String> getUsedAttributeNames() {
    return getOrCreateAttributes().getUsedAttributeNames();
  }

  /**
   * Returns the attribute aliases.
   *
   * @return the map of attribute aliases
   * @see #getUsedAttributeNames()
   */
  public Map<String, String> getAttributeAliases() {
    return getOrCreateAttributes().getAttributeAliases();
  }

  /**
   * Adds an order-by column to the query.
   *
   * @param attributeName Name of the attribute to be ordered.
   * @param sortOrder Code of the sort direction
   */
  public void addOrderByColumn(String attributeName, int sortOrder)
      throws ContactDirectoryEntryException {
    getOrCreateAttributes().addOrderByColumn(attributeName, sortOrder);
  }

  /**
   * Returns the column mapping for this BO.
   *
   * @return Column mapping
   */
  public Map<String, String> getColumnMapping() {
    return getOrCreateAttributes().getColumnMapping();
  }

  /**
   * Determines if the SQL query related with this pattern BO must be distinct.
   *
   * @return Whether the SQL query related with this pattern BO must be distinct.
   */
  public boolean isDistinct() {
    return getOrCreateAttributes().isDistinct();
  }

  /**
   * Checks if the query being constructed is read-only.
   *
   * @return {@code true} if the query is read-only, {@code false} otherwise
   */
  public boolean isReadOnlyQuery() {
    return getOrCreateAttributes().isReadOnlyQuery();
  }

  /**
   * Clears the conditions in the BO.
   */
  public void clearConditions() {
    getOrCreateAttributes().clearConditions();
  }

  /**
   * Whether the BO is identifiable by a single ID column.
   *
   * @return {@code true} when the ID name contains no comma and {@link #isIdentifiable()} is {@code true}.
   */
  public boolean isSimpleIdentifiable() {
    // Composite id names contain commas, so "OrgId,UserId" is never simple.
    return !getIdName().contains(",") && isIdentifiable();
  }

  /**
   * Returns all attribute names in a comma-separated string.
   */
  public String getAttributeNamesString() {
    return String.join(", ", getAllAttributeNames());
  }

  /**
   * Returns all attribute names used with this object, including the ID name.
   */
  public List<String> getAllAttributeNames() {
    List<String> attributeNames = new ArrayList<>();
    // The id name goes first as one entry, even when it is a comma-separated composite.
    if (isIdentifiable()) {
      attributeNames.add(getIdName());
    }

    // The defAttributes() names follow in their declared order.
    Collections.addAll(attributeNames, defAttributes());
    return attributeNames;
  }

  /**
   * Returns all attribute names used with this object, including the ID name, in an array.
   */
  public String[] getAllAttributeNamesArray() {
    return getAllAttributeNames().toArray(new String[0]);
  }

  /**
   * Adds a select attribute.
   */
  public void addSelectAttribute(String selectAttrib) {
    getOrCreateAttributes().addSelectAttribute(selectAttrib);
  }

  /**
   * Returns the select clause for the query.
   */
  public String getSelectClause() {
    return getOrCreateAttributes().getSelectClause();
  }

  /**
   * Adds an additional entry to the FROM clause of a SELECT statement.
   *
   * @param fromEntry The entry to add
   */
  public void addFromClause(String fromEntry) {
    getOrCreateAttributes().addFromClause(fromEntry);
  }

  /** Returns the FROM clause for the select. See {@link #addFromClause(String)}. */
  public String getFromClause() {
    return getOrCreateAttributes().getFromClause();
  }

  /**
   * Determines whether this BO has any query related sub-objects or attributes.
   *
   * @return <code>true</code> if any of the sub-objects (subqueries, joins, patterns) or attributes are present
   */
  public boolean hasAnyDependents() {
    // These getters go through getOrCreateAttributes, so the check itself creates the metadata.
    // Since && binds tighter than ||, the last term means the map is non-null and non-empty.
    return getSubqueries() != null || getSortAttributes() != null || getFilterAttributes() != null
        || getSelectAttributes() != null || getGroupAttributes() != null || getExistsPatterns() != null
        || getJoins() != null || getAttributeMap() != null && !getAttributeMap().isEmpty();
  }

  /**
   * Returns the nested business objects.
   *
   * @return List of nested business objects.
   */
  public List<BusinessObject> getNestedBos() {
    return getOrCreateAttributes().getNestedBos();
  }
}
