package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.PFViewSettings;

/**
 * Loads and stores the QR code portfolio view settings of a node (PFViewSettings rows, one per
 * node and view type).
 */
public class ViewConfigLoader extends BaseDao<PFViewSettings> {

    public ViewConfigLoader(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected PFViewSettings newEntity() {
        return new PFViewSettings();
    }

    /** The stored settings of the node for the view type, or unsaved defaults when none are stored. */
    public PortfolioViewSettings loadSettings(QrCodeViewType viewType, Long nodeId, Connection connection)
            throws SQLException, ConcurrencyException {
        final PFViewSettings filter = new PFViewSettings();
        filter.setPortfolioId(nodeId);
        filter.setViewTypeKey(viewType.getKey());
        final PFViewSettings stored = findFirstMatching(filter, connection);
        return stored == null ? new PortfolioViewSettings(nodeId, viewType)
                : PortfolioViewSettingsMapper.toPortfolioViewSettings(stored);
    }

    public void saveSettings(PortfolioViewSettings settings, Connection connection)
            throws SQLException, ServiceException, DatabaseException {
        save(PortfolioViewSettingsMapper.toPortfolioView(settings), connection);
    }
}
