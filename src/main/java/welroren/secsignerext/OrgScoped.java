package welroren.secsignerext;

import java.util.Date;

/**
 * A named setting of one organisation, stored as one row per setting (e.g. a dashboard setting):
 * what OrgConfigInheritance.saveSettingEntry sets on a new entry.
 */
public interface OrgScoped {

	void setOrgId(Long orgId);

	void setName(String name);

	/** The value as given (saveSettingEntry passes a Long); stored as the entry's text. */
	void setValue(Object value);

	void setModifiedDate(Date modifiedDate);
}
