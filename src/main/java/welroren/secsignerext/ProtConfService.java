/*
 * Lookup contract for protocol data: findAccess gives a ProtocolBuilder for a step, signer,
 * portfolio and expiry date, and findProtConf gives the WorkflProtConf of a workflow id.
 */
package welroren.secsignerext;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;

public interface ProtConfService {

	ProtocolBuilder findAccess(@NotNull Long pfStepId, @NotNull Long pfSignerId, WorkflPortfolio portfolio, Date expDate)
			throws RestException;

	WorkflProtConf findProtConf(Long workflowId) throws RestException;
}
