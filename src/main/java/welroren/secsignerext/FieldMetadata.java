package welroren.secsignerext;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Query metadata of a pattern business object: the conditions, patterns, joins, subqueries and
 * clauses that narrow or shape a query beyond the attribute values the object holds.
 * <p>
 * Condition operators (the codes of ComparisonOperator.getQbePattern among them): 0 =, 1 IS NULL,
 * 2 IS NOT NULL, 5 LIKE and 14 NOT LIKE (on the lower-case column; the value is a pattern with %),
 * 6 &gt;=, 7 &gt;, 8 &lt;=, 9 &lt;, 10 BETWEEN, 11 &lt;&gt;, 12 IN, 13 NOT IN (the value is a
 * collection, an array or a pattern business object whose query gives the values), 23 = on the
 * lower-case column. Order-by column type 23 orders by
 * the lower-case column. Order directions: a negative direction is descending, any other
 * ascending.
 * <p>
 * Attribute keys in the maps are lower case; the ID attribute is kept under "id".
 */
public class FieldMetadata implements Serializable {
  private static final long serialVersionUID = 20250101001L;

  /** Operator codes that compare with the lower-case column. */
  public static final int LIKE = 5;
  public static final int NOT_LIKE = 14;
  public static final int LOWER_EQUAL = 23;

  private static final Pattern SELECT_ALIAS = Pattern.compile("(?i)^(.+?)\\s+as\\s+(\\w+)$");
  private static final Pattern AGGREGATE = Pattern.compile("(?i)\\b(count|sum|min|max|avg)\\s*\\(");

  /** One condition: attribute, operator and one or two values. */
  public static final class Condition implements Serializable {
    private static final long serialVersionUID = 20250101001L;
    private final String attribute;
    private final int operator;
    private final Object value;
    private final Object value2;

    Condition(String attribute, int operator, Object value, Object value2) {
      this.attribute = attribute;
      this.operator = operator;
      this.value = value;
      this.value2 = value2;
    }

    public String getAttribute() {
      return attribute;
    }

    public int getOperator() {
      return operator;
    }

    public Object getValue() {
      return value;
    }

    public Object getValue2() {
      return value2;
    }
  }

  private final BusinessObject owner;
  private BusinessObject rootPattern;

  private String[] filterAttributes;
  private String[] sortAttributes;
  private String[] groupAttributes;
  private final List<String> selectAttributes = new ArrayList<>();

  private final List<Condition> conditions = new ArrayList<>();
  private final Map<String, Integer> typeCodes = new LinkedHashMap<>();
  private final Map<String, Object> collections = new LinkedHashMap<>();
  private final Map<String, Object> attributeMap = new LinkedHashMap<>();
  private final List<String> customConditions = new ArrayList<>();
  private final Set<String> lowerCompared = new LinkedHashSet<>();

  private final List<BusinessObject> andPatterns = new ArrayList<>();
  private final List<BusinessObject> orPatterns = new ArrayList<>();
  private final List<BusinessObject> notPatterns = new ArrayList<>();
  private final List<BusinessObject> existsPatterns = new ArrayList<>();
  private final List<BusinessObject> subqueries = new ArrayList<>();

  private final List<BusinessObject> joins = new ArrayList<>();
  private final List<String[]> joinColumns = new ArrayList<>();
  private final List<String[]> joinOtherColumns = new ArrayList<>();

  private final List<BusinessObject> relations = new ArrayList<>();
  private final List<String[]> relationPairs = new ArrayList<>();
  private final List<String[]> relationTypes = new ArrayList<>();

  private final List<String> orderBy = new ArrayList<>();
  private final List<String> groupBy = new ArrayList<>();
  private final List<String> fromEntries = new ArrayList<>();

  private final Map<String, String> attributeAliases = new LinkedHashMap<>();
  private final Map<String, String> columnAliases = new LinkedHashMap<>();

  /** The table the owner is read from in a subquery; null for the owner's class name. */
  private String tableName;

  /** The most rows a query returns; 0 for no limit. */
  private long maxRows;

  public FieldMetadata(BusinessObject owner) {
    this.owner = owner;
  }

  /** The SQL of an operator code, e.g. "&gt;=" for 6; null for an unknown code. */
  public static String sqlOperator(int operator) {
    switch (operator) {
      case 0: case LOWER_EQUAL: return "=";
      case 1: return "IS NULL";
      case 2: return "IS NOT NULL";
      case 11: return "<>";
      case LIKE: return "LIKE";
      case NOT_LIKE: return "NOT LIKE";
      case 6: return ">=";
      case 7: return ">";
      case 8: return "<=";
      case 9: return "<";
      case 10: return "BETWEEN";
      case 12: return "IN";
      case 13: return "NOT IN";
      default: return null;
    }
  }

  public long getMaxRows() {
    return maxRows;
  }

  public void setMaxRows(long maxRows) {
    this.maxRows = maxRows;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public BusinessObject getOwner() {
    return owner;
  }

  private String key(String attributeName) {
    return attributeName.equalsIgnoreCase(owner.getIdName()) ? "id" : attributeName.toLowerCase(Locale.ROOT);
  }

  private void addCondition(String attributeName, int operator, Object value, Object value2)
      throws ConfigParseException {
    if (attributeName == null || sqlOperator(operator) == null) {
      throw new ConfigParseException("Invalid condition on attribute " + attributeName + " of "
          + owner.getClass().getName() + ": operator " + operator);
    }
    if (value != null && value.getClass().isArray() && !(value instanceof Object[])) {
      value = arrayToList(value);
    }
    conditions.add(new Condition(attributeName, operator, value, value2));
    String key = key(attributeName);
    typeCodes.put(key, operator);
    if (value instanceof Collection || value instanceof BusinessObject || (value != null && value.getClass().isArray())) {
      collections.put(key, value.getClass().isArray() ? Arrays.asList((Object[]) value) : value);
    } else if (value != null) {
      attributeMap.put(key, value);
    }
    if (value instanceof BusinessObject) {
      BusinessObject related = (BusinessObject) value;
      String[] selected = related.getSelectAttributes();
      relations.add(related);
      relationPairs.add(new String[] {attributeName, selected != null && selected.length == 1 ? selected[0] : attributeName});
      relationTypes.add(new String[] {attributeName, sqlOperator(operator)});
      link(related);
    }
  }

  public void addCondition(String attributeName, int operator, Object value) throws ConfigParseException {
    addCondition(attributeName, operator, value, null);
  }

  /** Compares the attribute's value through an SQL function; only LOWER_EQUAL (case-insensitive) exists. */
  public void addWhereFunction(String attributeName, int function) throws ConfigParseException {
    if (function != LOWER_EQUAL) {
      throw new ConfigParseException("Unknown where function " + function + " on attribute " + attributeName);
    }
    lowerCompared.add(key(attributeName));
  }

  public boolean isLowerCompared(String attributeName) {
    return lowerCompared.contains(key(attributeName));
  }

  public void addNullCondition(String attributeName, int operator) throws ConfigParseException {
    if (operator != 1 && operator != 2) {
      throw new ConfigParseException("Operator " + operator + " is no null condition on " + attributeName);
    }
    addCondition(attributeName, operator, null, null);
  }

  public void addBetweenCondition(String attributeName, int operator, Object value1, Object value2)
      throws ConfigParseException {
    if (operator != 10) {
      throw new ConfigParseException("Operator " + operator + " is no between condition on " + attributeName);
    }
    addCondition(attributeName, operator, value1, value2);
  }

  public void addCustomCondition(String customCondition) {
    customConditions.add(customCondition);
  }

  /** The conditions in the order they were added. */
  public List<Condition> getConditions() {
    return conditions;
  }

  /** The last operator given for each attribute. */
  public Map<String, Integer> getTypeCodes() {
    return typeCodes;
  }

  /** The value collections or pattern objects of IN-type conditions, by attribute. */
  public Map<String, Object> getCollections() {
    return collections;
  }

  /** The single values of the conditions, by attribute. */
  public Map<String, Object> getAttributeMap() {
    return attributeMap;
  }

  /** The alternative patterns an object may match instead, or null. */
  public List<BusinessObject> getInList() {
    return orPatterns.isEmpty() ? null : orPatterns;
  }

  public void clearConditions() {
    conditions.clear();
    typeCodes.clear();
    collections.clear();
    attributeMap.clear();
    customConditions.clear();
    relations.clear();
    relationPairs.clear();
    relationTypes.clear();
  }

  /** Clears the filter, sort, group and select attributes. */
  public void resetAttributes() {
    filterAttributes = null;
    sortAttributes = null;
    groupAttributes = null;
    selectAttributes.clear();
    attributeAliases.clear();
    columnAliases.clear();
  }

  /** Makes the pattern part of the owner's query, so it shares the owner's root. */
  private void link(BusinessObject pattern) {
    pattern.getUsedAttributeNames(); // creates the pattern's metadata
    pattern.getAttributes().rootPattern = getRootPattern();
  }

  private static List<Object> arrayToList(Object array) {
    List<Object> list = new ArrayList<>();
    for (int i = 0; i < Array.getLength(array); i++) {
      list.add(Array.get(array, i));
    }
    return list;
  }

  private static List<BusinessObject> orNull(List<BusinessObject> list) {
    return list.isEmpty() ? null : list;
  }

  public void addAndPattern(BusinessObject pattern) {
    andPatterns.add(pattern);
    link(pattern);
  }

  public List<BusinessObject> getAndPatterns() {
    return orNull(andPatterns);
  }

  public void addOrPattern(BusinessObject pattern) {
    orPatterns.add(pattern);
    link(pattern);
  }

  public List<BusinessObject> getOrPatterns() {
    return orNull(orPatterns);
  }

  public void addNotPattern(BusinessObject pattern) {
    notPatterns.add(pattern);
    link(pattern);
  }

  public List<BusinessObject> getNotPatterns() {
    return orNull(notPatterns);
  }

  public void addExistsPattern(BusinessObject pattern) {
    existsPatterns.add(pattern);
    link(pattern);
  }

  public List<BusinessObject> getExistsPatterns() {
    return orNull(existsPatterns);
  }

  public void addSubquery(BusinessObject subquery) {
    subqueries.add(subquery);
    link(subquery);
  }

  public List<BusinessObject> getSubqueries() {
    return orNull(subqueries);
  }

  public void addJoin(BusinessObject join, String[] columns, String[] otherColumns)
      throws ContactDirectoryEntryException {
    if (columns == null || otherColumns == null || columns.length != otherColumns.length || columns.length == 0) {
      throw new ContactDirectoryEntryException("A join of " + owner.getClass().getName() + " with "
          + join.getClass().getName() + " needs the same number of columns on both sides");
    }
    joins.add(join);
    joinColumns.add(columns);
    joinOtherColumns.add(otherColumns);
    link(join);
  }

  public List<BusinessObject> getJoins() {
    return orNull(joins);
  }

  /** The columns of the owner for each join, in the order of {@link #getJoins()}. */
  public List<String[]> getJoinColumns() {
    return joinColumns;
  }

  /** The columns of the joined object for each join, in the order of {@link #getJoins()}. */
  public List<String[]> getJoinOtherColumns() {
    return joinOtherColumns;
  }

  /** The pattern objects used as condition values (subselects of the where clause). */
  public List<BusinessObject> getRelations() {
    return relations;
  }

  /** For each relation: the owner's attribute and the related object's attribute it is compared with. */
  public List<String[]> getRelationPairs() {
    return relationPairs;
  }

  /** For each relation: the owner's attribute and the SQL operator, e.g. {"orgId", "IN"}. */
  public List<String[]> getRelationTypes() {
    return relationTypes;
  }

  /** All business objects nested in this query. */
  public List<BusinessObject> getNestedBos() {
    List<BusinessObject> nested = new ArrayList<>();
    for (List<BusinessObject> list : Arrays.asList(andPatterns, orPatterns, notPatterns, existsPatterns, subqueries,
        joins, relations)) {
      nested.addAll(list);
    }
    return nested;
  }

  /** The outermost pattern of the query this owner is part of. */
  public BusinessObject getRootPattern() {
    return rootPattern != null ? rootPattern : owner;
  }

  public void addOrderBy(String attributeName) {
    orderBy.add(attributeName);
  }

  public void addOrderByDirection(String attributeName, int direction) {
    orderBy.add(attributeName + (direction < 0 ? " DESC" : " ASC"));
  }

  public void addOrderByColumn(String attributeName, int sortOrder) {
    orderBy.add(sortOrder == LOWER_EQUAL ? "LOWER(" + attributeName + ")" : attributeName);
  }

  /** The order-by list, e.g. "LOWER(name), id DESC", or null. */
  /** Replaces the order-by items with the given clause, e.g. "dateCreated ASC, name"; null clears them. */
  public void setOrderBy(String clause) {
    orderBy.clear();
    if (clause != null) {
      orderBy.add(clause);
    }
  }

  public String getOrderBy() {
    return orderBy.isEmpty() ? null : String.join(", ", orderBy);
  }

  public void addGroupBy(String attributeName) {
    groupBy.add(attributeName);
  }

  /** The group-by list, or null. */
  public String getGroupBy() {
    return groupBy.isEmpty() ? null : String.join(", ", groupBy);
  }

  public void addFromClause(String fromEntry) {
    fromEntries.add(fromEntry);
  }

  /** The additional FROM entries, comma-separated, or null. */
  public String getFromClause() {
    return fromEntries.isEmpty() ? null : String.join(", ", fromEntries);
  }

  /** The custom conditions that use no aggregate function, joined with AND, or null. */
  public String getWhereClause() {
    return joinCustom(false);
  }

  /** The custom conditions that use an aggregate function (count, sum, ...), joined with AND, or null. */
  public String getHavingClause() {
    return joinCustom(true);
  }

  private String joinCustom(boolean aggregate) {
    List<String> parts = new ArrayList<>();
    for (String c : customConditions) {
      if (AGGREGATE.matcher(c).find() == aggregate) {
        parts.add("(" + c + ")");
      }
    }
    return parts.isEmpty() ? null : String.join(" AND ", parts);
  }

  /** Adds a select expression; "expr AS alias" also records the alias. */
  public void addSelectAttribute(String selectAttrib) {
    selectAttributes.add(selectAttrib);
    Matcher m = SELECT_ALIAS.matcher(selectAttrib.trim());
    if (m.matches()) {
      attributeAliases.put(m.group(2), m.group(1));
      columnAliases.put(m.group(1), m.group(2));
    }
  }

  /** The select list, or null for all columns. */
  public String getSelectClause() {
    return selectAttributes.isEmpty() ? null : String.join(", ", selectAttributes);
  }

  public String[] getSelectAttributes() {
    return selectAttributes.isEmpty() ? null : selectAttributes.toArray(new String[0]);
  }

  public void setSelectAttributes(String[] selectAttribs) {
    selectAttributes.clear();
    attributeAliases.clear();
    columnAliases.clear();
    if (selectAttribs != null) {
      for (String s : selectAttribs) {
        addSelectAttribute(s);
      }
    }
  }

  /** Alias to expression, for the select expressions written "expr AS alias". */
  public Map<String, String> getAttributeAliases() {
    return attributeAliases;
  }

  /** Expression to alias, for the select expressions written "expr AS alias". */
  public Map<String, String> getColumnAliases() {
    return columnAliases;
  }

  /** Attribute (lower case) to the column or expression that gives it, for the select list. */
  public Map<String, String> getColumnMapping() {
    Map<String, String> mapping = new LinkedHashMap<>();
    for (String s : selectAttributes) {
      Matcher m = SELECT_ALIAS.matcher(s.trim());
      if (m.matches()) {
        mapping.put(m.group(2).toLowerCase(Locale.ROOT), m.group(1));
      } else {
        mapping.put(s.trim().toLowerCase(Locale.ROOT), s.trim());
      }
    }
    return mapping;
  }

  public String[] getFilterAttributes() {
    return filterAttributes;
  }

  public void setFilterAttributes(String[] filterAttribs) {
    filterAttributes = filterAttribs;
  }

  public String[] getSortAttributes() {
    return sortAttributes;
  }

  public void setSortAttributes(String[] sortAttribs) {
    sortAttributes = sortAttribs;
  }

  public String[] getGroupAttributes() {
    return groupAttributes;
  }

  public void setGroupAttributes(String[] groupAttribs) {
    groupAttributes = groupAttribs;
  }

  /** The attribute names the query refers to: filter, sort, group and select attributes and conditions. */
  public Set<String> getUsedAttributeNames() {
    Set<String> used = new LinkedHashSet<>();
    for (String[] names : Arrays.asList(filterAttributes, sortAttributes, groupAttributes)) {
      if (names != null) {
        used.addAll(Arrays.asList(names));
      }
    }
    for (String s : selectAttributes) {
      Matcher m = SELECT_ALIAS.matcher(s.trim());
      used.add(m.matches() ? m.group(2) : s.trim());
    }
    for (Condition c : conditions) {
      used.add(c.getAttribute());
    }
    return used;
  }

  /** The position of the attribute among the owner's attributes (ID first), ignoring case, or -1. */
  public int getAttributeIndex(String attribute) {
    List<String> names = owner.getAllAttributeNames();
    for (int i = 0; i < names.size(); i++) {
      if (names.get(i).equalsIgnoreCase(attribute)) {
        return i;
      }
    }
    return -1;
  }

  /** Whether the query differs from a plain match on the owner's attribute values. */
  public boolean isCustomized() {
    return !conditions.isEmpty() || !customConditions.isEmpty() || !getNestedBos().isEmpty() || !orderBy.isEmpty()
        || !groupBy.isEmpty() || !fromEntries.isEmpty() || !selectAttributes.isEmpty() || filterAttributes != null
        || sortAttributes != null || groupAttributes != null;
  }

  /** Joins can repeat rows of the owner, so a query with joins selects distinct rows. */
  public boolean isDistinct() {
    return !joins.isEmpty();
  }

  /** Rows of a query with joins, grouping, extra FROM entries or a select list are no whole entities. */
  public boolean isReadOnlyQuery() {
    return !joins.isEmpty() || !groupBy.isEmpty() || groupAttributes != null || !fromEntries.isEmpty()
        || !selectAttributes.isEmpty();
  }
}
