package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflMetaDataType;
import welroren.workflow.bo.WorkflPfMetaData;

/**
 * Stores named metadata rows per portfolio and organization, optionally with four numeric options
 * and a type.
 */
public class PfMetaDataService extends BaseDao<WorkflPfMetaData> {

    private static Set<String> customerDataNames = new HashSet<>(Arrays.asList("partnerNumber", "contractNumber", "infoData"));
    private static Set<String> redirectDataNames = new HashSet<>(
            Arrays.asList("redirectToApplicationAtWorkflowEnd.Enabled", "redirectToApplicationAtWorkflowEnd.Url", "redirectToApplicationAtWorkflowEnd.DeclineUrl",
                    "redirectToApplicationAtWorkflowEnd.Name", "redirectToApplicationAtWorkflowEnd.Message", "redirectToApplicationAtWorkflowEnd.Timeout"));

    /**
     * @param name The name parameter from a metadata entry
     * @return true iff the name parameter starts with 'redirectToApplication'
     */
    public static boolean isRedirectDataName(String name) {
        // Matches by prefix, so it covers more names than redirectDataNames. For example,
        // "redirectToApplicationFoo" counts as redirect data but not as app data.
        if (StringUtil.isNullOrEmpty(name)) {
            return false;
        }
        return (name.startsWith("redirectToApplication"));
    }

    /**
     * @param name The name parameter from a metadata entry
     * @return true iff the name parameter is one of the defined customerDataNames
     */
    public static boolean isCustomerDataName(String name) {
        // The match is exact and case-sensitive, so "PartnerNumber" is not customer data.
        if (StringUtil.isNullOrEmpty(name)) {
            return false;
        }
        return (customerDataNames.contains(name));
    }

    /**
     * @param name The name parameter from a metadata entry
     * @return true iff the name parameter is one of the defined redirectDataNames
     */
    public static boolean isAppDataName(String name) {
        if (StringUtil.isNullOrEmpty(name)) {
            return false;
        }
        return (redirectDataNames.contains(name));
    }

    public PfMetaDataService(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WorkflPfMetaData newEntity() {
        return new WorkflPfMetaData();
    }

    /**
     * Adds a {@link WorkflPfMetaData} object to the database. The method ensures unique metadata names by name/portfolio/orgId combinations.
     * So before any add operation is executed the method first tries to delete all entries with same portfolioId, organizationId and name.
     *
     * @param portfolioId the identifier of the portfolio
     * @param name        the non-null metadata name
     * @param value       the value
     * @param orgId       the non-null orgId
     * @param connection  the DB connection
     * @throws ServiceException         if portfolioId, name, orgId is null or empty, or on database errors
     * @throws SQLException             if the given connection is invalid
     */
    public void addMetaData(Long portfolioId, String name, String value, Long orgId, Connection connection) throws ServiceException, SQLException {
        // All four option fields are stored as null.
        this.addMetaDataWithOptions(portfolioId, name, value, null, null, null, null, orgId, connection);
    }

    /**
     * @param portfolioId the identifier of the portfolio
     * @param name        the non-null metadata name
     * @param value       the value
     * @param option1     option value 1
     * @param option2     option value 2
     * @param option3     option value 3
     * @param option4     option value 4
     * @param orgId       the non-null orgId
     * @param connection  the DB connection
     */
    public void addMetaDataWithOptions(Long portfolioId, String name, String value, Long option1, Long option2, Long option3, Long option4, Long orgId, Connection connection)
            throws ServiceException, SQLException {
        WorkflPfMetaData metaData;

        // The validation order decides which message a caller sees when several arguments are
        // missing: org ID first, then portfolio ID, then name.
        if (orgId == null) {
            throw new ServiceException("Cannot add portfolio metadata. Org ID is null.");
        }
        if (portfolioId == null) {
            throw new ServiceException("Cannot add portfolio metadata. Portfolio ID is null.");
        }
        if (StringUtil.isNullOrEmpty(name)) {
            throw new ServiceException("Cannot add portfolio metadata. Portfolio metadata name is null or empty.");
        }

        // Deleting first keeps at most one row per portfolio, org and name. If the insert then
        // fails, the delete has already been issued on this connection, and whether it is undone
        // depends on the connection's transaction handling.
        this.deleteMetaData(portfolioId, name, orgId, connection);

        metaData = new WorkflPfMetaData();
        metaData.setPortfolioId(portfolioId);
        metaData.setOrgId(orgId);
        metaData.setName(name);
        metaData.setValue(value);
        metaData.setOption1(option1);
        metaData.setOption2(option2);
        metaData.setOption3(option3);
        metaData.setOption4(option4);
        // The stored date is the time of this call, not a value supplied by the caller.
        metaData.setDate(new Date());
        // Only DatabaseException is wrapped. An SQLException from insert propagates unchanged.
        try {
            this.insert(metaData, connection);
        } catch (DatabaseException dbe) {
            throw new ServiceException("Cannot add portfolio metadata for " + name, dbe);
        }
    }

    public WorkflPfMetaData findMetaData(Long portfolioId, String name, Long orgId, Connection connection) throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot get portfolio metadata. OrgID is null.");
        }
        if (portfolioId == null) {
            throw new ServiceException("Cannot get portfolio metadata. Portfolio ID is null.");
        }
        if (StringUtil.isNullOrEmpty(name)) {
            throw new ServiceException("Cannot get portfolio metadata. Portfolio metadata name is null or empty.");
        }

        WorkflPfMetaData pattern = new WorkflPfMetaData();
        pattern.setPortfolioId(portfolioId);
        pattern.setName(name);
        pattern.setOrgId(orgId);
        List<WorkflPfMetaData> results = findMatching(pattern, connection);
        // Returns null when nothing matches. With several matches, the first row returned by
        // findByPattern is used.
        if (results.isEmpty()) {
            return null;
        } else {
            return results.get(0);
        }
    }

    /**
     * Gets all portfolio metadata belonging to the given Org ID.
     *
     * @param orgId      the non-null organization ID
     * @param connection a valid DB connection
     */
    public List<WorkflPfMetaData> getMetaDataByOrg(Long orgId, Connection connection) throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot get portfolio metadata. OrgID is null.");
        }

        WorkflPfMetaData pattern = new WorkflPfMetaData();
        pattern.setOrgId(orgId);
        return findMatching(pattern, connection);
    }

    /**
     * Retrieves the {@link WorkflPfMetaData} metadata for a given portfolio Id and organization Id.
     *
     * @param portfolioId the non-null portfolio Id
     * @param orgId       the organization Id
     * @return the metaData
     * @throws ServiceException if an ID is null
     */
    @NotNull
    public List<WorkflPfMetaData> getMetaDataByPortfolioOrg(Long portfolioId, Long orgId, Connection conn) throws ServiceException, SQLException {
        return getMetaDataResolvingTypes(portfolioId, orgId, false, conn);
    }

    /**
     * Retrieves the {@link WorkflPfMetaData} metadata for a given portfolio Id, organization Id and optionally resolving the metadata types.
     *
     * @param portfolioId  the non-null portfolio Id
     * @param orgId        the organization Id
     * @param resolveTypes true if the metadata types should also be fetched
     * @return the metaData
     * @throws ServiceException if an ID is null
     */
    @NotNull
    public List<WorkflPfMetaData> getMetaDataResolvingTypes(Long portfolioId, Long orgId, boolean resolveTypes, Connection conn) throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot get portfolio metadata. OrgID is null.");
        }
        if (portfolioId == null) {
            throw new ServiceException("Cannot get portfolio metadata. Portfolio ID is null.");
        }
        WorkflPfMetaData pattern = new WorkflPfMetaData();
        pattern.setPortfolioId(portfolioId);
        pattern.setOrgId(orgId);
        final List<WorkflPfMetaData> result = findMatching(pattern, conn);

        if (resolveTypes && !result.isEmpty()) {
            // Rows without a type ID are skipped here, and the ID list may contain the same type
            // more than once.
            final List<Long> typeIds = result.stream().map(WorkflPfMetaData::getMetaDataTypeId).filter(Objects::nonNull).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(typeIds)) {
                final Map<Long, WflMetaDataType> metaDataTypeMap = new MetaDataTypeDao(requestContext, daoConfig).getTypesByIds(typeIds, orgId, conn);
                if (CollectionUtils.hasEntries(metaDataTypeMap)) {
                    // Every row is assigned the map entry for its type ID, so a row whose type ID
                    // is missing from the map gets a null type.
                    for (WorkflPfMetaData m : result) {
                        m.setMetaDataType(metaDataTypeMap.get(m.getMetaDataTypeId()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Gets all portfolio metadata belonging to the given Portfolio and Org IDs. The result is converted to a map where the Key is the name of the metadata and the entry the
     * metadata value. Example: {"caseNumber": "MyNewCaseNumber"}
     */
    public Map<String, String> getMetaDataAsMap(Long portfolioId, Long orgId, Connection conn) throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot get portfolio metadata. OrgID is null.");
        }
        if (portfolioId == null) {
            throw new ServiceException("Cannot get portfolio metadata. Portfolio ID is null.");
        }

        WorkflPfMetaData pattern = new WorkflPfMetaData();
        pattern.setPortfolioId(portfolioId);
        pattern.setOrgId(orgId);
        return toNameValueMap(findMatching(pattern, conn));
    }

    public long deleteMetaDataByPortfolio(Long portfolioId, Long orgId, Connection connection) throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot delete portfolio metadata. Org ID is null.");
        }
        if (portfolioId == null) {
            throw new ServiceException("Cannot delete portfolio metadata. Portfolio ID is null.");
        }

        WorkflPfMetaData pattern = new WorkflPfMetaData();
        pattern.setPortfolioId(portfolioId);
        pattern.setOrgId(orgId);

        // Removes every name of the portfolio within the org and returns the number of rows
        // removed.
        return deleteMatching(pattern, connection);
    }

    public long deleteMetaData(Long portfolioId, String name, Long orgId, Connection connection) throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot delete portfolio metadata. Org ID is null.");
        }
        if (portfolioId == null) {
            throw new ServiceException("Cannot delete portfolio metadata. Portfolio ID is null.");
        }
        if (StringUtil.isNullOrEmpty(name)) {
            throw new ServiceException("Cannot delete portfolio metadata. Name is null or empty.");
        }

        WorkflPfMetaData pattern = new WorkflPfMetaData();
        pattern.setPortfolioId(portfolioId);
        pattern.setName(name);
        pattern.setOrgId(orgId);

        return deleteMatching(pattern, connection);
    }

    /**
     * Converts the given list of {@link WorkflPfMetaData} into a name/value map.
     */
    public static Map<String, String> toNameValueMap(List<WorkflPfMetaData> metaData) {
        if (CollectionUtils.isNullOrEmpty(metaData)) {
            return Collections.emptyMap();
        }
        // Rows without a name are dropped. With duplicate names the last row wins, so [a=1, a=2]
        // gives {a=2}. Collectors.toMap would throw on null values and duplicate keys, but this
        // collect accepts both.
        return metaData.stream().filter(e -> e.getName() != null)
                .collect(HashMap<String, String>::new, (result, element) -> result.put(element.getName(), element.getValue()), HashMap::putAll);
    }

    public static Map<String, Object> toMap(WorkflPfMetaData m) throws ServiceException {
        Map<String, Object> result = BaseDao.toMap(m);
        if (m.getMetaDataType() != null) {
            // label is added only when the type has been resolved, for example by
            // getMetaDataResolvingTypes with resolveTypes set to true.
            result.put("label", typeToMap(m.getMetaDataType()).get("name"));
        }
        // A null or empty name makes all three flags false.
        result.put("isredirectdata", PfMetaDataService.isRedirectDataName(m.getName()));
        result.put("iscustomerdata", PfMetaDataService.isCustomerDataName(m.getName()));
        result.put("isappdata", PfMetaDataService.isAppDataName(m.getName()));
        return result;
    }

    private static Map<String, Object> typeToMap(WflMetaDataType from) throws ServiceException {
        Map<String, Object> result = BaseDao.toMap(from);
        // Sets datatype to the name PersonDataTypeConstants gives for the type's data type,
        // replacing any value beanToMap put under that key.
        result.put("datatype", PersonDataTypeConstants.getName(from.getDataTypeId()));
        return result;
    }
}
