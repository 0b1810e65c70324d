package welroren.secsignerext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Dao base class that can insert associations between two attributes of its table.
 */
public abstract class AssociationInserter<T extends BusinessObject> extends BaseDao<T> {

    /**
     * Constructor.
     *
     * @param requestContext request context
     * @param appthread      application thread
     */
    protected AssociationInserter(RequestContext requestContext, DaoConfig appthread) {
        super(requestContext, appthread);
    }

    @Override
    public void save(@NotNull T obj, Connection con) throws SQLException, ServiceException, MaxLengthException, DatabaseException {
        // A plain save always delegates with false as the third argument.
        save(obj, con, false);
    }

    /**
     * Creates multiple associations in the table which this Dao handles, where a certain attribute of this table is
     * kept stable and the other varies. E.g. setPin=5, setCodeGroupId=(12,13,14).<br/>
     * <br/>
     * The setters and the getter of the attributes are found by their names.<br/>
     * <br/>
     * If <code>preserveExisting==true</code>, the values of attribute B that are already associated with attribute A
     * are removed from attributeBValueSet and not inserted again.
     *
     * @param attributeAName     attribute A name. Must match the capitalized name of the setter (e.g. PinId or TransactionId)
     * @param attributeAValue    attribute A value
     * @param attributeBName     attribute B name. Must match the capitalized name of the setter (e.g. PinId or
     *                              TransactionId)
     * @param attributeBValueSet list of attribute B values (even when only one value is to be set)
     * @param preserveExisting whether to keep the existing associations of attribute A.
     * @param con connection to be used
     * @throws SQLException     re-thrown e
     * @throws ServiceException re-thrown e
     */
    public void insertAssociations(
        @NotNull String attributeAName,
                 @NotNull Long attributeAValue,
        @NotNull String attributeBName,
        @NotNull Collection<Long> attributeBValueSet,
                 boolean preserveExisting,
        Connection con
    ) throws SQLException, ServiceException, MaxLengthException, DatabaseException {
        Objects.requireNonNull(attributeAName, "Cannot insert associations because attributeAName wasn't provided.");
        Objects.requireNonNull(attributeAValue, "Cannot insert associations because attributeAValue wasn't provided.");
        Objects.requireNonNull(attributeBName, "Cannot insert associations because attributeBName wasn't provided.");
        Objects.requireNonNull(attributeBValueSet, "Cannot insert associations because attributeBValueSet wasn't provided.");
        // An empty set with preserveExisting returns without touching the database. An empty set
        // without it still removes the existing associations of attribute A.
        if (attributeBValueSet.isEmpty() && preserveExisting) {
            // Nothing to do
            return;
        }

        // One entity is reused throughout. Attribute A is set once, and attribute B is overwritten
        // before each save.
        T obj = newEntity();
        // Setters are found by name, so the names must match the capitalised setter suffix.
        Method setterA = getSetter(obj, attributeAName);
        Method setterB = getSetter(obj, attributeBName);
        try {
            setterA.invoke(obj, attributeAValue);
        } catch (IllegalAccessException|IllegalArgumentException|InvocationTargetException e) {
            throw new ServiceException("Failed to invoke the setter method in preparation of inserting associations. Setter A", e);
        }

        if (!preserveExisting) {
            deleteMatching(obj, con);
        }
        else {
            // This modifies the caller's collection, so it must be mutable. For example, with A=5
            // already linked to 12 and 13, an input of (12,13,14) is reduced to (14).
            final Method getterB = getGetter(obj, attributeBName);
            // Do not insert attribute B if it still exists in the database for a certain attribute A:
            attributeBValueSet.removeAll(
                findMatching(obj, con).stream().map(
                    (T objAttA) -> {
                        try {
                            return getterB.invoke(objAttA);
                        } catch (IllegalAccessException|IllegalArgumentException|InvocationTargetException e) {
                            // Reflection errors are rethrown unchecked because the stream lambda
                            // cannot throw checked exceptions.
                            throw new RuntimeException("Failed to invoke the getter method in preparation of preserving existing associations.", e);
                        }
                    }
                ).collect(Collectors.toList())
            );
        }

        // Actually insert the remaining values that need to be associated with attribute A:
        for (Long setAttributeBValue: attributeBValueSet) {
            try {
                setterB.invoke(obj, setAttributeBValue);
            } catch (IllegalAccessException|IllegalArgumentException|InvocationTargetException e) {
                throw new ServiceException("Failed to invoke the setter method in preparation of inserting associations. Setter B", e);
            }
            // Each value is saved separately. A failure stops the loop after the earlier values
            // were already saved.
            save(obj, con);
        }
    }

}
