package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.workflow.bo.WorkflClosure;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Data access for the closures of portfolios (WorkflPfClosure rows) and for the closing mails that
 * apply to a portfolio when it ends: those of its workflow template.
 */
public class PortfolioClosureDao extends BaseDao<WorkflPfClosure> {

    public PortfolioClosureDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WorkflPfClosure newEntity() {
        return new WorkflPfClosure();
    }

    /**
     * The closures of the portfolio.
     */
    public List<WorkflPfClosure> findByPortfolioId(Long portfolioId, Connection connection) throws ServiceException, SQLException {
        if (portfolioId == null) {
            throw new ServiceException("Cannot read portfolio closures. Portfolio ID is null.");
        }
        WorkflPfClosure filter = new WorkflPfClosure();
        filter.setWorkflPortfolioId(portfolioId);
        return findMatching(filter, connection);
    }

    /**
     * The closing mails of the portfolio's workflow template that apply to the way it ended: a
     * canceled portfolio gets those sent on error, a refused one those sent when rejected, a
     * finished one all of them. A portfolio without template has none.
     */
    public List<WorkflClosure> findClosures(Long portfolioId, Boolean canceled, Boolean refused, Connection connection)
            throws ServiceException, SQLException {
        if (portfolioId == null) {
            throw new ServiceException("Cannot read workflow closures. Portfolio ID is null.");
        }
        List<WorkflClosure> result = new ArrayList<>();
        WorkflPortfolio portfolio = DaoFactory.getDao(PortfolioMapper.class).findById(portfolioId, connection);
        if (portfolio == null || portfolio.getWorkflowTemplateId() == null) {
            return result;
        }
        for (WorkflClosure closure : DaoFactory.getDao(WorkflowClosureRepository.class)
                .findByTemplateId(portfolio.getWorkflowTemplateId(), connection)) {
            if (Boolean.TRUE.equals(canceled) && !Boolean.TRUE.equals(closure.getSendWhenError())) {
                continue;
            }
            if (Boolean.TRUE.equals(refused) && !Boolean.TRUE.equals(closure.getSendWhenRejected())) {
                continue;
            }
            result.add(closure);
        }
        return result;
    }
}
