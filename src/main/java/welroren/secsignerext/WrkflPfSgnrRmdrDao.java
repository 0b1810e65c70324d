/*
 * Reads and writes the signer reminder row for one workflow portfolio and step, keyed by
 * portfolioId plus stepId. saveReminder looks the row up with findReminder, fills either the due
 * date and interval or the date and count, and then inserts or updates. Both write paths set a
 * null count or interval to 0 before writing, and they wrap database failures in ServiceException.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WrkflPfSgnrRmdr;

public class WrkflPfSgnrRmdrDao extends BaseDao<WrkflPfSgnrRmdr> {

	public WrkflPfSgnrRmdrDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected WrkflPfSgnrRmdr newEntity() {
		return new WrkflPfSgnrRmdr();
	}

	/**
	 * Returns the row for this portfolio and step, or null when there is none; if several match,
	 * only the first is returned.
	 */
	public WrkflPfSgnrRmdr findReminder(@NotNull WorkflPortfolio workflowPortfolio, @NotNull Long workflowStepId, Connection conn) throws ServiceException {
		Objects.requireNonNull(workflowPortfolio, "Cannot retrieve WorkflowPortfolioSignerReminder. Given portfolio must not be null.");
		Objects.requireNonNull(workflowStepId, "Cannot retrieve WorkflowPortfolioSignerReminder. Given workflowStepID must not be null.");
		WrkflPfSgnrRmdr query = new WrkflPfSgnrRmdr();
		query.setPortfolioId(workflowPortfolio.getId());
		query.setStepId(workflowStepId);
		try {
			List<WrkflPfSgnrRmdr> list = findMatching(query, conn);
			return list.isEmpty() ? null : list.get(0);
		} catch (SQLException e) {
			throw new ServiceException("Error while getting signer reminder entry for workflow portfolio with ID " + workflowPortfolio.getId(), e);
		}
	}

	public void saveReminder(@NotNull WorkflPortfolio workflowPortfolio, @NotNull WorkflPfStep workflowPortfolioStep, Date date, int count, boolean allowReminderAfterDeadline, Connection conn) throws ServiceException {
		Objects.requireNonNull(workflowPortfolio, "Cannot create or update WorkflowPortfolioSignerReminder. Given portfolio must not be null.");
		Objects.requireNonNull(workflowPortfolioStep, "Cannot create or update WorkflowPortfolioSignerReminder. Given step must not be null.");
		final WrkflPfSgnrRmdr wrkflPfSgnrRmdr = new WrkflPfSgnrRmdr();

		wrkflPfSgnrRmdr.setPortfolioId(workflowPortfolio.getId());
		wrkflPfSgnrRmdr.setStepId(workflowPortfolioStep.getId());
		final WrkflPfSgnrRmdr signerReminder = findReminder(workflowPortfolio, workflowPortfolioStep.getId(), conn);
		// The flag decides which column pair receives the values. When it is set, date and count
		// land in dueDate and intervalDays, so a count of 3 becomes intervalDays 3; otherwise they
		// go to date and count.
		if (allowReminderAfterDeadline) {
			wrkflPfSgnrRmdr.setDueDate(date);
			wrkflPfSgnrRmdr.setIntervalDays(count);
		} else {
			wrkflPfSgnrRmdr.setDate(date);
			wrkflPfSgnrRmdr.setCount(count);
		}

		// Whether the row exists decides between insert and update; the lookup and the new row use
		// the same portfolio and step ids.
		if (signerReminder == null) {
			insertReminder(wrkflPfSgnrRmdr, conn);
		} else {
			updateReminder(wrkflPfSgnrRmdr, conn);
		}
	}

	private final void insertReminder(@NotNull WrkflPfSgnrRmdr wrkflPfSgnrRmdr, final Connection conn) throws ServiceException {
		Objects.requireNonNull(wrkflPfSgnrRmdr, "Cannot insert WorkflowPortfolioSignerReminder. Given pattern must not be null.");
		// Must not be null
		if (wrkflPfSgnrRmdr.getCount() == null) {
			wrkflPfSgnrRmdr.setCount(0);
		}

		if (wrkflPfSgnrRmdr.getIntervalDays() == null) {
			wrkflPfSgnrRmdr.setIntervalDays(0);
		}

		try {
			insert(wrkflPfSgnrRmdr, conn);
		} catch (DatabaseException | ServiceException | SQLException e) {
			throw new ServiceException("Error while inserting WrkflPfSgnrRmdr entry: " + wrkflPfSgnrRmdr, e);
		}
	}

	private final void updateReminder(@NotNull WrkflPfSgnrRmdr wrkflPfSgnrRmdr, final Connection conn) throws ServiceException {
		Objects.requireNonNull(wrkflPfSgnrRmdr, "Cannot update WorkflowPortfolioSignerReminder. Given pattern must not be null.");
		// Must not be null
		if (wrkflPfSgnrRmdr.getCount() == null) {
			wrkflPfSgnrRmdr.setCount(0);
		}
		if (wrkflPfSgnrRmdr.getIntervalDays() == null) {
			wrkflPfSgnrRmdr.setIntervalDays(0);
		}
		// Matches on portfolio and step only, the same key that findReminder uses.
		final WrkflPfSgnrRmdr whereClause = new WrkflPfSgnrRmdr();
		whereClause.setPortfolioId(wrkflPfSgnrRmdr.getPortfolioId());
		whereClause.setStepId(wrkflPfSgnrRmdr.getStepId());
		try {
			updateMatching(wrkflPfSgnrRmdr, whereClause, conn);
		} catch (DatabaseException | ServiceException | SQLException e) {
			throw new ServiceException("Error while updating WrkflPfSgnrRmdr entry: " + wrkflPfSgnrRmdr, e);
		}
	}
}
