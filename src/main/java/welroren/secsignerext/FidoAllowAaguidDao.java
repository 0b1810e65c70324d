/*
 * Keeps an organization's list of allowed AAGUID strings. Reads unwrap the matching
 * FidoAllowAaguid rows into plain strings. Writes replace the organization's whole list: they
 * delete its rows, then insert one row per string. SQL and DAO exceptions are rethrown as
 * ServiceException with the cause kept.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welroren.mobile.bo.FidoAllowAaguid;

public class FidoAllowAaguidDao extends BaseDao<FidoAllowAaguid> {

    public FidoAllowAaguidDao(RequestContext _reqCtx, DaoConfig _daoConf) {
        super(_reqCtx, _daoConf);
    }

    @Override
    protected FidoAllowAaguid newEntity() {
        return new FidoAllowAaguid();
    }

    public List<String> listAaguids(Long orgId, Connection conn) throws ServiceException {
        if (orgId == null)
            throw new ServiceException("Cannot get AAGUIDS for an orgid because orgid is null!");

        final FidoAllowAaguid filter = new FidoAllowAaguid();
        filter.setOrgId(orgId);

        try {
            final List<FidoAllowAaguid> aaguids = this.findMatching(filter, conn);

            // With no rows, the shared immutable empty list is returned, so callers must not add
            // to the result.
            if (aaguids.isEmpty()) {
                return Collections.emptyList();
            }

            final List<String> result = new ArrayList<>(aaguids.size());
            for (FidoAllowAaguid aaguid : aaguids) {
                result.add(aaguid.getAaguid());
            }
            return result;
        } catch (SQLException e) {
            throw new ServiceException("Cannot get AAGUIDs: " + e.getMessage(), e);
        }
    }

    public void saveAaguids(Long orgId, List<String> aaguids, Connection conn) throws ServiceException {
        if (orgId == null)
            throw new ServiceException("Cannot insert AAGUID for an orgid because orgid is null!");

        final FidoAllowAaguid template = new FidoAllowAaguid();
        template.setOrgId(orgId);

        try {
            // All existing rows for the organization are deleted before the inserts. An empty list
            // therefore leaves the organization with no allowed AAGUIDs, and a repeated string is
            // inserted once per occurrence.
            this.deleteMatching(template, conn);

            for (String aaguid : aaguids) {
                template.setAaguid(aaguid);
                this.insert(template, conn);
            }
        } catch (DatabaseException | ServiceException | SQLException e) {
            throw new ServiceException("Cannot insert AAGUID: " + e.getMessage(), e);
        }
    }
}
