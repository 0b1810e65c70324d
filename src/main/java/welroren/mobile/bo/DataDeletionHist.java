package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;

/**
 * BO für History der Löschung von Kunden- bzw. Nutzerdaten nach Datenschutzgesetzgebung
 */
@SuppressWarnings("unused")
public class DataDeletionHist extends BusinessObject {

	private static final long serialVersionUID = 20240321001L;

	/**
	 * orgId has a setter only.
	 */
	private Long orgId;

	/**
	 * Held as a Long, not as a Date. This class does not fix a unit for it.
	 */
	private Long dateCreated;

	private Long dataDeletionTypeId;

	private Long numberOfDeletedEnt;
	
	/**
	 * The deleting user is stored as free text, not as a reference by id.
	 */
	private String deletedBy;

	private static final String[] attributeNames =
			{
					"orgId", "dateCreated", "dataDeletionTypeId", "numberOfDeletedEnt",
					"deletedBy"
			};

@Override
	public String[] defAttributes() {
		return attributeNames;
	}

public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * Erhalte dateCreated
	 *
	 * @return dateCreated
	 */
	public Long getDateCreated() {
		return dateCreated;
	}

	/**
	 * Setze dateCreated
	 *
	 * @param dateCreated
	 */
	public void setDateCreated(Long dateCreated) {
		this.dateCreated = dateCreated;
	}

	/**
	 * Erhalte dataDeletionTypeId
	 *
	 * @return dataDeletionTypeId
	 */
	public Long getDataDeletionTypeId() {
		return dataDeletionTypeId;
	}

	/**
	 * Setze dataDeletionTypeId
	 *
	 * @param dataDeletionTypeId
	 */
	public void setDataDeletionTypeId(Long dataDeletionTypeId) {
		this.dataDeletionTypeId = dataDeletionTypeId;
	}

	/**
	 * Erhalte numberOfDeletedEnt
	 *
	 * @return numberOfDeletedEnt
	 */
	public Long getNumberOfDeletedEnt() {
		return numberOfDeletedEnt;
	}

	/**
	 * Setze numberOfDeletedEnt
	 *
	 * @param numberOfDeletedEnt
	 */
	public void setNumberOfDeletedEnt(Long numberOfDeletedEnt) {
		this.numberOfDeletedEnt = numberOfDeletedEnt;
	}

	/**
	 * @return Name des Nutzers, der Daten gelöscht hat
	 */
	public String getDeletedBy() {
		return deletedBy;
	}
	
	/**
	 * @param deletedBy Name des Nutzers, der Daten gelöscht hat
	 */
	public void setDeletedBy(String deletedBy) {
		this.deletedBy = deletedBy;
	}
}
