/*
 * Permalink configuration of an organisation: a permalink text and the organisation id, both
 * reported as attributes.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

public class PermalinkConf extends BusinessObject {

	private static final long serialVersionUID = 20241002001L;

	/**
	 * id is not in this list; it is set through setId6.
	 */
	private static final String[] attributeNames = { "permalink", "orgId" };

	private String permalink;
	private Long orgId;
	
	
	public PermalinkConf() {
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}


	/**
	 * Writes the inherited id field directly with the given value, null included.
	 */
	public void setId6(Long id) {
		this.id = id;	
	}
	
	public String getPermalink() {
		return permalink;
	}

	public void setPermalink(String permalink) {
		this.permalink = permalink;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
