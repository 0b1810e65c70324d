/*
 * Links a set of annotation options to a portfolio through two ids that together form the key. It
 * reports itself as neither identifiable nor simply identifiable, and getIdName lists both key
 * columns. validate requires both ids to be present and at least 1000.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class WfPfAnOptPortf extends BusinessObject {
	private static final long serialVersionUID = 20240620001L;

	private static final String[] attributeNames = { "wfpfannotoptionsID", "portfolioID"};
	
	private Long wfpfAnnotOptionsId;
	private Long portfolioId;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		// Each null check has to come before its comparison, because the Long is unboxed for "<"
		// and a null would throw NullPointerException. Ids under the floor are also reported as
		// REQUIRED: a portfolio id of 999 fails and 1000 passes. The portfolio id is checked
		// before the options id.
		if(getPortfolioId() == null) throw new MaxLengthException(this, "portfolioID", BoErrorType.REQUIRED);
		if(getPortfolioId() < 1000L) throw new MaxLengthException(this, "portfolioID", BoErrorType.REQUIRED);
		if(getWfpfAnnotOptionsId() == null) throw new MaxLengthException(this, "wfpfannotoptionsID", BoErrorType.REQUIRED);
		if(getWfpfAnnotOptionsId() < 1000L) throw new MaxLengthException(this, "wfpfannotoptionsID", BoErrorType.REQUIRED);
	}

	@Override
	public boolean isIdentifiable() {
		return false;
	}
	
	/**
	 * Comma-separated, lower-case names of the two key columns, options id first.
	 */
	@Override
	public String getIdName() {
		return "wfpfannotoptionsid,portfolioid";
	}
	
	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}
	
	public Long getPortfolioId() {
		return portfolioId;
	}
	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}
	public Long getWfpfAnnotOptionsId() {
		return wfpfAnnotOptionsId;
	}
	public void setWfpfAnnotOptionsId(Long wfpfAnnotOptionsId) {
		this.wfpfAnnotOptionsId = wfpfAnnotOptionsId;
	}
	

}
