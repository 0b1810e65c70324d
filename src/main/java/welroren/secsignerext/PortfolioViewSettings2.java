/*
 * Reads and, in administrative sessions, writes an organisation's internal and public QR-code
 * portfolio view settings. A read loads both settings through ViewConfigLoader and builds the
 * result from them together with the organisation theme and locale. An update compares the request
 * parameters against each stored setting and saves only what changed, internal first and then
 * public. Other sessions get an update that does nothing, and deletes are rejected. Any failure in
 * a read or an update is logged and rethrown as a RuntimeException.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class PortfolioViewSettings2 extends RestRequest {

    @Override
    protected void handleRequest(RequestContext requestContext, Connection conn) throws ServiceException, SQLException, RestException {
        if(isAdministrator())
            getOptionalParam("config").map(Object::toString);

        // The loader gets both the passed request context and the one this request holds.
        ViewConfigLoader viewConfigLoader = new ViewConfigLoader(requestContext, getRequestContext());

        try {
            // Any exception here, a RestException included, is wrapped in a RuntimeException after
            // the warning is logged.
            result = PortfolioViewMapper.buildPortfolioViewMap(
                    viewConfigLoader.loadSettings(QrCodeViewType.QRCODE_INTERNAL_VIEW, getOrgId(), conn),
                    viewConfigLoader.loadSettings(QrCodeViewType.QRCODE_PUBLIC_VIEW, getOrgId(), conn), OrgThemeService.getOrgTheme(getOrgId()), getLocale());
        } catch (Exception e) {
            Logger.warn("Could not load the portfolio view config for user " + getCurrentUser() + " and ord " + getOrgId() + ": "+ e.getMessage());
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void handleUpdate(RequestContext requestContext, Connection conn) throws RestException, SQLException {
        // A non-administrative update returns quietly, with no error and no change.
        if(!isAdministrator())
            return;

        try {
            ViewConfigLoader viewConfigLoader = new ViewConfigLoader(requestContext, getRequestContext());

            PortfolioViewSettings internalSettings = viewConfigLoader.loadSettings(QrCodeViewType.QRCODE_INTERNAL_VIEW, getOrgId(), conn);
            PortfolioViewSettings publicSettings = viewConfigLoader.loadSettings(QrCodeViewType.QRCODE_PUBLIC_VIEW, getOrgId(), conn);

            // Missing title or description parameters become Optional.empty before the comparison.
            Optional<String> titleInternalView = Optional.ofNullable(this.getStringParam("title_internal_view"));
            Optional<String> descriptionInternalView = Optional.ofNullable(this.getStringParam("details_internal_view"));
            boolean activeInternalView = this.getBooleanParam("internal_accessible");

            List<PortfolioViewItemType> itemInternalViewItems = getInternalViewItems();

            // Saving happens only when isChanged reports a difference, so an unchanged internal
            // setting is not written.
            if (internalSettings.isChanged(activeInternalView, itemInternalViewItems, titleInternalView,
                    descriptionInternalView)) {
                // The new settings are derived from the stored internal ones with the request
                // values applied.
                PortfolioViewSettings portfolioViewSettings = internalSettings.withSettings(activeInternalView, itemInternalViewItems, titleInternalView, descriptionInternalView);
                viewConfigLoader.saveSettings(portfolioViewSettings, conn);
            }

            Optional<String> titlePublicView = Optional.ofNullable(this.getStringParam("title_public_view"));
            Optional<String> purposePublicView = Optional.ofNullable(this.getStringParam("details_public_view"));
            boolean activePublicView = this.getBooleanParam("public_accessible");

            List<PortfolioViewItemType> itemsPublicViewItems = getPublicViewItems();
            // Same compare-then-save rule for the public view; it runs even when the internal view
            // was not saved.
            if (publicSettings.isChanged(activePublicView, itemsPublicViewItems, titlePublicView, purposePublicView)) {
                PortfolioViewSettings portfolioViewSettings = publicSettings.withSettings( activePublicView, itemsPublicViewItems, titlePublicView, purposePublicView);
                viewConfigLoader.saveSettings(portfolioViewSettings, conn);
            }

        } catch (Exception e) {
            // Failures in either view are logged under the same message, though the public view
            // may be the one that failed.
            Logger.error(e, "Updating InternalPortfolioViewSettings failed.");
            throw new RuntimeException(e);
        }

    }

    private final List<PortfolioViewItemType> getInternalViewItems() {
        // Each string must exactly match a PortfolioViewItemType constant name; valueOf otherwise
        // throws IllegalArgumentException, which handleUpdate wraps in a RuntimeException.
        return getStringList("internal_portfolio_view_items").stream()
                .map(PortfolioViewItemType::valueOf).collect(Collectors.toList());
    }

    private final List<PortfolioViewItemType> getPublicViewItems() {
        return getStringList("public_portfolio_view_items").stream()
                .map(PortfolioViewItemType::valueOf).collect(Collectors.toList());
    }

    @Override
    protected void handleDelete(RequestContext requestContext, Connection conn) throws RestException {
        throw methodNotAllowed();
    }

    /** Whether the session is an administrative one. */
    private boolean isAdministrator() {
        // A missing session counts as non-administrative.
        return serverSession != null && ServerSession.isAdministrative(serverSession.getSessionType());
    }

    /** The user name of the session, for log messages. */
    private String getCurrentUser() {
        return serverSession == null ? null : serverSession.getUserName();
    }

    /** A flag parameter; a missing one is false. */
    private boolean getBooleanParam(String key) {
        return Boolean.TRUE.equals(getBooleanFirst(key));
    }

    @Override
    protected Set<Integer> getAllowedMethods() {
        // Reads and updates only; deletes also throw methodNotAllowed.
        return READ_UPDATE_METHODS;
    }

}
