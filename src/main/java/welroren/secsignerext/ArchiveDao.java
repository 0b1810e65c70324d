package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.QRCodeView;

/**
 * Stores QR code views (QRCodeView rows), through which a portfolio stays reachable by its QR key.
 */
public class ArchiveDao extends BaseDao<QRCodeView> {

    public ArchiveDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected QRCodeView newEntity() {
        return new QRCodeView();
    }

    public void persist(QrCodeView view, Connection connection)
            throws SQLException, ServiceException, DatabaseException {
        insert(QrCodeViewMapper.toQrCodeView(view), connection);
    }

    /** The view stored under the QR key, or null. */
    public QrCodeView fetch(QrCodeKey key, Connection connection) throws SQLException, JsonParseException {
        final QRCodeView filter = new QRCodeView();
        filter.setKey(key.toString());
        final QRCodeView stored = findFirstMatching(filter, connection);
        return stored == null ? null : QrCodeViewMapper.fromQrCodeView(stored);
    }
}
