/*
 * Data access object for cached evidence records that adds a lookup returning a record's stored
 * bytes or throwing.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.EvidRecCache;

public class EvidRecCacheDao extends BaseDao<EvidRecCache> {
    public EvidRecCacheDao(RequestContext context, DaoConfig daoConfig) {
        super(context, daoConfig);
    }

    @Override
    protected EvidRecCache newEntity() {
        return new EvidRecCache();
    }

    public byte[] getCachedRecordBytes(Long recordId, Connection connection) throws SQLException, ServiceException {
        // A null id fails at once with SQLException, without calling findById.
        if (null == recordId)
            throw new SQLException("ID for cached evidence record " + recordId + " could not be found.");
        EvidRecCache evidRec = findById(recordId, connection);
        // A missing row also throws SQLException rather than returning null, so callers need no
        // null check to detect absence.
        if (null == evidRec)
            throw new SQLException("Cached evidence record " + recordId + " could not be found.");
        return evidRec.getEvidenceRecord();
    }
}
