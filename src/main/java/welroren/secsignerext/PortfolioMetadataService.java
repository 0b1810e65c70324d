package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welroren.user.bo.ExternalUser;
import welroren.workflow.bo.WflMetaDataType;

/**
 * This service is used to handle metadata stored on portfolio level (in workflPf)
 *
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class PortfolioMetadataService implements PortfolioMetadataStore {

    @Injected
    private Connection connection;

    @Injected
    private SessionContext session;

    @Injected
    private SignFeatureFlags config;


    @Injected
    private IdProfileService lookupService;

    /**
     * Store metadata on portfolio
     *
     * @param metaData list of metadata to store
     * @param portfolioId the portfolio
     * @throws SQLException fail to write
     * @throws ServiceException service error
     * @throws RestException  invalid users entered
     */
    @Override
    public void storeMetadata(List<Map<String, Object>> metaData, Long portfolioId)
            throws SQLException, ServiceException, RestException {

        // A null or empty list stores nothing.
        if (CollectionUtils.isNotEmpty(metaData)) {
            Long userId = session.getUserId();
            // Set only for an external signature session with an external user; otherwise it is
            // stored as null.
            Long userOnBehalfId = null;
            if (ServerSession.isExternalSignatureSession(session)) {
                ExternalUser reqUser = ((ExternalSignatureSession) session).getExternalUser();
                if (reqUser != null) {
                    userOnBehalfId = reqUser.getId();
                }
            }
            PfMetaDataService pfMdService = DaoFactory.getDao(PfMetaDataService.class);
            MetaDataTypeDao dao = DaoFactory.getDao(MetaDataTypeDao.class);
            PersonDataTypeConstants personDataTypeConstants = DaoFactory.getDao(PersonDataTypeConstants.class);

            for (Map<String, Object> oneMeta : metaData) {
                String metadataValue = MapUtils.getString(oneMeta, new String[]{"value"});
                String metadataKey = MapUtils.getString(oneMeta, new String[]{"key"});
                // Entries without a key are skipped silently, and the remaining entries are still
                // processed.
                if (StringUtil.isNullOrEmpty(metadataKey)) {
                    // no key - no storage :-)
                    continue;
                }

                // find metadatatype based on ID or short name and check if required is set and fill out
                //  plain data
                WflMetaDataType mdt = null;
                Long metaDataTypeIdResolved = null;
                // metadatatypeid takes precedence. The short name is consulted only when no ID is
                // given. If no type is found, the value is stored without validation and with a
                // null resolved ID.
                Long metaDataTypeId = MapUtils.getLong(oneMeta, new String[]{"metadatatypeid"});
                if (metaDataTypeId != null) {
                    mdt = dao.findById(metaDataTypeId, session.getOrgId(), connection);
                } else {
                    String metaDataTypeShortName = MapUtils.getString(
                            oneMeta, new String[]{"metadatatypeshortname"});
                    if (StringUtil.hasText(metaDataTypeShortName)) {
                        mdt = dao.findByShortName(
                                metaDataTypeShortName,
                                session.getOrgId(),
                                connection);
                    }
                }
                if (mdt != null) {
                    // When the delete-allowed flag is set, only isRequiredForApi is enforced;
                    // otherwise isRequired is. Entries earlier in the list have already been
                    // passed on when this throws.
                    if (config.isDeleteAllowed()) {
                        if (Boolean.TRUE.equals(mdt.getIsRequiredInAPI()) && StringUtil.isNullOrEmpty(metadataValue)) {
                            throw new RestException(
                                    "Cannot store portfolio metadata. "
                                            + "The metadata value of metadata type '"
                                            + mdt.getName()
                                            + "' is required for the API but not set.",
                                    HttpURLConnection.HTTP_BAD_REQUEST);
                        }
                    } else {
                        if (Boolean.TRUE.equals(mdt.getIsRequired()) && StringUtil.isNullOrEmpty(metadataValue)) {
                            throw new RestException(
                                    "Cannot store portfolio metadata. "
                                            + "The metadata value of metadata type '"
                                            + mdt.getName()
                                            + "' is required but not set.",
                                    HttpURLConnection.HTTP_BAD_REQUEST);
                        }
                    }
                    //check if IdProfile works
                    if (mdt.getIdProfileId() != null) {
                        // Validates against the ID profile before storing. If it throws, this
                        // entry and all later ones are not stored.
                        personDataTypeConstants.validateValue(
                                metadataValue,
                                mdt.getIdProfileId().intValue(),
                                session.getOrgId(),
                                lookupService::findIdProfile,
                                connection);
                    }
                    metaDataTypeIdResolved = mdt.getId();
                }

                // Both the type ID as requested (possibly null or unresolved) and the resolved ID
                // are passed on.
                pfMdService.addMetaDataWithOptions(portfolioId, metadataKey, metadataValue, metaDataTypeId, metaDataTypeIdResolved, userId, userOnBehalfId, session.getOrgId(), connection);
            }
        }
    }

    /**
     * Loads the metadata on portfolio level
     *
     * @param metadataTypeShortNamesBlank - optional - if left empty the default metadat types are loaded. if set, only given
     *     data types are loaded
     * @return all metadata
     * @throws ServiceException  can't determine which ids to generate
     * @throws SQLException cannot load metadata types
     */
    @Override
    public Map<String, Object> loadMetadata(String metadataTypeShortNamesBlank) throws ServiceException, SQLException {
        List<WflMetaDataType> metaDatas = new ArrayList<>();
        MetaDataTypeDao dao = DaoFactory.getDao(MetaDataTypeDao.class);
        // Short names are split on RequestPath.plusSpaceChars, and the results are appended in the
        // order the names are given.
        if (StringUtil.hasText(metadataTypeShortNamesBlank)) {
            // if given short names they need to be split
            String[] metaDataShortNames = StringUtil.splitAny(metadataTypeShortNamesBlank, RequestPath.plusSpaceChars);
            for (String shortName : metaDataShortNames) {
                metaDatas.addAll(dao.findAllByShortName(shortName, session.getOrgId(), connection));
            }
        } else {
            // if no meta data short names are given then load system defaults
            metaDatas = dao.findDefaults(session.getOrgId(), connection);
        }

        // Each type becomes one map entry through MetaDataTypeDao.toMapEntry.
        return new LinkedHashMap<>(BaseDao.toMap(metaDatas, MetaDataTypeDao::toMapEntry));
    }
}
