package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import welroren.workflow.bo.WflMetaDataType;

/**
 * Lists the portfolio metadata types of the session's organisation for the signature portal.
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class MetaDataTypeService {

    @Injected
    private Connection connection;

    @Injected
    private SessionContext session;

    /**
     * The metadata types of the org by ID, each as its attribute map. With a location only the
     * types of that input location type are listed, without one all types of the org.
     */
    public Map<String, Object> loadByLocation(String location) throws ServiceException, SQLException {
        final WflMetaDataType filter = new WflMetaDataType();
        filter.setOrgId(session.getOrgId());
        if (StringUtil.hasText(location)) {
            try {
                filter.setInputLocationType(Long.valueOf(location.trim()));
            } catch (NumberFormatException e) {
                throw new ServiceException("Invalid metadata type location '" + location + "'.", e);
            }
        }
        final Map<String, Object> result = new LinkedHashMap<>();
        for (WflMetaDataType type : DaoFactory.getDao(MetaDataTypeDao.class).findMatching(filter, connection)) {
            result.put(String.valueOf(type.getId()), BaseDao.toMap(type));
        }
        return result;
    }
}
