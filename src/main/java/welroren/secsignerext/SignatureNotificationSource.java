/*
 * Counts, for one user and org, the unsigned step-signer entries whose portfolio is in progress
 * and whose step is the portfolio's current step. It returns one notification holding that count,
 * or an empty list.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Reports the running portfolios whose current step waits for the user's signature.
 */
public class SignatureNotificationSource implements NotificationSource {

    private final Connection connection;

    public SignatureNotificationSource(RequestContext requestContext, Connection connection) {
        this.connection = connection;
    }

    @Override
    public List<NotificationType2> getNotificationTypes() {
        return List.of(NotificationType2.OPEN_SIGNATURES);
    }

    @Override
    public List<Notification2> getNotifications(@NotNull Long orgId, @NotNull Long userId) {
        // The filter matches on the user alone, so the org is checked per portfolio below.
        WflPfStepSigner filter = new WflPfStepSigner();
        filter.setUserIdId(userId);
        long open = 0;
        try {
            PortfolioMapper portfolios = DaoFactory.getDao(PortfolioMapper.class);
            for (WflPfStepSigner signer : DaoFactory.getDao(PortfolioStepSignerDao.class).findMatching(filter, connection)) {
                if (ObjectUtils.isTrue(signer.getSigned()) || signer.getPortfolioId() == null) {
                    continue;
                }
                // One portfolio lookup is made per signer row, so a portfolio with several
                // matching rows is loaded each time.
                WorkflPortfolio portfolio = portfolios.findPortfolio(signer.getPortfolioId(), connection);
                // A row counts only when its step is the current one, which means signers of
                // earlier or later steps are not counted.
                if (portfolio != null && orgId.equals(portfolio.getOrgId()) && portfolio.isInProgress()
                        && signer.getWorkflPfStepId() != null && signer.getWorkflPfStepId().equals(portfolio.getCurrentStepId())) {
                    open++;
                }
            }
        } catch (SQLException e) {
            throw new NotificationSourceException("Cannot read the open signatures of user " + userId, e);
        }
        // A count of zero gives an empty list rather than a notification with 0.
        return open > 0 ? List.of(new OpenSignaturesNotification(userId, orgId, open)) : List.of();
    }
}
