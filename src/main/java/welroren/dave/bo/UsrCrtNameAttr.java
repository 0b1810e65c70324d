package welroren.dave.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A name attribute (by OID) allowed in the subject of user certificates.
 */
public class UsrCrtNameAttr extends Entity {
	private static final long serialVersionUID = 20261217126L;

	private static final String[] attributeNames = {
		"oid",
		"name",
	};

	private String oid;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkRequiredLength("oid", getOid(), 255);
	}

	/** A pattern the query matches objects against. */
	private transient UsrCrtNameAttr searchCondition;

	/** Whether results are sorted ascending by name. */
	private transient boolean orderAscending;

	public void setSearchCondition(UsrCrtNameAttr searchCondition) {
		this.searchCondition = searchCondition;
	}

	public UsrCrtNameAttr getSearchCondition() {
		return searchCondition;
	}

	/**
	 * Sorts results ascending by name.
	 */
	public void setOrderAscending() {
		this.orderAscending = true;
	}

	public boolean isOrderAscending() {
		return orderAscending;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}
}
