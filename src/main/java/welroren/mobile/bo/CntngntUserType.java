package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Definition eines Benutzertyps für Signaturkontingente
 */
@SuppressWarnings("unused")
public class CntngntUserType extends Entity {

	private static final long serialVersionUID = 20250715001L;

	protected Long orgId;

	protected String titleGerman;

	protected String titleEnglish;

	/**
	 * This field backs the overridden getName and setName, and it is the value printed by
	 * toString.
	 */
	protected String name;

	protected Long orderby;

	/**
	 * A Boolean wrapper; null is kept as is and printed as null.
	 */
	protected Boolean usesStarterCntgngt;

	/**
	 * The order here is not the declaration order, because name comes before the titles.
	 * defAttributes() exposes this list as written.
	 */
	private static final String[] attributeNames =
	{
        "orgId", "name", "titleGerman", "titleEnglish", "orderby", "usesStarterCntgngt"
    };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	/**
	 * Erhalte orgId
	 *
	 * @return orgId
	 */
	public Long getOrgId() {
		return orgId;
	}

	/**
	 * Setze orgId
	 *
	 * @param orgId
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * Erhalte name
	 *
	 * @return name
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Setze name
	 *
	 * @param name
	 */
	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Erhalte orderby
	 *
	 * @return orderby
	 */
	public Long getOrderby() {
		return orderby;
	}

	/**
	 * Setze orderby
	 *
	 * @param orderby
	 */
	public void setOrderby(Long orderby) {
		this.orderby = orderby;
	}

	/**
	 * Erhalte titleGerman
	 *
	 * @return titleGerman
	 */
	public String getTitleGerman() {
		return titleGerman;
	}

	/**
	 * Setze titleGerman
	 *
	 * @param titleGerman
	 */
	public void setTitleGerman(String titleGerman) {
		this.titleGerman = titleGerman;
	}

	/**
	 * Erhalte titleEnglish
	 *
	 * @return titleEnglish
	 */
	public String getTitleEnglish() {
		return titleEnglish;
	}

	/**
	 * Setze titleEnglish
	 *
	 * @param titleEnglish
	 */
	public void setTitleEnglish(String titleEnglish) {
		this.titleEnglish = titleEnglish;
	}

	/**
	 * Erhalte usesStarterCntgngt
	 *
	 * @return usesStarterCntgngt
	 */
	public Boolean getUsesStarterCntgngt() {
		return usesStarterCntgngt;
	}

	/**
	 * Setze usesStarterCntgngt
	 *
	 * @param usesStarterCntgngt
	 */
	public void setUsesStarterCntgngt(Boolean usesStarterCntgngt) {
		this.usesStarterCntgngt = usesStarterCntgngt;
	}

	@Override
	public String toString() {

		// Null fields are appended as the text null, so a missing name prints as name='null'.
		StringBuilder builder = new StringBuilder();

		builder.append("CntngntUserType{");
		builder.append("orgId=").append(orgId);
		builder.append(", titleGerman='").append(titleGerman).append('\'');
		builder.append(", titleEnglish='").append(titleEnglish).append('\'');
		builder.append(", name='").append(name).append('\'');
		builder.append(", orderby=").append(orderby);
		builder.append(", usesStarterCntgngt=").append(usesStarterCntgngt);
		builder.append(", id=").append(id);
		builder.append('}');

		return builder.toString();
	}
}
