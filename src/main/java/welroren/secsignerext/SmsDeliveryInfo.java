package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * What an SMS sent for a remote signature process belongs to: the workflow portfolio and step
 * being signed, the number of documents, the process options, and the gateway (remote signature
 * provider) and gateway account that delivered the TAN. Its details go into the SMS history.
 */
public class SmsDeliveryInfo {

	private WorkflPortfolio portfolio;
	private WorkflPfStep step;
	private int documentCount;
	private Long processOptionsId;
	private String collectionId;
	private RemoteSigProv gateway;
	private RemSigProvAccnt gatewayAccount;

	public WorkflPortfolio getPortfolio() {
		return portfolio;
	}

	public void setPortfolio(WorkflPortfolio portfolio) {
		this.portfolio = portfolio;
	}

	public WorkflPfStep getStep() {
		return step;
	}

	public void setStep(WorkflPfStep step) {
		this.step = step;
	}

	public int getDocumentCount() {
		return documentCount;
	}

	public void setDocumentCount(int documentCount) {
		this.documentCount = documentCount;
	}

	public Long getProcessOptionsId() {
		return processOptionsId;
	}

	public void setProcessOptionsId(Long processOptionsId) {
		this.processOptionsId = processOptionsId;
	}

	/** The collection whose portfolios are signed together, or null for a single portfolio. */
	public String getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public RemoteSigProv getGateway() {
		return gateway;
	}

	public void setGateway(RemoteSigProv gateway) {
		this.gateway = gateway;
	}

	public RemSigProvAccnt getGatewayAccount() {
		return gatewayAccount;
	}

	public void setGatewayAccount(RemSigProvAccnt gatewayAccount) {
		this.gatewayAccount = gatewayAccount;
	}

	/** The gateway account whose phone number receives the TAN; its ID is the SMS recipient. */
	public RemSigProvAccnt getRecipient() {
		return gatewayAccount;
	}

	/** The gateway (remote signature provider) profile the SMS goes out through. */
	public RemoteSigProv getClientProfile() {
		return gateway;
	}

	/** The SMS procedure follows the workflow action type of the step. */
	public Integer getSmsProcedureType(Connection connection) {
		return getTypeId(connection);
	}

	/** The URL of the gateway the signer is forwarded to for the signature, or null. */
	public String getAcsUrl() {
		return gateway == null ? null : gateway.getRedirectUrl();
	}

	/**
	 * The workflow action type of the step. A step known only by its ID is read from the database
	 * first; without a step the type is null.
	 */
	public Integer getTypeId(Connection connection) {
		if (step == null) {
			return null;
		}
		if (step.getActionTypeId() == null && step.getId() != null) {
			try {
				WorkflPfStep stored = DaoFactory.getDao(WorkflPfStepMapper.class).findById(step.getId(), connection);
				if (stored != null) {
					step = stored;
				}
			} catch (SQLException e) {
				Logger.logStackTraceWithMessage(e, "Cannot read workflow portfolio step " + step.getId());
			}
		}
		return step.getActionTypeId() == null ? null : step.getActionTypeId().intValue();
	}

	/**
	 * Describes the delivery for the SMS history: portfolio, step, action type and document count.
	 */
	public String loadDetails(Connection connection) {
		StringBuilder details = new StringBuilder();
		if (portfolio != null) {
			details.append("portfolio=").append(portfolio.getId());
			if (portfolio.getTitle() != null) {
				details.append(" (").append(portfolio.getTitle()).append(')');
			}
		}
		if (step != null) {
			Integer typeId = getTypeId(connection);
			details.append(details.length() > 0 ? ", " : "").append("step=").append(step.getId());
			if (typeId != null) {
				details.append(", actionType=").append(typeId);
			}
		}
		if (processOptionsId != null) {
			details.append(details.length() > 0 ? ", " : "").append("processOptions=").append(processOptionsId);
		}
		details.append(details.length() > 0 ? ", " : "").append("documents=").append(documentCount);
		return details.toString();
	}
}
