/*
 * Stores and loads the recipient divert entries that belong to one SMTP sign config id. A list of
 * entries can also be built from indexed server properties. replaceAll swaps a config's whole set
 * by deleting its rows and then saving the new list.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SmtpSignDivertTo;

public class SmtpSignDivertToBL extends BaseDao<SmtpSignDivertTo> {

	public SmtpSignDivertToBL(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected SmtpSignDivertTo newEntity() {
		return new SmtpSignDivertTo();
	}

	/**
	 * A SQLException is logged and rethrown as an IllegalStateException, so a failed read is not
	 * taken for a config that has no entries.
	 */
	public List<SmtpSignDivertTo> getBySmtpSignConfigId(@NotNull Long smtpSignConfigId, Connection conn) {
		Logger.logTrace("Get SmtpSignDivertTo from database");
		Objects.requireNonNull(smtpSignConfigId,
				"Cannot get SmtpSignDivertTo: smtpSignConfigId is null");
		// An example entity with only the config id set is the match criterion for findMatching.
		SmtpSignDivertTo entry = new SmtpSignDivertTo();
		entry.setSmtpSignConfigId(smtpSignConfigId);
		try {
			return findMatching(entry, conn);
		} catch (SQLException e) {
			Logger.logStackTrace(e);
			throw new IllegalStateException("Could not read SmtpSignDivertTo from database", e);
		}
	}

	/**
	 * Reads pairs at index 0, 1, 2 and so on, and stops at the first index where either value is
	 * null. With both values at 0 and 1 but only a recipient at 2, it returns two entries and
	 * never reads index 3. The entries have no config id; replaceAll fills it in.
	 */
	public List<SmtpSignDivertTo> readFromProperties() {
		Logger.logSevere("Read SmtpSignDivertTo from properties file");
		List<SmtpSignDivertTo> result = new ArrayList<>();
		ServerConfig serverConfig = RequestContext.current().getServerConfig();
		int idx = 0;
		do {
			String sm = serverConfig.getSmtpSignDivertRecipient(idx);
			String div = serverConfig.getSmtpSignDivertTo(idx);
			if ((sm == null || div == null)) {
				break;
			}
			SmtpSignDivertTo ldt = new SmtpSignDivertTo();
			ldt.setRecipient(sm);
			ldt.setDivertTo(div);
			result.add(ldt);
			idx++;
		} while (true);
		return result;
	}

	public void replaceAll(List<SmtpSignDivertTo> newEntries,
				@NotNull Long smtpSignConfigId,
				Connection conn)
			throws ServiceException, DatabaseException, SQLException {
		Logger.logTrace("Update SmtpSignDivertTo");
		Objects.requireNonNull(smtpSignConfigId,
				"Cannot remove and add SmtpSignDivertTos: smtpSignConfigId is null");
		// An entry without a config id is given this one, and a different id throws before
		// anything is deleted. Entries checked before the failing one keep the id already set on
		// them.
		for (SmtpSignDivertTo e : newEntries) {
			if (e.getSmtpSignConfigId() == null) {
				e.setSmtpSignConfigId(smtpSignConfigId);
			} else if (!smtpSignConfigId.equals(e.getSmtpSignConfigId())) {
				throw new ServiceException(
						"Could not add SmtpSignDivertTo, "
								+ "expected smtpSignConfigId: "
								+ smtpSignConfigId
								+ ", but objects smtpSignConfigId is: "
								+ e.getSmtpSignConfigId());
			}
		}
		SmtpSignDivertTo condition = new SmtpSignDivertTo();
		condition.setSmtpSignConfigId(smtpSignConfigId);
		// Both steps use the same conn, so whether a deletion survives a failing saveAll depends
		// on the caller's transaction. An empty list leaves the config with no entries.
		deleteMatching(condition, conn);
		saveAll(newEntries, conn);
	}

}
