/*
 * Holds one use-case setting of a directory: the directory id, the use-case number, an active
 * flag, the group users need and the mapping string. A row is identified by the pair of directory
 * id and use-case number, and validate requires both to be set. ExtLdapDir reads these rows to
 * answer its use-case queries.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A use case an LDAP directory serves, with the group users need and the base DNs searched.
 */
public class ExtLdapUseCase extends Entity {
	private static final long serialVersionUID = 20261217061L;

	private static final String[] attributeNames = {
		"extLdapDirId",
		"useCaseId",
		"active",
		"requiredUserGroup",
		"autoGroupMapping",
	};

	private Long extLdapDirId;
	/**
	 * An Integer rather than a Long. ExtLdapDir compares it by intValue with its int UC_ constants
	 * and skips rows where it is null.
	 */
	private Integer useCaseId;
	private Boolean active;
	private String requiredUserGroup;
	private String autoGroupMapping;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getIdName() {
		return "extLdapDirId,useCaseId";
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("extLdapDirId", getExtLdapDirId());
		checkNotNull("useCaseId", getUseCaseId());
		checkMaxLength("requiredUserGroup", getRequiredUserGroup(), 1024);
		// The mapping may have up to 4000 characters and the required group up to 1024; neither
		// field is required.
		checkMaxLength("autoGroupMapping", getAutoGroupMapping(), 4000);
	}

	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}

	public Long getExtLdapDirId() {
		return extLdapDirId;
	}

	public void setExtLdapDirId(Long extLdapDirId) {
		this.extLdapDirId = extLdapDirId;
	}

	public Integer getUseCaseId() {
		return useCaseId;
	}

	public void setUseCaseId(Integer useCaseId) {
		this.useCaseId = useCaseId;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getRequiredUserGroup() {
		return requiredUserGroup;
	}

	public void setRequiredUserGroup(String requiredUserGroup) {
		this.requiredUserGroup = requiredUserGroup;
	}

	public String getAutoGroupMapping() {
		return autoGroupMapping;
	}

	public void setAutoGroupMapping(String autoGroupMapping) {
		this.autoGroupMapping = autoGroupMapping;
	}
}
