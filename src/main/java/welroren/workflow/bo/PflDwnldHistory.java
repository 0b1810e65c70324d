/*
 * Logs one download from a portfolio. It records when the download happened, who made it
 * (secSignId, emailAddress or apiUserName), the document type and name, and the portfolio and
 * workflow portfolio step. All eight fields are reported as attributes.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.DocumentType;

public class PflDwnldHistory extends BusinessObject {

	private static final long serialVersionUID = 20240716001L;

	private Date dateDownloaded;
	private String secSignId;
	private String emailAddress;
	private String apiUserName;
	/**
	 * Held as the Integer value of a DocumentType; no setter takes an Integer directly.
	 */
	private Integer documentType;
	private String documentName;
	private Long portfolioId;
	private Long wflPortfolioStepId;

	private static final String[] attributeNames =
		{ "dateDownloaded", "secSignId", "emailAddress", "apiUserName", "documentType", "documentName", "portfolioId", "wflPortfolioStepId" };
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Returns the stored Date object itself, so changing it changes this record.
	 */
	public Date getDateDownloaded() {
		return dateDownloaded;
	}

	public void setDateDownloaded(Date dateDownloaded) {
		this.dateDownloaded = dateDownloaded;
	}

	public Integer getDocumentType() {
		return documentType;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Long getWflPortfolioStepId() {
		return wflPortfolioStepId;
	}

	public void setWflPortfolioStepId(Long wflPortfolioStepId) {
		this.wflPortfolioStepId = wflPortfolioStepId;
	}

	/**
	 * Copies docType.value into documentType; a null docType throws NullPointerException.
	 */
	public void setDocumentType(DocumentType docType) {
		this.documentType = docType.value;
	}

	public String getSecSignId() {
		return secSignId;
	}

	public void setSecSignId(String secSignId) {
		this.secSignId = secSignId;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getApiUserName() {
		return apiUserName;
	}

	public void setApiUserName(String apiUserName) {
		this.apiUserName = apiUserName;
	}
}
