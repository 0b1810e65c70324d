/*
 * Manages the rows that link soft-sign units (seals) to user groups, using the inherited
 * pattern-based DAO methods. Each lookup builds a SoftSignUserGrp with only its filter fields set
 * and passes it to findMatching. updateLinkedSeals compares a map of seal ID to linked/main flags
 * with the stored rows and inserts, updates or deletes links, using findByUnitAndGroup for each
 * seal. getLinkedSeals and getLinkedSealsForGroups read a group's links and add unit and
 * certificate details, keyed by unit ID. Every method works on the Connection the caller passes
 * in.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SoftSignUnit;
import welroren.workflow.bo.SoftSignUserGrp;

public class SoftSignUserGrpService extends BaseDao<SoftSignUserGrp>
{

    public SoftSignUserGrpService(RequestContext requestContext, DaoConfig daoConfig)
    {
        super(requestContext, daoConfig);
    }

    /**
     * Returns a new instance of {@link SoftSignUserGrp}
     */
    @Override
    protected SoftSignUserGrp newEntity()
    {
        return new SoftSignUserGrp();
    }

    /**
     * Finds the SoftSignUnit links of the given UserGroup ID.
     */
    public List<SoftSignUserGrp> findByGroupId(Long userGroupId, Connection connection)
    {
        // Only the group ID is set, so findMatching filters on it alone and returns every link row
        // of that group.
        SoftSignUserGrp softSignUserGrp = new SoftSignUserGrp();
        softSignUserGrp.setUserGroupId(userGroupId);
        // A database error is logged and rethrown unchecked, so it never looks like a group
        // without links.
        try
        {
            return findMatching(softSignUserGrp, connection);
        }
        catch (SQLException e)
        {
            Logger.logError("Error while retrieving SoftSignUnits linked to given groupID" + userGroupId + " from DB: " + e.getMessage());
            throw new IllegalStateException("Error while retrieving SoftSignUnits linked to given groupID " + userGroupId, e);
        }
    }

    /**
     * Returns null when the pair has no link and the row when there is exactly one; two or more
     * rows throw ServiceException instead of picking one.
     */
    public SoftSignUserGrp findByUnitAndGroup(Long softSignUnitId, Long userGroupId, Connection connection) throws ServiceException, SQLException
    {
        SoftSignUserGrp pattern = new SoftSignUserGrp();
        pattern.setSoftSignUnitId(softSignUnitId);
        pattern.setUserGroupId(userGroupId);
        List<SoftSignUserGrp> foundObjects = findMatching(pattern, connection);
        if (foundObjects.isEmpty())
        {
            return null;
        }
        if (foundObjects.size() == 1)
        {
            return foundObjects.get(0);
        }
        throw new ServiceException(115, "Found " + foundObjects.size() + " SoftSignUserGrp objects " + "for softSignUnitID '" + softSignUnitId + "' and groupID '" + userGroupId + "'. Only one expected.");
    }

    /**
     * Deletes all {@link SoftSignUserGrp} objects matching the given pattern.
     * @param pattern - all SoftSignGrps matching this pattern will be deleted (must not be null)
     * @param connection - the connection to be used
     * @return the number of deleted entities
     * @throws SQLException - if there was a database error running the DML
     * @throws ServiceException - if the deletion failed
     */
    public long deleteByPattern(@NotNull SoftSignUserGrp pattern, Connection connection) throws SQLException, ServiceException
    {
        Objects.requireNonNull(pattern, "Given delete pattern must not be null.");
        return deleteMatching(pattern, connection);
    }

    /**
     * Each key is a unit ID, and each value must be a Map of String to Boolean that holds "linked"
     * and, for existing links, "main"; keys are handled one by one, so writes made for earlier
     * keys have already gone through conn when a later key throws.
     */
    public void updateLinkedSeals(@NotNull Map<String, Object> linkedSeals, @NotNull Long userGroupId, Connection conn) throws ServiceException, SQLException, DatabaseException
    {

        Objects.requireNonNull(linkedSeals, "Given seals map must not be null.");
        Objects.requireNonNull(userGroupId, "Given user group ID must not be null.");

        for (String seal : linkedSeals.keySet())
        {
            // Keys must be decimal text, e.g. "42" gives unit 42; a non-numeric key throws
            // NumberFormatException.
            Long softSignUnitId = Long.parseLong(seal);
            // The stored link is looked up before the value is checked, so a duplicated pair
            // throws even when its value would be skipped.
            SoftSignUserGrp linkedSeal = findByUnitAndGroup(softSignUnitId, userGroupId, conn);

            Object value = linkedSeals.get(seal);
            if (value instanceof Map<?, ?>)
            {
                Map<?, ?> sealData = (Map<?, ?>) value;
                // Every key must be a String and every value a Boolean; e.g. {"linked": "true"}
                // fails because the value is a String, and the seal is skipped with a printed
                // message.
                boolean isValidStructure = sealData.keySet().stream().allMatch(key -> key instanceof String) && sealData.values().stream().allMatch(v -> v instanceof Boolean);

                if (isValidStructure)
                {
                    Map<String, Object> validSealData = (Map<String, Object>) sealData;


                    // No stored link and "linked" true inserts a row; "main" defaults to false, so
                    // {"linked": true} for unit 42 stores main false. A missing or false "linked"
                    // with no stored link writes nothing.
                    if (linkedSeal == null && validSealData.containsKey("linked") && Boolean.TRUE.equals(validSealData.get("linked")))
                    {
                        SoftSignUserGrp softSignUserGrp = new SoftSignUserGrp();
                        softSignUserGrp.setUserGroupId(userGroupId);
                        softSignUserGrp.setSoftSignUnitId(softSignUnitId);
                        softSignUserGrp.setMain((Boolean) validSealData.getOrDefault("main", false));

                        insert(softSignUserGrp, conn);
                    }

                    else if (linkedSeal != null)
                    {
                        // An existing link needs both keys, otherwise ServiceException is thrown.
                        if (validSealData.containsKey("linked") && validSealData.containsKey("main"))
                        {

                            if (Boolean.FALSE.equals(validSealData.get("linked")))
                            {
                                delete(linkedSeal, conn);
                            }

                            else if (!linkedSeal.getMain().equals(validSealData.get("main")) || !Boolean.TRUE.equals(validSealData.get("linked")))
                            {
                                linkedSeal.setMain((Boolean) validSealData.get("main"));
                                update(linkedSeal, conn);
                            }
                        }
                        else
                        {
                            throw new ServiceException("Seal data must contain 'linked' and 'main' keys.");
                        }
                    }
                }
                else
                {
                    System.out.println("Invalid map structure for seal ID: " + seal);
                }
            }
            else
            {
                // A value that is not a Map throws at once, with no write for this key.
                throw new IllegalArgumentException("Given seal data must be of type Map.");
            }
        }
    }

    /**
     * Builds unit ID to details: certificate subject and validity, the unit's active flag and
     * description, and the link's "main" flag.
     */
    public Map<Long, Map<String, Object>> getLinkedSeals(@NotNull Long userGroupId, RequestContext requestContext, Connection connection)
    {
        Objects.requireNonNull(userGroupId, "Given user group ID must not be null.");

        try
        {
            List<SoftSignUserGrp> softSignUserGrps = findByGroupId(userGroupId, connection);
            Map<Long, Map<String, Object>> linkedSeals = new HashMap<>();

            for (SoftSignUserGrp softSignUserGrp : softSignUserGrps)
            {
                // The unit DAO is built from the requestContext argument, once for each link.
                SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao(requestContext, null);
                SoftSignUnit softSignUnit = softSignUnitDao.findById(softSignUserGrp.getSoftSignUnitId(), connection);

                Map<String, Object> sealData = new HashMap<>();
                sealData.put("subject", ServiceLocator.getInstance().getSealHelper().getCertificateName(softSignUnit));
                sealData.put("valid", ServiceLocator.getInstance().getSealHelper().isCertificateValid(softSignUnit));
                sealData.put("active", softSignUnit.getActive());
                sealData.put("description", softSignUnit.getDescription());

                sealData.put("main", softSignUserGrp.getMain());

                linkedSeals.put(softSignUserGrp.getSoftSignUnitId(), sealData);
            }

            return linkedSeals;
        }
        catch (RestException | SQLException e)
        {
            Logger.logError("Error while retrieving linked seals for user group ID " + userGroupId + " from DB: " + e.getMessage());
            return Collections.emptyMap();
        }
    }

    /**
     * Merges the per-group maps by unit ID, so a unit linked to several groups appears once with
     * the details of the last group in the list; e.g. groups [1, 2] both linking unit 5 keep group
     * 2's "main".
     */
    public Map<Long, Map<String, Object>> getLinkedSealsForGroups(@NotNull List<Long> userGroupIds, RequestContext requestContext, Connection connection)
    {
        Objects.requireNonNull(userGroupIds, "Given user group list must not be null.");

        Map<Long, Map<String, Object>> linkedSeals = new HashMap<>();

        if (userGroupIds.isEmpty())
        {
            return linkedSeals;
        }

        for (Long userGroupId : userGroupIds)
        {
            // A group whose lookup fails adds nothing, and the remaining groups are still read.
            linkedSeals.putAll(getLinkedSeals(userGroupId, requestContext, connection));
        }

        return linkedSeals;
    }

}
