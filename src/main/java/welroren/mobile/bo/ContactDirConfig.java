/*
 * Stores one named text setting of an organisation's contact directory, keyed by organisation id
 * and setting name together. validate limits the setting's name and value to 255 characters before
 * the record is used.
 */
package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.DirConfigEntry;
import welroren.secsignerext.MaxLengthException;

/**
 * BO für die Konfiguration der Kontaktverzeichnis-Einstellungen
 */
@SuppressWarnings("unused")
public class ContactDirConfig extends BusinessObject implements DirConfigEntry {

	private static final long serialVersionUID = 20250903001L;

	/**
	 * Only orgId and value are declared here; name is read through the inherited getName.
	 */
	private static final String[] attributeNames =
			{
					"orgId", "name", "value", "modifiedBy", "dateChanged"
			};

	private Long orgId;

	private String value;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate() throws MaxLengthException {
		// The base checks run first, so a failure there is reported before any length problem
		// found here.
		super.validate();
		// name goes through the required-length check, value only through the maximum-length
		// check, both with a limit of 255.
		checkRequiredLength("name", getName(), 255);
		checkMaxLength("value", getValue(), 255);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getIdName() {
		// The composite key has no spaces. Two settings with the same name in different
		// organisations stay distinct.
		return "orgId,name";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}

	@Override
	public boolean isIdentifiable() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * Erhalte value
	 *
	 * @return value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setValue(String value) {
		this.value = value;
	}
}
