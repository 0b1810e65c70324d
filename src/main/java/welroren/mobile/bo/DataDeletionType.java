/*
 * Describes one kind of data deletion by its description text alone. validate requires that text
 * to be present and no longer than 125 characters.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * BO für Bezeichnungen/Beschreibung der Typen von Daten, die nach Datenschutzgesetzgebung gelöscht werden, z.B. Pseudonymisierung, vollständiges Löschen,....
 */
@SuppressWarnings("unused")
public class DataDeletionType extends BusinessObject {

	private static final long serialVersionUID = 20240321001L;

	private static final String[] attributeNames =
			{
					"Description"
			};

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
		// Only the description is checked here; no base validation runs before it.
		String description = getDescription();
		if (description == null)
		{
			throw new MaxLengthException(this, "Description", BoErrorType.REQUIRED);
		}

		// Length counts UTF-16 chars: a 125-character description passes and 126 fails with
		// TOO_LONG.
		if (description.length() > 125) {
			throw new MaxLengthException(this, "Description", BoErrorType.TOO_LONG);
		}
	}
}
