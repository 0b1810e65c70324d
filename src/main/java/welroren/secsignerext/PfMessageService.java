package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import welroren.workflow.bo.WorkflPfMessage;

/**
 * Provides very basic operations to work with {@link WorkflPfMessage}.
 */
public class PfMessageService extends BaseDao<WorkflPfMessage> {

    public PfMessageService(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WorkflPfMessage newEntity() {
        return new WorkflPfMessage();
    }

    /**
     * Retrieves all messages that belong to a portfolio.
     *
     * @param portfolioId - the portfolio id to get messages for
     * @param connection - an active DB connection
     * @return all messages the portfolio has
     * @throws SQLException if the given connection is invalid
     * @throws NullPointerException when the given portfolioId is null
     */
    public List<WorkflPfMessage> getMessagesByPortfolio(Long portfolioId, Connection connection) throws SQLException {
        // A null ID fails here with NullPointerException rather than reaching the query.
        Objects.requireNonNull(portfolioId, "Given portfolio ID must not be null.");

        WorkflPfMessage openMessagesFilter = new WorkflPfMessage();
        openMessagesFilter.setPortfolioId(portfolioId);

        return findMatching(openMessagesFilter, connection);
    }

    /**
     * Retrieves the messages of a step of the portfolio.
     *
     * @param portfolioId - the portfolio of the wanted messages
     * @param stepId - the portfolio step of the wanted messages
     * @param connection - an active DB connection
     * @return the messages of the step
     * @throws SQLException if the given connection is invalid
     */
    public List<WorkflPfMessage> getMessages(Long portfolioId, Long stepId, Connection connection) throws SQLException {
        Objects.requireNonNull(portfolioId, "Given portfolio ID must not be null.");

        WorkflPfMessage stepMessagesFilter = new WorkflPfMessage();
        stepMessagesFilter.setPortfolioId(portfolioId);
        stepMessagesFilter.setStepId(stepId);

        return findMatching(stepMessagesFilter, connection);
    }

    /**
     * Retrieves messages of the portfolio relative to the given messageId, using the "dateChanged" column.
     *
     * @param portfolioId - the portfolio of the wanted messages
     * @param messageId - the message ID to filter by
     * @param connection - an active DB connection
     * @return the found messages of the given portfolio
     * @throws SQLException if the given connection is invalid
     */
    public List<WorkflPfMessage> getChangedMessages(Long portfolioId, Long messageId, Connection connection) throws SQLException {
        // There is no null check here, unlike in getMessagesByPortfolio. Both IDs are set on the
        // pattern as given, and dateChanged is named as the filter column.
        WorkflPfMessage lastMessageFilter = new WorkflPfMessage();
        lastMessageFilter.setPortfolioId(portfolioId);
        lastMessageFilter.setMessageId(messageId);
        lastMessageFilter.setFilterAttributes(new String[] {"dateChanged"});
        return findMatching(lastMessageFilter, connection);
    }
}
