package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.user.bo.AllSecSignIDUse;

/**
 * Data access for the uses of all SecSign IDs (AllSecSignIDUse rows), used for the statistics of
 * active users.
 */
public class AllSecSignIdUseDao extends BaseDao<AllSecSignIDUse> {

    public AllSecSignIdUseDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected AllSecSignIDUse newEntity() {
        return new AllSecSignIDUse();
    }

    /**
     * Counts the uses matching the filter.
     */
    public long count(AllSecSignIDUse filter, Connection connection) throws SQLException {
        return countMatching(filter, connection);
    }
    /**
     * Searches the uses of the org whose search fields contain the query (ignoring case), or with
     * containing false start with it. The fields are attribute names in any case; names the
     * entity does not have are skipped. Ordered by the order attribute when it is one of the
     * entity's, at most maxRows rows (0 for all).
     */
    public List<AllSecSignIDUse> searchUses(String query, boolean containing, String[] searchFields, String order,
                                            boolean ascending, long maxRows, Long orgId, Connection connection)
            throws SQLException, ServiceException {
        final AllSecSignIDUse filter = new AllSecSignIDUse();
        filter.setOrgId(orgId);
        final String value = (containing ? "%" : "") + (query == null ? "" : query) + "%";
        try {
            addAnyFieldLike(value, searchFields, filter);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot build the search for SecSign ID uses: " + e.getMessage(), e);
        }
        final String orderAttribute = attributeNameOf(filter, order);
        if (orderAttribute != null) {
            filter.setOrderBy(orderAttribute + (ascending ? " ASC" : " DESC"));
        }
        filter.setMaxBoNr(maxRows);
        return findMatching(filter, connection);
    }

    /**
     * Restricts the filter to uses where one of the search fields contains the name (ignoring
     * case), as {@link #searchUses} does. Fields the entity does not have are skipped.
     */
    public static void applyNameFilter(String name, String[] searchFields, AllSecSignIDUse filter)
            throws DatabaseException {
        addAnyFieldLike("%" + (name == null ? "" : name) + "%", searchFields, filter);
    }

    /** Restricts the filter to uses where one of the fields the entity has matches the LIKE value. */
    private static void addAnyFieldLike(String value, String[] searchFields, AllSecSignIDUse filter)
            throws DatabaseException {
        final AllSecSignIDUse anyField = new AllSecSignIDUse();
        for (String field : searchFields) {
            final String attribute = attributeNameOf(filter, field);
            if (attribute != null) {
                final AllSecSignIDUse fieldPattern = new AllSecSignIDUse();
                fieldPattern.addCondition(attribute, FieldMetadata.LIKE, value);
                anyField.addOrPattern(fieldPattern);
            }
        }
        filter.addAndPattern(anyField);
    }


    /**
     * The SecSign IDs (user names) of the org whose profile has the email address, each once, in
     * the order found. With ignoreCase the address is compared case-insensitively.
     */
    public List<String> findByEmail(String emailAddress, boolean ignoreCase, Long orgId, Connection connection)
            throws SQLException, ServiceException {
        final AllSecSignIDUse filter = new AllSecSignIDUse();
        filter.setOrgId(orgId);
        if (ignoreCase) {
            try {
                filter.addCondition("emailAddress", FieldMetadata.LOWER_EQUAL, emailAddress);
            } catch (DatabaseException e) {
                throw new ServiceException("Cannot build the search for SecSign IDs by email address: " + e.getMessage(), e);
            }
        } else {
            filter.setEmailAddress(emailAddress);
        }
        final List<String> userNames = new ArrayList<>();
        for (AllSecSignIDUse use : findMatching(filter, connection)) {
            if (use.getUserName() != null && !userNames.contains(use.getUserName())) {
                userNames.add(use.getUserName());
            }
        }
        return userNames;
    }
}
