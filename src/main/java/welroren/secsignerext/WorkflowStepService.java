/*
 * Declares the step-level operations of a portfolio workflow. These cover changing, checking,
 * filtering, resolving, removing and assigning step signers, turning steps on and off, and
 * reporting step status. They also cover building parameter maps for a step, for a portfolio and
 * for a locale.
 */
package welroren.secsignerext;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

public interface WorkflowStepService {

    void updateStepSigner(WorkflPortfolio portfolio, WorkflPfStep workflowStep, Map<String, Object> signer) throws ServiceException, SQLException, RestException;

    /**
     * Unlike updateStepSigner, this takes a validate flag and requires a non-null portfolio.
     */
    void updateStepSignerWithFlag(@NotNull WorkflPortfolio portfolio, WorkflPfStep workflowStep, boolean validate, Map<String, Object> signer) throws ServiceException, SQLException, RestException;

    /**
     * filterSigners keeps the caller's element type and declares no checked exception.
     * resolveSigners returns a non-null list of SignDocument and may fail with service, SQL or
     * REST errors.
     */
    List<? extends SignDocument> filterSigners(List<? extends SignDocument> signerList);

    @NotNull List<SignDocument> resolveSigners(List<? extends SignDocument> signerList) throws ServiceException, SQLException, RestException;

    boolean isDelegationEnabled() throws RestException;

    Map<String, Object> buildStepParams(@NotNull WorkflPortfolio portfolio, Map<String, Object> baseParams);

    Map<String, Object> buildPortfolioParams(@NotNull WorkflPortfolio portfolio);

    Map<String, Object> buildLocalizedParams(@NotNull WorkflPortfolio portfolio, @NotNull Locale locale) throws ServiceException;

    /**
     * The three boolean checks here take the same portfolio and signer parameter map.
     */
    boolean canUpdateSigner(WorkflPortfolio portfolio, Map<String, Object> signerParams) throws ServiceException, SQLException, RestException;

    boolean canDelegateSigner(WorkflPortfolio portfolio, Map<String, Object> signerParams) throws ServiceException, SQLException, RestException;

    boolean isSignerValid(@NotNull WorkflPortfolio portfolio, Map<String, Object> signerParams) throws ServiceException, SQLException, RestException;

    void activateStep(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep workflowStep) throws RestException, ServiceException, SQLException;

    void deactivateStep(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep workflowStep) throws RestException, ServiceException, SQLException;

    @NotNull Map<String, Object> getStepStatus(@NotNull WorkflPortfolio portfolio, boolean includeDetails) throws ServiceException, SQLException;

    void updateStepDetails(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep workflowStep, Map<String, Object> detailsParams) throws SQLException, RestException, ServiceException;

    /**
     * The signer to remove is given by user ID, while assignSignerByName takes a signer name.
     */
    void removeSigner(@NotNull WorkflPortfolio portfolio, @NotNull Long userId) throws SQLException, ServiceException;

    void assignSignerByName(@NotNull WorkflPortfolio portfolio, String signerName) throws SQLException, RestException, ServiceException;
}
