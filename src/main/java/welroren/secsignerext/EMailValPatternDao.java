package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailValPattern;

/**
 * DAO class for the welroren.bo.EMailValPattern Entity. Utilizes BaseDao. Implements CRUD Operations, easier to maintain and
 * generalized DAO methods from BaseDao with convenience methods
 */
public class EMailValPatternDao extends BaseDao<EMailValPattern> {

	/**
	 * Known placeholder names, each mapped to an empty default value.
	 */
	private static final Map<String, String> placeholders;

	static {
		// Every name maps to an empty string, so only the set of keys carries information for
		// callers of getPlaceholders.
		final Map<String, String> map = new HashMap<>();
		map.put("ID_SERVER_URL", "");
		map.put("DASHBOARD_LOGIN_URL", "");
		map.put("ID_SERVER_SERVICE_NAME", "");
		map.put("SIGNATURE_PORTAL_SERVICE_NAME", "");
		map.put("ID_SERVER_SERVICE_LOGO", "");
		map.put("ID_SERVER_SUPPORT_WEBSITE_URL", "");
		map.put("ID_SERVER_SUPPORT_WEBSITE_NAME", "");
		map.put("ID_SERVER_SUPPORT_EMAIL_ADDRESS", "");
		map.put("ID_SERVER_SUPPORT_PHRASE", "");
		map.put("SECSIGNID", "");
		map.put("USER_NAME", "");
		map.put("USER_PASSWORD", "");
		map.put("FIRSTNAME", "");
		map.put("LASTNAME", "");
		map.put("EMAIL_ADDRESS", "");
		map.put("EMAIL_ADDRESS_URLENCODED", "");
		map.put("CONFIRMATION_LINK", "");
		map.put("EMAIL_CONFIRMATION_TICKET_TIMEOUT_STR", "");
		map.put("LOCK_TICKET_LINK", "");
		map.put("LOCK_TICKET_TIMEOUT_SECONDS", "");
		map.put("GENERATED_EPHEMERAL_RESTORATION_CODE", "");
		map.put("DAYS_TO_EXPIRY", "");
		map.put("RENEWAL_AUTH_CODE", "");
		map.put("SOFTKEY_DOWNLOAD_AUTH_CODE", "");
		map.put("VALID_NOT_AFTER", "");
		map.put("MOBILE_PHONE_NUMBER", "");
		map.put("WORKFLOW_NAME", "");
		map.put("WORKFLOW_ACTION", "");
		map.put("OTP", "");
		map.put("OTP_RETURN_URL", "");
		map.put("OTP_LINK", "");
		map.put("SIGNUP_LINK", "");
		map.put("SUBJECT_SURNAME", "");
		map.put("INITIAL_PASSWORD", "");
		map.put("SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS", "");
		map.put("SIGNATURE_PORTAL_EXT_SIGNATURE_URL", "");
		map.put("WORKFLOW_PREV_SIGNER_NAME", "");
		map.put("WORKFLOW_PREV_SIGNER_FIRSTNAME", "");
		map.put("WORKFLOW_PREV_SIGNER_LASTNAME", "");
		map.put("WORKFLOW_PREV_SIGNER_SECSIGNID", "");
		map.put("WORKFLOW_NEXT_SIGNER_NAME", "");
		map.put("WORKFLOW_NEXT_SIGNER_FIRSTNAME", "");
		map.put("WORKFLOW_NEXT_SIGNER_LASTNAME", "");
		map.put("WORKFLOW_NEXT_SIGNER_SECSIGNID", "");
		map.put("DOCUMENT_NAMES", "");
		map.put("INVALIDATED_DOCUMENT_NAMES", "");
		map.put("DOWNLOAD_PORTFOLIO_LINK", "");
		map.put("DOWNLOAD_PF_LINK_LIFE", "");
		map.put("WORKFLOW_APPROVAL", "");
		map.put("PORTFOLIO_NOTE", "");
		map.put("WORKFLOW_NOTE", "");
		map.put("WORKFLOW_SIGNER_NOTE", "");
		map.put("WORKLOW_SIGNER_NAME", "");
		map.put("WORKLOW_SIGNER_SECSIGNID", "");
		map.put("WORKLOW_SIGNER_TITLE", "");
		map.put("WORKLOW_SIGNER_FIRSTNAME", "");
		map.put("WORKLOW_SIGNER_LASTNAME", "");
		map.put("WORKFLOW_SIGNER_DELEGATED_NAME", "");
		map.put("WORKFLOW_STARTER_NAME", "");
		map.put("WORKFLOW_STARTER_MAIL", "");
		map.put("WORKFLOW_STARTER_FIRSTNAME", "");
		map.put("WORKFLOW_STARTER_LASTNAME", "");
		map.put("WORKFLOW_STARTER_SECSIGNID", "");
		map.put("WORKFLOW_START_DATE", "");
		map.put("WORKFLOW_CREATE_DATE", "");
		map.put("WORKFLOW_REJECTION_DATE", "");
		map.put("WORKFLOW_EMAIL_REASON", "");
		map.put("WORKFLOW_SIGNER_NAME_FOR_REASON", "");
		map.put("SIGNATURE_PORTAL_DASHBOARD_URL", "");
		map.put("SIGNATURE_PORTAL_SIGNATURE_URL", "");
		map.put("SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL", "");

		// The shared static map is wrapped as unmodifiable, so callers cannot change it; put or
		// remove on it throws UnsupportedOperationException.
		placeholders = Collections.unmodifiableMap(MapUtils.copy(map));
	}

	/**
	 * Creates the DAO.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig
	 */
	public EMailValPatternDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	/**
	 * Returns a default constructed instance of the EMailValPattern.
	 *
	 * @return Instance of an EMailValPattern.
	 */
	@Override
	protected EMailValPattern newEntity() {
		return new EMailValPattern();
	}

	/**
	 * Insert the EMailValPattern to given organisation.
	 * 
	 * @param obj
	 *          target welroren.bo.EMailValPattern.
	 * @param orgID
	 *          The ID of the organisation.
	 * @param con
	 *          A connection to a data source.
	 * @throws ServiceException
	 *           Is thrown when the orgID of the EMailValPattern doesn't match the
	 *           given orgID or an EMailValPattern with the given PatternId
	 *           already exists.
	 * @throws SQLException
	 *           Is thrown if a database access error occurred.
	 * @throws DatabaseException
	 *           Is thrown by the underlying insert.
	 */
	public void insert(@NotNull EMailValPattern obj, @NotNull Long orgID, Connection con)
			throws ServiceException, SQLException, DatabaseException {
		// The pattern's own orgId must also be non-null. equals is called on it below, so a null
		// orgId throws NullPointerException rather than ServiceException.
		Objects.requireNonNull(obj, "Cannot insert EMailValPattern. Given EMailValPattern must not be null.");
		Objects.requireNonNull(orgID, "Cannot insert EMailValPattern. Given orgID must not be null.");
		// A pattern may only be written into the organisation that is currently active.
		if (!obj.getOrgId().equals(orgID)) {
			throw new ServiceException("OrgID " + obj.getOrgId()
					+ " of given EMailValPattern doesn't match currently active OrgID " + orgID + ". Insert process aborted.");
		}
		// The probe carries both ID and orgID, so the duplicate check is limited to this
		// organisation.
		final EMailValPattern select = new EMailValPattern();
		select.setId(obj.getId());
		select.setOrgId(orgID);
		// There are three cases. An ID that is set and already present in this org is rejected.
		// With no ID, one is generated. An ID that is set but absent is inserted as given.
		if (obj.getId() != null && this.countMatching(select, con) > 0) {
			throw new ServiceException(
					"Cannot insert EMailValPattern. EMailValPattern with ID " + obj.getId() + " and orgID " + orgID + " already exists.");
		} else if (obj.getId() == null) {
			this.insert(obj, con);
		} else {
			this.insert(obj, con);
		}
	}

	/**
	 * Updates the EMailValPattern to given organisation.
	 * 
	 * @param obj
	 *          target welroren.bo.EMailValPattern.
	 * @param orgID
	 *          The ID of the organisation.
	 * @param con
	 *          A connection to a data source.
	 * @throws ServiceException
	 *           Is thrown when the orgID of the EMailValPattern doesn't match the
	 *           given orgID, the EMailValPattern with the given PatternId
	 *           doesn't exist or the EMailValPattern PatternId is null.
	 * @throws SQLException
	 *           Is thrown if a database access error occurred.
	 * @throws DatabaseException
	 *           Is thrown by the underlying update.
	 */
	public void update(@NotNull EMailValPattern obj, @NotNull Long orgID, Connection con)
			throws ServiceException, SQLException, DatabaseException {
		Objects.requireNonNull(obj, "Cannot update EMailValPattern. Given EMailValPattern must not be null.");
		Objects.requireNonNull(orgID, "Cannot update EMailValPattern. Given orgID must not be null.");
		if (!obj.getOrgId().equals(orgID)) {
			throw new ServiceException("OrgID " + obj.getOrgId()
					+ " of given EMailValPattern doesn't match currently active OrgID " + orgID + ". Update process aborted.");
		}
		final EMailValPattern select = new EMailValPattern();
		select.setId(obj.getId());
		select.setOrgId(orgID);
		// A null ID is rejected before countMatching runs, because || short-circuits.
		if (obj.getId() == null || this.countMatching(select, con) == 0) {
			throw new ServiceException("Cannot update EMailValPattern. No EMailValPattern with ID " + obj.getId() + " found for org with ID "
					+ orgID + ".");
		}
		// The same ID-and-org probe serves as the filter, so the update only reaches this pattern
		// within this organisation.
		this.updateMatching(obj, select, con);
	}

	/**
	 * Deletes the EMailValPattern to given organisation.
	 * 
	 * @param valPatternId
	 *          Unique identifier for EMailValPattern.
	 * @param orgID
	 *          The ID of the organisation.
	 * @param con
	 *          A connection to a data source.
	 * @throws ServiceException
	 *           Is thrown when the EMailValPattern with the given PatternId
	 *           doesn't exist for the given organisation.
	 * @throws SQLException
	 *           Is thrown if a database access error occurred.
	 */
	public void delete(@NotNull Long valPatternId, @NotNull Long orgID, Connection con) throws ServiceException, SQLException {
		Objects.requireNonNull(valPatternId, "Cannot delete EMailValPattern. Given patternID must not be null.");
		Objects.requireNonNull(orgID, "Cannot delete EMailValPattern. Given orgID must not be null.");
		final EMailValPattern obj = new EMailValPattern();
		obj.setId(valPatternId);
		obj.setOrgId(orgID);
		// The count comes first, so a pattern missing from this organisation throws
		// ServiceException. This includes one that exists only under another organisation.
		if (this.countMatching(obj, con) == 0) {
			throw new ServiceException("Cannot delete EMailValPattern. No EMailValPattern with ID " + valPatternId
					+ " found for org with ID " + orgID + ".");
		}
		this.deleteMatching(obj, con);
	}

	/**
	 * Find all EMailValPatterns of given organisation.
	 * 
	 * @param orgID
	 *          The ID of the organisation.
	 * @param con
	 *          A connection to a data source.
	 * @return List of welroren.bo.EMailValPattern.
	 * @throws SQLException
	 *           Is thrown if a database access error occurred.
	 */
	public List<EMailValPattern> findAllByOrg(@NotNull Long orgID, Connection con) throws SQLException {
		Objects.requireNonNull(orgID, "Cannot get EMailValPatterns. Given orgID must not be null.");
		// Only orgId is set on the probe, so the result is every pattern of that organisation.
		final EMailValPattern obj = new EMailValPattern();
		obj.setOrgId(orgID);
		return this.findMatching(obj, con);

	}

	/**
	 * Every call returns the same unmodifiable instance built in the static block.
	 */
	public static Map<String, String> getPlaceholders() {
		return placeholders;
	}
}
