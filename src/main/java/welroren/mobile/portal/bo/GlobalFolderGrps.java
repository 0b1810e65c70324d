/*
 * Links one global folder to one generic user group as a persisted record. defAttributes names the
 * two stored columns, and validate rejects the record when either id is null. getIdName and
 * isSimpleIdentifiable together describe a key made of both ids rather than a single id.
 */
package welroren.mobile.portal.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;
import welroren.user.bo.GenericUserGroupMapping;

/**
 * Attributes of the Business Object file
 */
public class GlobalFolderGrps extends BusinessObject implements GenericUserGroupMapping {

	private static final long serialVersionUID=20250716001L;

	private static final String[] attributeNames={"GlobalFolderId","GenericUserGroupId"};

	private Long globalFolderId;
	private Long genericUserGroupId;

	public GlobalFolderGrps() {
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate()
		throws MaxLengthException {
		// The first null check that fails throws, so a record missing both ids reports only the
		// folder id.
		checkNotNull("GlobalFolderId",getGlobalFolderId());
		checkNotNull("GenericUserGroupId",getGenericUserGroupId());
	}

	@Override
	public String getIdName() {
		// Comma-separated pair, so the key is the combination of folder id and group id.
		return "globalFolderId,genericUserGroupId";
	}

	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}

	/**
	 * @return the globalFolderId
	 */
	public Long getGlobalFolderId() {
		return globalFolderId;
	}

	/**
	 * {@link GenericUserGroupMapping#getGenericUserGroupId()}
	 */
	@Override
	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	/**
	 * Set the genericUserGroupId
	 * @param genericUserGroupId
	 */
	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId=genericUserGroupId;
	}

}
