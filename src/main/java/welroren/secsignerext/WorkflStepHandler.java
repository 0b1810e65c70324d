package welroren.secsignerext;

import java.sql.SQLException;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Interface for objects that handle the state of workflow steps.
 */
public interface WorkflStepHandler {


	/**
	 * Retrieves the completion status of a step.
	 *
	 * @param portfolio	{@link WorkflPortfolio} instance to query for the step status
	 * @param step step template to determine the state of
	 *
	 * @return {@code true} if the step has been completed
	 *
	 * @throws SQLException on DB error
	 * @throws RestException on failure
	 */
	boolean isStepCompleted(WorkflPortfolio portfolio, WorkflPfStep step)
					throws SQLException, RestException;

	/**
	 * Checks if a step can be executed.
	 *
	 * @param portfolio	{@link WorkflPortfolio} instance to query for the step status
	 * @param step 		step to be checked
	 *
	 * @return {@code true} if the step can be executed
	 *
	 * @throws SQLException on DB error
	 * @throws RestException on failure
	 */
	boolean canExecuteStep(WorkflPortfolio portfolio, WorkflPfStep step)
					throws SQLException, RestException;

	/**
	 * Checks if a step is still pending.
	 *
	 * @param portfolio	portfolio of processing context to query for the step status
	 * @param step 		step template to be checked
	 *
	 * @return whether {@code step} is pending
	 *
	 * @throws SQLException on DB error
	 * @throws RestException on failure
	 */
	boolean isStepPending(WorkflPortfolio portfolio, WorkflPfStep step)
					throws SQLException, RestException;

	/**
	 * Marks the step as started.
	 *
	 * @param portfolio {@link WorkflPortfolio} instance of the step
	 * @param step step template to set to started
	 */
	void markStepStarted(WorkflPortfolio portfolio, WorkflPfStep step);

	/**
	 * Checks if a step is currently being executed.
	 *
	 * @param portfolio	portfolio of processing context to query for the step status
	 * @param step 		step template to be checked
	 *
	 * @return whether {@code step} is currently executed
	 *
	 * @throws SQLException on DB error
	 * @throws RestException on failure
	 */
	boolean isStepActive(WorkflPortfolio portfolio, WorkflPfStep step)
					throws SQLException, RestException;

	/**
	 * Marks the step as completed.
	 *
	 * @param portfolio {@link WorkflPortfolio} instance of the step
	 * @param step step template to complete
	 */
	void markStepCompleted(WorkflPortfolio portfolio, WorkflPfStep step);

	/**
	 * Checks if a step has been skipped.
	 *
	 * @param portfolio	portfolio of processing context to query for the step status
	 * @param step 		step template to be checked
	 *
	 * @return whether {@code step} has been skipped
	 *
	 * @throws SQLException on DB error
	 * @throws RestException on failure
	 */
	boolean isStepSkipped(WorkflPortfolio portfolio, WorkflPfStep step)
					throws SQLException, RestException;

	/**
	 * Marks a step as skipped.
	 *
	 * @param portfolio {@link WorkflPortfolio} instance of the step
	 * @param step step template to skip
	 */
	void markStepSkipped(WorkflPortfolio portfolio, WorkflPfStep step);

	/**
	 * Checks if a step has been rejected.
	 *
	 * @param portfolio	portfolio of processing context to query for the step status
	 * @param step 		step template to be checked
	 *
	 * @return {@code true} if {@code step} has been rejected
	 *
	 * @throws SQLException on database failure
	 * @throws RestException on failure
	 */
	boolean isStepRejected(WorkflPortfolio portfolio, WorkflPfStep step)
				throws SQLException, RestException;

	/**
	 * Marks a step as rejected.
	 *
	 * @param portfolio {@link WorkflPortfolio} instance of the step
	 * @param step step template to reject
	 */
	void markStepRejected(WorkflPortfolio portfolio, WorkflPfStep step);

	/**
	 * Searches for the stored data of a step.
	 *
	 * @param workflowPortfoliodId Tenant entity ID of the workflow portfolio
	 * @param providerId ID used for the query
	 * @return instance with matching field values, if such was found
	 */
	EidIdentity findStepData(Long workflowPortfoliodId, Long providerId);

	/**
	 * Searches for the stored data of a step by type.
	 *
	 * @param workflowPortfoliodId Tenant entity ID of the workflow portfolio
	 * @param providerId ID used for the query
	 * @return instance with matching field values, if such was found
	 */
	EidIdentity findStepDataByType(Long workflowPortfoliodId, Long providerId);

	/**
	 * Stores the new or updated field values of a step.
	 *
	 * @param recipientAuth authentication data instance to save
	 * @param workflowPortfoliodId Tenant entity ID of the workflow portfolio
	 * @param providerId ID used for the storage
	 */
	void saveStepData(EidIdentity recipientAuth, Long workflowPortfoliodId, Long providerId);

	/**
	 * Stores the new or updated field values of a step by type.
	 *
	 * @param recipientAuth authentication data instance to save
	 * @param workflowPortfoliodId Tenant entity ID of the workflow portfolio
	 * @param providerId ID used for the storage
	 */
	void saveStepDataByType(EidIdentity recipientAuth, Long workflowPortfoliodId, Long providerId);

	/**
	 * Resets a step of the portfolio.
	 *
	 * @param portfolio {@link WorkflPortfolio} instance of the step
	 * @param step step template to reset
	 */
	void resetStep(WorkflPortfolio portfolio, WorkflPfStep step);

	/**
	 * Reads the step text stored under the pair of portfolio ID and step ID. All getters below use
	 * the same two-part key.
	 */
	String getStepText(Long workflowPortfolioId, Long stepId);

	/**
	 * Reads the step comment under the portfolio and step key.
	 */
	String getStepComment(Long workflowPortfolioId, Long stepId);

	/**
	 * Reads the step title under the portfolio and step key.
	 */
	String getStepTitle(Long workflowPortfolioId, Long stepId);

	/**
	 * Reads the step label under the portfolio and step key.
	 */
	String getStepLabel(Long workflowPortfolioId, Long stepId);

	/**
	 * Setters take the value first and then the same key pair as the getters; mixing up the
	 * argument order writes to another step or portfolio.
	 */
	void setStepText(String text, Long workflowPortfolioId, Long stepId);

	/**
	 * Stores the value that getStepComment reads under the same key pair.
	 */
	void setStepComment(String value, Long workflowPortfolioId, Long stepId);

	/**
	 * Stores the value that getStepTitle reads under the same key pair.
	 */
	void setStepTitle(String title, Long workflowPortfolioId, Long stepId);

	/**
	 * Stores the value that getStepLabel reads under the same key pair.
	 */
	void setStepLabel(String stepLabel, Long workflowPortfolioId, Long stepId);

	/**
	 * Checks whether a specific step instance is usable in a workflow.
	 *
	 * @param recipientTemplate workflow portfolio step to be checked
	 * @return whether step is usable
	 */
	boolean isStepValid(WorkflPfStep recipientTemplate);

	/**
	 * Checks whether access to the step still needs an OTP (the step's access type is an OTP type).
	 */
	boolean isOtpRequired(WorkflPortfolio portfolio, WorkflPfStep step)
					throws SQLException, RestException;

	/**
	 * Checks whether access to the step still needs an eID identification.
	 */
	boolean isEidRequired(WorkflPortfolio portfolio, WorkflPfStep step)
					throws SQLException, RestException;

	/**
	 * Checks whether access to the step still needs the signer's password.
	 */
	boolean isPasswordRequired(WorkflPortfolio portfolio, WorkflPfStep step)
					throws SQLException, RestException;

	/**
	 * Reads the access OTP sent for the portfolio and step, or null if none was sent.
	 */
	String getProvidedOtp(Long workflowPortfolioId, Long stepId);

	/**
	 * Reads the signature approval OTP sent for the portfolio and step, or null if none was sent.
	 */
	String getApprovalOtp(Long workflowPortfolioId, Long stepId);

	/**
	 * Records the OTP sent for access to the step; getProvidedOtp reads it under the same key pair.
	 */
	void markAccessOtpSent(String otp, Long workflowPortfolioId, Long stepId);

	/**
	 * Records the OTP sent for the signature approval of the step; getApprovalOtp reads it.
	 */
	void markApprovalOtpSent(String otp, Long workflowPortfolioId, Long stepId);

	/**
	 * Records that the access OTP of the step was verified.
	 */
	void markAccessOtpVerified(String otp, Long workflowPortfolioId, Long stepId);

	/**
	 * Records that the signature approval OTP of the step was verified.
	 */
	void markApprovalOtpVerified(String otp, Long workflowPortfolioId, Long stepId);

	/**
	 * Checks whether the signature approval of the step still waits for an eID identification.
	 */
	boolean isEidForSigApprovalPending(WorkflPortfolio portfolio, WorkflPfStep step)
					throws SQLException, RestException;

	/**
	 * Records that a password authentication for access to the step has started.
	 */
	void startAccessAuth(WorkflPortfolio portfolio, WorkflPfStep step)
					throws SQLException, RestException;

	/**
	 * Records that a password authentication for the signature approval of the step has started.
	 */
	void startApprovalAuth(WorkflPortfolio portfolio, WorkflPfStep step)
					throws SQLException, RestException;

	/**
	 * Records that the password authentication for access to the step succeeded.
	 */
	void completeAccessAuth(WorkflPortfolio portfolio, WorkflPfStep step)
					throws SQLException, RestException;

	/**
	 * Records that the password authentication for the signature approval of the step succeeded.
	 */
	void completeApprovalAuth(WorkflPortfolio portfolio, WorkflPfStep step)
					throws SQLException, RestException;

	/**
	 * Checks whether the signature approval of the step still needs an OTP (the step's approval type
	 * is an OTP type and the approval OTP was not verified yet).
	 */
	boolean isOtpApprovalRequired(WorkflPortfolio portfolio, WorkflPfStep step)
					throws SQLException, RestException;

	/**
	 * Checks whether the signature approval of the step still needs the signer's password.
	 */
	boolean isPasswordApprovalRequired(WorkflPortfolio portfolio, WorkflPfStep step)
					throws SQLException, RestException;

	/**
	 * Checks whether the access or the signature approval of the step sends an OTP via SMS, so the
	 * signer needs a mobile phone number.
	 */
	boolean requiresPhoneNumber(WorkflPfStep step) throws SQLException, RestException;

	/**
	 * Forgets the signature approval state of the step (OTP sent and verified, password
	 * authentication), e.g. after its approval type changed.
	 */
	void resetApproval(WorkflPortfolio portfolio, WorkflPfStep step);

	/**
	 * Forgets the access authentication state of the step (OTP sent and verified, password
	 * authentication), e.g. after its access type changed.
	 */
	void updateStepInfo(WorkflPortfolio portfolio, WorkflPfStep step);

	/**
	 * Records that the signer passed the access protection of the step (e.g. by an eID
	 * identification).
	 */
	void markStepAccessed(WorkflPortfolio portfolio, WorkflPfStep step) throws RestException;

	/**
	 * Records that the signer passed the signature approval of the step (e.g. by an eID
	 * identification).
	 */
	void markStepApproved(WorkflPortfolio portfolio, WorkflPfStep step) throws RestException;
}
