package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Attributes of the Business Object file
 */
public class GlobalFolderConf extends BusinessObject {

	private static final long serialVersionUID=202507210001L;

	private static final String[] attributeNames={
		"globalFolderId","name","description","orgId","dateCreated","createdBy","dateChanged","modifiedBy",
		"canRead","canWrite","canDelete","canUpload","canDownload"};

	private Long globalFolderId;
	private String description;
	private Long orgId;
	private Date dateCreated;
	private Long createdBy;
	private Date dateChanged;
	private Long modifiedBy;

	/**
	 * globalFolderId, not the inherited id, is the id column for this configuration.
	 */
	@Override
	public String getIdName() {
		return "globalFolderId";
	}

	/**
	 * @return false
	 */
	@Override
	public boolean isSimpleIdentifiable() {
		// Returns false, so the object is not treated as simply identified by the inherited id.
		return false;
	}

	/**
	 * Attributes like dates etc, needs validation to persist only valid objects
	 * @throws MaxLengthException
	 */
	@Override
	public void validate()
		throws MaxLengthException {
		// globalFolderId and orgId must be set before validation, and name must be present with at
		// most 255 characters.
		checkNotNull("globalFolderId",getGlobalFolderId());
		checkNotNull("orgId",getOrgId());
		checkRequiredLength("name",getName(),255);
	}

	/**
	 * Returns the persisted attribute names.
	 * @return the attribute names
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * @return the globalFolderId
	 */
	public Long getGlobalFolderId() {
		return globalFolderId;
	}
	
	/**
	 * @return the description string
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description string
	 * @param description the description
	 */
	@Override
	public void setDescription(String description) {
		this.description=description;
	}
	
	/**
	 * @return the orgId
	 */
	public Long getOrgId() {
		return orgId;
	}

	/**
	 * @return the dateCreated
	 */
	@Override
	public Date getCreatedDate() {
		// The inherited audit accessors are redirected to this class's own fields: created date
		// and refId hold dateCreated and createdBy.
		return dateCreated;
	}

	/**
	 * Sets the dateCreated
	 * @param dateCreated the dateCreated
	 */
	@Override
	public void setCreatedDate(Date dateCreated) {
		this.dateCreated=dateCreated;
	}

	/**
	 * @return the ID of the user that created this globalfolderconf
	 */
	@Override
	public Long getRefId() {
		return createdBy;
	}

	/**
	 * Sets the refId (=createdBy)
	 * @param createdBy the ref-id
	 */
	@Override
	public void setRefId(Long createdBy) {
		this.createdBy=createdBy;
	}

	/**
	 * @return the dateChanged
	 */
	@Override
	public Date getModifiedDate() {
		return dateChanged;
	}

	/**
	 * Sets the dateChanged
	 * @param dateChanged the dateChanged
	 */
	@Override
	public void setModifiedDate(Date dateChanged) {
		this.dateChanged=dateChanged;
	}

	/**
	 * Returns the modifiedBy
	 * @return the modifiedBy
	 */
	@Override
	public Long getBatchId() {
		// modifiedBy is exposed through the inherited batch-id accessors, so getBatchId on this
		// class returns the last modifier's id.
		return modifiedBy;
	}

	/**
	 * Sets the modifiedBy
	 * @param modifiedBy the modifiedBy
	 */
	@Override
	public void setBatchId(Long modifiedBy) {
		this.modifiedBy=modifiedBy;
	}

	/**
	 * @return the name and id
	 */
	@Override
	public String toString() {
		// This uses the inherited id, not globalFolderId. A folder named Archive with id 42 prints
		// "Archive(id:42)", and unset values print as "null".
		return getName()+"(id:"+getId()+")";
	}

}
