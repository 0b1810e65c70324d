/*
 * Stores and loads the subject replacement pairs that belong to one SMTP sign config id. A list of
 * pairs can also be built from indexed server properties. replaceAll swaps a config's whole set by
 * deleting its rows and then saving the new list.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SmtpSignSubjRepl;

public class SmtpSignSubjReplBL extends BaseDao<SmtpSignSubjRepl> {

	public SmtpSignSubjReplBL(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected SmtpSignSubjRepl newEntity() {
		return new SmtpSignSubjRepl();
	}

	/**
	 * A SQLException is logged and rethrown as an IllegalStateException, so a failed read is not
	 * taken for a config with no replacements.
	 */
	public List<SmtpSignSubjRepl> getBySmtpSignConfigId(
				@NotNull Long smtpSignConfigId,
				Connection conn) {
		Logger.logTrace("Get SmtpSignSubjRepl from database");
		Objects.requireNonNull(smtpSignConfigId,
				"Cannot get SmtpSignSubjRepl: smtpSignConfigId is null");
		// An example entity with only the config id set is the match criterion for findMatching.
		SmtpSignSubjRepl entry = new SmtpSignSubjRepl();
		entry.setSmtpSignConfigId(smtpSignConfigId);
		try {
			return findMatching(entry, conn);
		} catch (SQLException e) {
			Logger.logStackTrace(e);
			throw new IllegalStateException("Could not read SmtpSignSubjRepl from database", e);
		}
	}

	/**
	 * Reads subject and replacement at index 0, 1, 2 and so on, and stops at the first index where
	 * either is null. With both at 0 but only a subject at 1, it returns one pair and later
	 * indexes are never read. The pairs have no config id; replaceAll fills it in.
	 */
	public List<SmtpSignSubjRepl> readFromProperties() {
		List<SmtpSignSubjRepl> result = new ArrayList<>();
		ServerConfig serverConfig = RequestContext.current().getServerConfig();
		int idx = 0;
		do {
			String subject = serverConfig.getSmtpSignSubject(idx);
			String replacement = serverConfig.getSmtpSignReplacement(idx);
			if ((subject == null || replacement == null)) {
				break;
			}
			SmtpSignSubjRepl subjRepl = new SmtpSignSubjRepl();
			subjRepl.setSubject(subject);
			subjRepl.setReplacement(replacement);
			result.add(subjRepl);
			idx++;
		} while (true);
		return result;
	}

	public void replaceAll(List<SmtpSignSubjRepl> newEntries,
				@NotNull Long smtpSignConfigId,
				Connection conn)
			throws ServiceException, DatabaseException, SQLException {
		Logger.logTrace("Update SmtpSignSubjRepl");
		Objects.requireNonNull(smtpSignConfigId,
				"Cannot remove and add SmtpSignSubjRepls: smtpSignConfigId is null");
		// An entry without a config id is given this one, and a different id throws before
		// anything is deleted. Entries checked before the failing one keep the id already set on
		// them.
		for (SmtpSignSubjRepl e : newEntries) {
			if (e.getSmtpSignConfigId() == null) {
				e.setSmtpSignConfigId(smtpSignConfigId);
			} else if (!smtpSignConfigId.equals(e.getSmtpSignConfigId())) {
				throw new ServiceException(
						"Could not add SmtpSignSubjRepl, "
								+ "expected smtpSignConfigId: "
								+ smtpSignConfigId
								+ ", but objects smtpSignConfigId is: "
								+ e.getSmtpSignConfigId());
			}
		}
		SmtpSignSubjRepl condition = new SmtpSignSubjRepl();
		condition.setSmtpSignConfigId(smtpSignConfigId);
		// Both steps use the same conn, so whether a deletion survives a failing saveAll depends
		// on the caller's transaction. An empty list leaves the config with no replacements.
		deleteMatching(condition, conn);
		saveAll(newEntries, conn);
	}

}
