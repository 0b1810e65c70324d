/*
 * Keeps entities in a list owned by the instance and answers filter queries by scanning that list
 * with matchesFilter. matchesFilter reads the filter's attribute names and metadata to decide on
 * alternative, collection, wildcard and equality matches. save appends entities and gives id-less
 * ones the next id after the current maximum. Updates copy attributes into the stored objects in
 * place, and removals drop every matching entry.
 */
package welroren.secsignerext;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@Unresolvable
public abstract class InMemoryRepository<T extends BusinessObject> extends BaseRepository<T> {
    /**
     * Stored objects are the caller's own instances, so later changes the caller makes to them
     * show up in queries.
     */
    protected List<T> entities = new ArrayList<>();

    public InMemoryRepository() {
    }

    @Override
    public void save(T entity) throws DaoException 
    {
        if (entity.getId() == null) 
        {
            // The new id is one above the current maximum. For example, stored ids 3 and 7 give 8,
            // and an empty list gives 1. A preset id is kept even if another entity already has
            // it.
            entity.setId(this.nextId() + 1L);
        }

        // Appends without checking for an equal id, so saving the same entity twice stores it
        // twice.
        this.entities.add(entity);
    }

    @Override
    public void saveAll(List<T> toSave) throws DaoException {
        Iterator iterator = toSave.iterator();

        while(iterator.hasNext()) {
            T entity = (T) iterator.next();
            this.save(entity);
        }

    }

    @Override
    public @NotNull List<T> findMatching(T filter) {
        return this.entities.stream().filter((entity) -> {
            return this.matchesFilter(entity, filter);
        }).collect(Collectors.toList());
    }

    @Override
    public List<T> findByIds(final Set<Long> ids) throws DaoException {
        return this.entities.stream().filter((entity) -> {
            // Matches on ids in the given set only; no other attribute and no filter metadata is
            // looked at.
            return ids.contains(entity.getId());
        }).collect(Collectors.toList());
    }

    @Override
    public long updateMatching(T filter, T values) throws DaoException {
        long matchingCounter = 0L;

        for(Iterator iterator = this.entities.iterator(); iterator.hasNext();) {
            T entity = (T) iterator.next();
            if (this.matchesFilter(entity, filter)) 
            {
                // Changes the stored object itself, so references returned earlier by findMatching
                // see the new values.
                BaseDao.copyAttributes(values, entity, true);
                ++matchingCounter;
            }
        }

        return matchingCounter;
    }

    @Override
    public void syncAll(List<T> updateValues, List<T> oldValues) throws DaoException 
    {
        // Pairs the lists by index: oldValues.get(i) is the filter and updateValues.get(i) holds
        // the values. oldValues must therefore be at least as long as updateValues.
        for(int i = 0; i < updateValues.size(); ++i) 
        {
            this.updateMatching(oldValues.get(i), updateValues.get(i));
        }

    }

    @Override
    public void remove(T filter) throws DaoException {
        // Matches are collected first and removed afterwards, so the list is not changed while it
        // is being streamed.
        List<T> toDelete = this.entities.stream().filter((entity) -> {
            return this.matchesFilter(entity, filter);
        }).collect(Collectors.toList());
        this.entities.removeAll(toDelete);
    }

    @Override
    public long deleteMatching(T filter) throws DaoException {
        int entitiesAmount = this.entities.size();
        this.remove(filter);
        // The removed count is the size difference. For example, 10 entities with 3 matches gives
        // 10 minus 7, which is 3.
        return (long)(entitiesAmount - this.entities.size());
    }

    /**
     * An entity matches when every attribute name the filter reports passes its check. A filter
     * value that is null, a business object or a transfer object imposes no equality rule. So a
     * filter with nothing set can only be rejected by the type-code checks.
     */
    private final boolean matchesFilter(T entity, BusinessObject filter) 
    {
        try 
        {
            Iterator iterator = filter.getAllAttributeNames().iterator();

            while(iterator.hasNext()) 
            {
                String attributeKey = (String)iterator.next();
                Object filterValue = BaseDao.getAttribute(filter, attributeKey);
                Object entityValue = BaseDao.getAttribute(entity, attributeKey);
                FieldMetadata attributes = filter.getAttributes();
                if (attributes != null) 
                {
                    // an entity matches if it matches any of the alternative filters
                    List<BusinessObject> inList = attributes.getInList();
                    if (inList != null) 
                    {
                        if (!inList.stream().anyMatch((filterAttribute) -> {
                            return this.matchesFilter(entity, filterAttribute);
                        })) 
                        {
                            return false;
                        }
                        // An attribute settled through the alternatives skips the type-code and
                        // equality checks below.
                        continue;
                    }

                    Map<String, Integer> typeCodes = attributes.getTypeCodes();
                    // The id attribute is looked up in the type codes under "id", and every other
                    // attribute under its lower-cased name.
                    Integer attributeTypeCode = filter.getIdName().equals(attributeKey) ? typeCodes.get("id") : typeCodes.get(attributeKey.toLowerCase());
                    if (attributeTypeCode != null) 
                    {
                        // compare the entity value in lower case
                        if (attributeTypeCode == 23) 
                        {
                            // Only the entity side is lower-cased, and a null entity value becomes
                            // the text "null". The result then goes on to the equality check at
                            // the end.
                            entityValue = String.valueOf(entityValue).toLowerCase();
                        }

                        // entity value must be set
                        if (attributeTypeCode == 2 && entityValue == null) 
                        {
                            return false;
                        }

                        // entity value must be contained in the filter's collection
                        if (attributeTypeCode == 12) {
                            Object collection = attributes.getCollections().get(attributeKey.toLowerCase());
                            // If the collection entry is missing or is not a Collection, this
                            // check is skipped and the equality check still applies.
                            if (collection instanceof Collection) {
                                if (!((Collection)collection).contains(entityValue)) {
                                    return false;
                                }
                                continue;
                            }
                        }

                        // filter value is a pattern with % as wildcard
                        if (attributeTypeCode == 5) {
                            // Only % is turned into .* and find() is unanchored, so "ab%" becomes
                            // "ab.*" and matches "xxaby". Any other regex characters in the filter
                            // value keep their regex meaning.
                            Pattern pattern = Pattern.compile(String.valueOf(filterValue).replaceAll("%", ".*"));
                            if (!pattern.matcher(String.valueOf(entityValue)).find()) {
                                return false;
                            }
                            continue;
                        }
                    }
                }

                if (filterValue != null && !(filterValue instanceof BusinessObject) && !(filterValue instanceof BaseTransferObject) && !ObjectUtils.nullSafeEquals(entityValue, filterValue)) {
                    return false;
                }
            }

            return true;
        } catch (InvocationTargetException | IllegalAccessException e) {
            // Reflection failures while reading attributes are rethrown unchecked, so callers see
            // a RuntimeException rather than a DaoException.
            throw new RuntimeException("Error while matching " + filter.getClass().getName(), e);
        }
    }

    private final Long nextId() {
        // Yields the largest stored id, or 0 for an empty list; save adds one to it.
        return this.entities.stream().map(BusinessObject::getId).max(Comparator.naturalOrder()).orElse(0L);
    }

    @Override
    public long countMatching(T filter) throws DaoException {
        return (long)this.findMatching(filter).size();
    }
}
