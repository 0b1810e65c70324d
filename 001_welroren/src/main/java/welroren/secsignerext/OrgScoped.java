package welroren.secsignerext;

import java.util.Date;

/**
 * A named setting of one organisation, stored as one row per setting (e.g. a dashboard setting):
 * what OrgConfigInheritance.saveSettingEntry sets on a new entry.
 */
public interface OrgScoped {

	void setOrgId(Long orgId);

	void setName(String name);

	void setValue(Long value);

	void setModifiedDate(Date modifiedDate);
}
