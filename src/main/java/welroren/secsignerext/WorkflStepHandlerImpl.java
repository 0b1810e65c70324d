/*
 * Tracks a signer's progress through one workflow portfolio step by combining three stores: the
 * flags of the WorkflPfStep row, one authentication row per portfolio and step, and eID attribute
 * rows in two slots. The state checks build on one another. canExecuteStep uses isStepPending,
 * which combines completion, skip, deletion and the rejected column. The mark methods change the
 * caller's step object and save it through WorkflPfStepMapper. Access and approval checks fetch
 * the step's types from WorkflowActionDao on every call and compare them with what the
 * authentication row records. Password authentication must be started before it can be completed.
 * All SQL runs on the injected connection, and the unchecked helpers log an SQLException and
 * rethrow it as ApplicationRuntimeException.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Keeps the state of a workflow portfolio step for its signer: the step flags of the WorkflPfStep row
 * (active, processed, finished, skipped) and, in table workflpfstepauth keyed by portfolio ID and step
 * ID, the authentication state of access and signature approval (OTP sent and verified, password
 * authentication started and done), the rejection and the step texts. eID attributes are kept in
 * table workflpfstepdata.
 * <p>
 * Access and approval types are those of WorkflAccessTypeDao: 2 OTP via mail, 3 OTP via SMS,
 * 5 password, 6 eID, 7 eID with SignUp. They are read from the option in force of the step's action
 * (WorkflowActionDao.getStepAccessType/getSigApprovalType).
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class WorkflStepHandlerImpl implements WorkflStepHandler {

    /**
     * Handed to every WorkflowActionDao and WorkflPfStepMapper this class creates.
     */
    @Injected
    private RequestContext requestContext;

    /**
     * Used for every statement here and passed to each DAO call, so step saves, authentication
     * rows and eID data all go through this one connection.
     */
    @Injected
    private Connection connection;

    /**
     * Holds at most one row per portfolio and step pair, because that pair is the conflict target
     * of write's upsert; flags are stored as numbers, with 1 meaning set.
     */
    private static final String AUTH_TABLE = "workflpfstepauth";

    /**
     * Holds one row per eID attribute name, keyed by portfolio ID, provider ID and the bytype slot
     * (DATA_BY_ID or DATA_BY_TYPE).
     */
    private static final String DATA_TABLE = "workflpfstepdata";

    /** Slot of workflpfstepdata written by saveStepData. */
    private static final int DATA_BY_ID = 0;

    /** Slot of workflpfstepdata written by saveStepDataByType. */
    private static final int DATA_BY_TYPE = 1;

    // ------------------------------------------------------------------ step state

    @Override
    public boolean isStepCompleted(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException, RestException {
        requireStep(portfolio, step);
        // Either flag counts. markStepCompleted sets both, but a row with only one of them set is
        // still completed.
        return Boolean.TRUE.equals(step.getProcessed()) || Boolean.TRUE.equals(step.getFinished());
    }

    @Override
    public boolean canExecuteStep(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException, RestException {
        requireStep(portfolio, step);
        // isStepValid runs first, so an invalid step returns false without the database query that
        // isStepPending makes for the rejected column.
        if (!isStepValid(step) || !isStepPending(portfolio, step)) {
            return false;
        }
        // A pending step may be executed when it was started or when it is the portfolio's current step.
        return Boolean.TRUE.equals(step.getActive()) || step.getId().equals(portfolio.getCurrentStepId());
    }

    @Override
    public boolean isStepPending(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException, RestException {
        requireStep(portfolio, step);
        // Example: a step with processed false, skipped false, deleted null and no authentication
        // row is pending, because a missing row makes the rejected flag false.
        return !isStepCompleted(portfolio, step) && !isStepSkipped(portfolio, step)
                && !Boolean.TRUE.equals(step.getDeleted()) && !isStepRejected(portfolio, step);
    }

    @Override
    public void markStepStarted(WorkflPortfolio portfolio, WorkflPfStep step) {
        // The flag is set on the caller's object before saving, so the caller's object shows it
        // even when saveStep throws.
        step.setActive(Boolean.TRUE);
        saveStep(step);
    }

    @Override
    public boolean isStepActive(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException, RestException {
        requireStep(portfolio, step);
        // Active alone is not enough: a started step that has since been completed, skipped,
        // deleted or rejected reports false.
        return Boolean.TRUE.equals(step.getActive()) && isStepPending(portfolio, step);
    }

    @Override
    public void markStepCompleted(WorkflPortfolio portfolio, WorkflPfStep step) {
        // Processed and finished are both set so that isStepCompleted holds, and active is cleared
        // so that isStepActive turns false.
        step.setProcessed(Boolean.TRUE);
        step.setFinished(Boolean.TRUE);
        step.setActive(Boolean.FALSE);
        step.setProcessedDate(new Date());
        saveStep(step);
    }

    @Override
    public boolean isStepSkipped(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException, RestException {
        requireStep(portfolio, step);
        return Boolean.TRUE.equals(step.getSkipped());
    }

    @Override
    public void markStepSkipped(WorkflPortfolio portfolio, WorkflPfStep step) {
        // Processed and finished keep their values; only resetStep clears the skip.
        step.setSkipped(Boolean.TRUE);
        step.setActive(Boolean.FALSE);
        saveStep(step);
    }

    @Override
    public boolean isStepRejected(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException, RestException {
        requireStep(portfolio, step);
        return readFlag(portfolio.getId(), step.getId(), "rejected");
    }

    @Override
    public void markStepRejected(WorkflPortfolio portfolio, WorkflPfStep step) {
        // The step row and the rejected column are written by two separate statements;
        // isStepRejected reads only the column, not the step's flags.
        step.setActive(Boolean.FALSE);
        saveStep(step);
        // Because write is an upsert, a step without an authentication row gets one that holds
        // just the rejected flag.
        writeUnchecked(portfolio.getId(), step.getId(), "rejected", Integer.valueOf(1));
    }

    @Override
    public void resetStep(WorkflPortfolio portfolio, WorkflPfStep step) {
        step.setProcessed(Boolean.FALSE);
        step.setFinished(Boolean.FALSE);
        step.setSkipped(Boolean.FALSE);
        step.setActive(Boolean.FALSE);
        saveStep(step);
        // The step must be authenticated again; its texts are kept.
        final String sql = "UPDATE " + AUTH_TABLE + " SET accessotp = NULL, accessotpverified = NULL, approvalotp = NULL,"
                + " approvalotpverified = NULL, accessauthstarted = NULL, accessauthdone = NULL, approvalauthstarted = NULL,"
                + " approvalauthdone = NULL, rejected = NULL WHERE workflportfolioid = ? AND workflpfstepid = ?";
        // The eID rows are deleted using the step ID as provider ID, matching how isEidRequired
        // and isEidForSigApprovalPending look them up; with no bytype condition, both slots are
        // removed.
        final String dataSql = "DELETE FROM " + DATA_TABLE + " WHERE workflportfolioid = ? AND providerid = ?";
        try (PreparedStatement statement = this.connection.prepareStatement(sql);
                PreparedStatement data = this.connection.prepareStatement(dataSql)) {
            // The step flags were saved before this statement, so an SQLException here leaves them
            // reset while the authentication columns or eID rows may remain.
            statement.setObject(1, portfolio.getId());
            statement.setObject(2, step.getId());
            statement.executeUpdate();
            data.setObject(1, portfolio.getId());
            data.setObject(2, step.getId());
            data.executeUpdate();
        } catch (SQLException e) {
            Logger.logErrorWithCause("Cannot reset the authentication state of workflow step " + step.getId(), e);
            throw new ApplicationRuntimeException(e);
        }
    }

    @Override
    public boolean isStepValid(WorkflPfStep recipientTemplate) {
        // Usable: a stored step of a portfolio with an action, not deleted and no unresolved placeholder.
        return recipientTemplate != null && recipientTemplate.getId() != null
                && recipientTemplate.getWorkflPortfolioId() != null
                && recipientTemplate.getWorkflowActionId() != null
                && !Boolean.TRUE.equals(recipientTemplate.getDeleted())
                && !recipientTemplate.isPlaceholder();
    }

    // ------------------------------------------------------------------ step data (eID attributes)

    @Override
    public EidIdentity findStepData(Long workflowPortfoliodId, Long providerId) {
        // Slot 0 is the one isEidRequired checks for access by eID.
        return readData(workflowPortfoliodId, providerId, DATA_BY_ID);
    }

    @Override
    public EidIdentity findStepDataByType(Long workflowPortfoliodId, Long providerId) {
        // Slot 1 is the one isEidForSigApprovalPending checks for signature approval by eID.
        return readData(workflowPortfoliodId, providerId, DATA_BY_TYPE);
    }

    @Override
    public void saveStepData(EidIdentity recipientAuth, Long workflowPortfoliodId, Long providerId) {
        // Replaces every row of slot 0 for this portfolio and provider; see writeData.
        writeData(recipientAuth, workflowPortfoliodId, providerId, DATA_BY_ID);
    }

    @Override
    public void saveStepDataByType(EidIdentity recipientAuth, Long workflowPortfoliodId, Long providerId) {
        // Replaces every row of slot 1 for this portfolio and provider.
        writeData(recipientAuth, workflowPortfoliodId, providerId, DATA_BY_TYPE);
    }

    // ------------------------------------------------------------------ step texts

    @Override
    public String getStepText(Long workflowPortfolioId, Long stepId) {
        // Returns the column value converted with toString, or null when there is no row or the
        // column is empty.
        return readUnchecked(workflowPortfolioId, stepId, "steptext");
    }

    @Override
    public String getStepComment(Long workflowPortfolioId, Long stepId) {
        return readUnchecked(workflowPortfolioId, stepId, "stepcomment");
    }

    @Override
    public String getStepTitle(Long workflowPortfolioId, Long stepId) {
        return readUnchecked(workflowPortfolioId, stepId, "steptitle");
    }

    @Override
    public String getStepLabel(Long workflowPortfolioId, Long stepId) {
        return readUnchecked(workflowPortfolioId, stepId, "steplabel");
    }

    @Override
    public void setStepText(String text, Long workflowPortfolioId, Long stepId) {
        // Writing a text creates the authentication row if it is missing; the flags of a new row
        // stay null, which readFlag treats as not set.
        writeUnchecked(workflowPortfolioId, stepId, "steptext", text);
    }

    @Override
    public void setStepComment(String value, Long workflowPortfolioId, Long stepId) {
        writeUnchecked(workflowPortfolioId, stepId, "stepcomment", value);
    }

    @Override
    public void setStepTitle(String title, Long workflowPortfolioId, Long stepId) {
        writeUnchecked(workflowPortfolioId, stepId, "steptitle", title);
    }

    @Override
    public void setStepLabel(String stepLabel, Long workflowPortfolioId, Long stepId) {
        writeUnchecked(workflowPortfolioId, stepId, "steplabel", stepLabel);
    }

    // ------------------------------------------------------------------ access and approval authentication

    @Override
    public boolean isOtpRequired(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException, RestException {
        requireStep(portfolio, step);
        // The type comes from the option in force of the step's action, looked up anew on each
        // call.
        final Long accessType = getAccessType(step);
        if (!isOtpType(accessType)) {
            return false;
        }
        // Example: after markAccessOtpSent the column holds 0, so this returns true; after
        // markAccessOtpVerified it holds 1, so this returns false. With no row at all it returns
        // true.
        return !readFlag(portfolio.getId(), step.getId(), "accessotpverified");
    }

    @Override
    public boolean isEidRequired(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException, RestException {
        requireStep(portfolio, step);
        final Long accessType = getAccessType(step);
        if (!isEidType(accessType)) {
            return false;
        }
        // Any stored identification in slot 0 under the step ID ends the requirement, even one
        // whose attribute values are all null.
        return findStepData(portfolio.getId(), step.getId()) == null;
    }

    @Override
    public boolean isPasswordRequired(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException, RestException {
        requireStep(portfolio, step);
        final Long accessType = getAccessType(step);
        // Only type 5, password, can need this; any other type or no type returns false.
        if (accessType == null || accessType.intValue() != 5) {
            return false;
        }
        // Turns false once completeAccessAuth or markStepAccessed has written 1.
        return !readFlag(portfolio.getId(), step.getId(), "accessauthdone");
    }

    @Override
    public String getProvidedOtp(Long workflowPortfolioId, Long stepId) {
        // Returns the OTP last written by markAccessOtpSent or markAccessOtpVerified.
        return readUnchecked(workflowPortfolioId, stepId, "accessotp");
    }

    @Override
    public String getApprovalOtp(Long workflowPortfolioId, Long stepId) {
        return readUnchecked(workflowPortfolioId, stepId, "approvalotp");
    }

    @Override
    public void markAccessOtpSent(String otp, Long workflowPortfolioId, Long stepId) {
        // A newly sent OTP must be verified again.
        writeUnchecked(workflowPortfolioId, stepId, "accessotp", otp);
        writeUnchecked(workflowPortfolioId, stepId, "accessotpverified", Integer.valueOf(0));
    }

    @Override
    public void markApprovalOtpSent(String otp, Long workflowPortfolioId, Long stepId) {
        writeUnchecked(workflowPortfolioId, stepId, "approvalotp", otp);
        // Sets the verified flag back to 0, so isOtpApprovalRequired returns true until
        // markApprovalOtpVerified runs.
        writeUnchecked(workflowPortfolioId, stepId, "approvalotpverified", Integer.valueOf(0));
    }

    @Override
    public void markAccessOtpVerified(String otp, Long workflowPortfolioId, Long stepId) {
        // Stores the OTP again together with the verified flag; each is a separate upsert
        // statement.
        writeUnchecked(workflowPortfolioId, stepId, "accessotp", otp);
        writeUnchecked(workflowPortfolioId, stepId, "accessotpverified", Integer.valueOf(1));
    }

    @Override
    public void markApprovalOtpVerified(String otp, Long workflowPortfolioId, Long stepId) {
        writeUnchecked(workflowPortfolioId, stepId, "approvalotp", otp);
        writeUnchecked(workflowPortfolioId, stepId, "approvalotpverified", Integer.valueOf(1));
    }

    @Override
    public boolean isEidForSigApprovalPending(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException, RestException {
        requireStep(portfolio, step);
        final Long approvalType = getApprovalType(step);
        if (!isEidType(approvalType)) {
            return false;
        }
        // Slot 1 under the step ID holds the approval identification written by
        // saveStepDataByType.
        return findStepDataByType(portfolio.getId(), step.getId()) == null;
    }

    @Override
    public void startAccessAuth(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException, RestException {
        requireStep(portfolio, step);
        // Done is set back to 0, so restarting an authentication that had finished means it must
        // be completed again.
        write(portfolio.getId(), step.getId(), "accessauthstarted", Integer.valueOf(1));
        write(portfolio.getId(), step.getId(), "accessauthdone", Integer.valueOf(0));
    }

    @Override
    public void startApprovalAuth(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException, RestException {
        requireStep(portfolio, step);
        write(portfolio.getId(), step.getId(), "approvalauthstarted", Integer.valueOf(1));
        write(portfolio.getId(), step.getId(), "approvalauthdone", Integer.valueOf(0));
    }

    @Override
    public void completeAccessAuth(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException, RestException {
        requireStep(portfolio, step);
        // Completion needs a prior start. Example: completeAccessAuth without startAccessAuth
        // reads null, readFlag gives false, and a 400 RestException follows.
        if (!readFlag(portfolio.getId(), step.getId(), "accessauthstarted")) {
            throw new RestException("No password authentication for access to workflow step " + step.getId() + " was started.", 400);
        }
        write(portfolio.getId(), step.getId(), "accessauthdone", Integer.valueOf(1));
    }

    @Override
    public void completeApprovalAuth(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException, RestException {
        requireStep(portfolio, step);
        // Same rule as for access: approvalauthstarted must hold 1.
        if (!readFlag(portfolio.getId(), step.getId(), "approvalauthstarted")) {
            throw new RestException("No password authentication for the signature approval of workflow step " + step.getId() + " was started.", 400);
        }
        write(portfolio.getId(), step.getId(), "approvalauthdone", Integer.valueOf(1));
    }

    @Override
    public boolean isOtpApprovalRequired(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException, RestException {
        requireStep(portfolio, step);
        final Long approvalType = getApprovalType(step);
        if (!isOtpType(approvalType)) {
            return false;
        }
        return !readFlag(portfolio.getId(), step.getId(), "approvalotpverified");
    }

    @Override
    public boolean isPasswordApprovalRequired(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException, RestException {
        requireStep(portfolio, step);
        final Long approvalType = getApprovalType(step);
        if (approvalType == null || approvalType.intValue() != 5) {
            return false;
        }
        return !readFlag(portfolio.getId(), step.getId(), "approvalauthdone");
    }

    @Override
    public boolean requiresPhoneNumber(WorkflPfStep step) throws SQLException, RestException {
        // Only the step is checked, because both types are looked up from the step alone.
        if (step == null || step.getId() == null) {
            throw new RestException("No workflow step given.", 400);
        }
        // Type 3 sends the OTP via SMS.
        final Long accessType = getAccessType(step);
        final Long approvalType = getApprovalType(step);
        // Type 3 in either role needs a number. Example: access type 2 with approval type 3 gives
        // true.
        return (accessType != null && accessType.intValue() == 3) || (approvalType != null && approvalType.intValue() == 3);
    }

    @Override
    public void resetApproval(WorkflPortfolio portfolio, WorkflPfStep step) {
        // Clears only the approval columns; access state, rejection, texts and eID rows stay.
        resetAuthColumns(portfolio, step, "approvalotp = NULL, approvalotpverified = NULL, approvalauthstarted = NULL, approvalauthdone = NULL");
    }

    @Override
    public void updateStepInfo(WorkflPortfolio portfolio, WorkflPfStep step) {
        // Clears only the access columns (the OTP, its verification, and password start and done);
        // approval state, rejection, texts and eID rows stay.
        resetAuthColumns(portfolio, step, "accessotp = NULL, accessotpverified = NULL, accessauthstarted = NULL, accessauthdone = NULL");
    }

    private final void resetAuthColumns(WorkflPortfolio portfolio, WorkflPfStep step, String assignments) {
        // The assignments given by resetApproval and updateStepInfo become the SET clause. If the
        // step has no authentication row, the UPDATE changes nothing.
        final String sql = "UPDATE " + AUTH_TABLE + " SET " + assignments + " WHERE workflportfolioid = ? AND workflpfstepid = ?";
        try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
            statement.setObject(1, portfolio.getId());
            statement.setObject(2, step.getId());
            statement.executeUpdate();
        } catch (SQLException e) {
            Logger.logErrorWithCause("Cannot reset the authentication state of workflow step " + step.getId(), e);
            throw new ApplicationRuntimeException(e);
        }
    }

    @Override
    public void markStepAccessed(WorkflPortfolio portfolio, WorkflPfStep step) throws RestException {
        requireStep(portfolio, step);
        // Sets access done without the accessauthstarted check that completeAccessAuth makes.
        writeUnchecked(portfolio.getId(), step.getId(), "accessauthdone", Integer.valueOf(1));
    }

    @Override
    public void markStepApproved(WorkflPortfolio portfolio, WorkflPfStep step) throws RestException {
        requireStep(portfolio, step);
        // Sets approval done without the approvalauthstarted check that completeApprovalAuth
        // makes.
        writeUnchecked(portfolio.getId(), step.getId(), "approvalauthdone", Integer.valueOf(1));
    }

    // ------------------------------------------------------------------ helpers

    private static void requireStep(WorkflPortfolio portfolio, WorkflPfStep step) throws RestException {
        // Shared precondition of the state and authentication checks: a missing portfolio or step,
        // or either one without an ID, gives a 400 RestException before any database access.
        if (portfolio == null || portfolio.getId() == null) {
            throw new RestException("No workflow portfolio given.", 400);
        }
        if (step == null || step.getId() == null) {
            throw new RestException("No workflow step given for portfolio " + portfolio.getId() + ".", 400);
        }
    }

    private static boolean isOtpType(Long type) {
        // Types 2 and 3 send an OTP, by mail or by SMS.
        return type != null && (type.intValue() == 2 || type.intValue() == 3);
    }

    private static boolean isEidType(Long type) {
        // Types 6 and 7 are eID, plain or with SignUp.
        return type != null && (type.intValue() == 6 || type.intValue() == 7);
    }

    private final Long getAccessType(WorkflPfStep step) throws SQLException {
        // The lookup uses the step's workflow step ID, not the step's own ID.
        return new WorkflowActionDao(this.requestContext, null).getStepAccessType(step.getWorkflowStepId(), this.connection);
    }

    private final Long getApprovalType(WorkflPfStep step) throws SQLException {
        return new WorkflowActionDao(this.requestContext, null).getSigApprovalType(step.getWorkflowStepId(), this.connection);
    }

    /**
     * Saves the whole step object; any checked failure is logged and rethrown unchecked, so the
     * mark methods need not declare it.
     */
    private final void saveStep(WorkflPfStep step) {
        try {
            new WorkflPfStepMapper(this.requestContext, null).update(step, this.connection);
        } catch (SQLException | ServiceException | DatabaseException e) {
            Logger.logErrorWithCause("Cannot save the state of workflow step " + step.getId(), e);
            throw new ApplicationRuntimeException(e);
        }
    }

    private final boolean readFlag(Long portfolioId, Long stepId, String column) throws SQLException {
        final Object value = read(portfolioId, stepId, column);
        // Only a numeric 1 counts as set; no row, a NULL column, 0 or a non-numeric value all give
        // false.
        return value instanceof Number && ((Number) value).intValue() == 1;
    }

    /** Reads one column of the step's authentication row; null without a row. */
    private final Object read(Long portfolioId, Long stepId, String column) throws SQLException {
        final String sql = "SELECT " + column + " FROM " + AUTH_TABLE + " WHERE workflportfolioid = ? AND workflpfstepid = ?";
        try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
            statement.setObject(1, portfolioId);
            statement.setObject(2, stepId);
            try (ResultSet rs = statement.executeQuery()) {
                // Only the first row is read; write's conflict key keeps at most one row per pair.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    private final String readUnchecked(Long portfolioId, Long stepId, String column) {
        try {
            final Object value = read(portfolioId, stepId, column);
            return value == null ? null : value.toString();
        } catch (SQLException e) {
            Logger.logErrorWithCause("Cannot read " + column + " of workflow step " + stepId + " of portfolio " + portfolioId, e);
            throw new ApplicationRuntimeException(e);
        }
    }

    /** Writes one column of the step's authentication row, creating the row if needed. */
    private final void write(Long portfolioId, Long stepId, String column, Object value) throws SQLException {
        // As an upsert, a new pair gets a row with only this column set, while an existing row has
        // just this column replaced and its other columns untouched.
        final String sql = "INSERT INTO " + AUTH_TABLE + " (workflportfolioid, workflpfstepid, " + column + ") VALUES (?, ?, ?)"
                + " ON CONFLICT (workflportfolioid, workflpfstepid) DO UPDATE SET " + column + " = EXCLUDED." + column;
        try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
            statement.setObject(1, portfolioId);
            statement.setObject(2, stepId);
            statement.setObject(3, value);
            statement.executeUpdate();
        }
    }

    private final void writeUnchecked(Long portfolioId, Long stepId, String column, Object value) {
        try {
            // Logs and rethrows unchecked, for interface methods that declare no SQLException.
            write(portfolioId, stepId, column, value);
        } catch (SQLException e) {
            Logger.logErrorWithCause("Cannot write " + column + " of workflow step " + stepId + " of portfolio " + portfolioId, e);
            throw new ApplicationRuntimeException(e);
        }
    }

    /** The attributes of an eID identification by their eID attribute names. */
    private static Map<String, String> toAttributes(EidIdentity auth) {
        // LinkedHashMap keeps insertion order, so writeData inserts the eleven names in this fixed
        // order.
        final Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("GivenNames", auth.getGivenNames());
        attributes.put("FamilyNames", auth.getFamilyNames());
        attributes.put("AcademicTitle", auth.getTitle());
        attributes.put("DateOfBirth", auth.getBirthDate());
        attributes.put("PlaceOfBirth", auth.getBirthPlace());
        attributes.put("BirthCountry", auth.getBirthCountry());
        attributes.put("Street", auth.getAddress());
        attributes.put("City", auth.getCity());
        attributes.put("ZipCode", auth.getZipCode());
        attributes.put("State", auth.getState());
        attributes.put("Country", auth.getCountry());
        return attributes;
    }

    private final EidIdentity readData(Long portfolioId, Long providerId, int byType) {
        // Reads one slot only, so slot 0 and slot 1 identifications for the same provider stay
        // apart.
        final String sql = "SELECT name, value FROM " + DATA_TABLE + " WHERE workflportfolioid = ? AND providerid = ? AND bytype = ?";
        try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
            statement.setObject(1, portfolioId);
            statement.setObject(2, providerId);
            statement.setInt(3, byType);
            final Map<String, String> attributes = new HashMap<>();
            // found separates the case of no rows, which returns null, from rows whose values are
            // null.
            boolean found = false;
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    found = true;
                    attributes.put(rs.getString(1), rs.getString(2));
                }
            }
            // Example: eleven rows with null values give an identity built from eleven names
            // mapped to null, while zero rows give null.
            return found ? new EidIdentity(attributes) : null;
        } catch (SQLException e) {
            Logger.logErrorWithCause("Cannot read the stored data of workflow step " + providerId + " of portfolio " + portfolioId, e);
            throw new ApplicationRuntimeException(e);
        }
    }

    private final void writeData(EidIdentity auth, Long portfolioId, Long providerId, int byType) {
        final String deleteSql = "DELETE FROM " + DATA_TABLE + " WHERE workflportfolioid = ? AND providerid = ? AND bytype = ?";
        final String insertSql = "INSERT INTO " + DATA_TABLE + " (workflportfolioid, providerid, bytype, name, value) VALUES (?, ?, ?, ?, ?)";
        try (PreparedStatement delete = this.connection.prepareStatement(deleteSql);
                PreparedStatement insert = this.connection.prepareStatement(insertSql)) {
            delete.setObject(1, portfolioId);
            delete.setObject(2, providerId);
            delete.setInt(3, byType);
            // Deleting first turns the save into a replacement, so attributes of an earlier
            // identification in this slot do not remain.
            delete.executeUpdate();
            // Every name gets a row, a missing attribute a null value, so that an identification
            // without attributes is still found.
            for (Map.Entry<String, String> attribute : toAttributes(auth).entrySet()) {
                insert.setObject(1, portfolioId);
                insert.setObject(2, providerId);
                insert.setInt(3, byType);
                insert.setString(4, attribute.getKey());
                insert.setString(5, attribute.getValue());
                // One INSERT per attribute, eleven per save, reusing the prepared statement with
                // new parameters each time.
                insert.executeUpdate();
            }
        } catch (SQLException e) {
            Logger.logErrorWithCause("Cannot store the data of workflow step " + providerId + " of portfolio " + portfolioId, e);
            throw new ApplicationRuntimeException(e);
        }
    }
}
