/*
 * Turns a portal folder business object into a transfer object tree in one pass. Scalar fields are
 * copied directly, the label comes from LabelTo, and each child collection is mapped element by
 * element with its own factory, sub-folders by recursion into the same method. Permissions are not
 * filled by the factory and arrive only through setPermissions.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalFolder;

public class PortalFolderTo extends BaseTransferObject
{
	private static final long serialVersionUID = 3408995371939404502L;
	private String name;
	private String description;
	private Long folderId;
	private Long parentId;
	private Long ownerId;
	private Long createdAt;
	private Long updatedAt;
	private Date createdDate;
	private Date modifiedDate;
	private Date deletedDate;
	private LabelTo label;
	private Integer sortOrder;
	private List<PortalFolderTo> subFolders;
	private List<ByteCodec> messages;
	private List<PortalNoteTo> notes;
	private List<FolderStatusHistory> attachments;
	private List<SharedItem> tags;
	private SharedAccessInfo permissions;

	/**
	 * portalFolder must be non-null, and a folder whose getLabelTypeId returns null makes
	 * LabelTo.create throw NullPointerException.
	 */
	@NotNull
	public static PortalFolderTo fromPortalFolder(PortalFolder portalFolder) {
		PortalFolderTo folderTo = new PortalFolderTo();
		folderTo.name = portalFolder.getName();
		folderTo.description = portalFolder.getDescription();
		folderTo.folderId = portalFolder.getId();
		folderTo.parentId = portalFolder.getParentId();
		folderTo.ownerId = portalFolder.getOwner();
		folderTo.createdDate = portalFolder.getDateCreated();
		folderTo.createdAt = portalFolder.getCreatedBy();
		folderTo.modifiedDate = portalFolder.getDateChanged();
		folderTo.updatedAt = portalFolder.getModifiedBy();
		folderTo.deletedDate = portalFolder.getDateDeleted();
		folderTo.label = LabelTo.fromTypeId(portalFolder.getLabelTypeId());
		folderTo.sortOrder = portalFolder.getSortOrder();
		// convertList turns a null collection into an empty list, so after this factory each of
		// the five lists is non-null; a folder with two sub-folders that each hold one more folder
		// leads to four recursive calls below the root.
		folderTo.subFolders = convertList(portalFolder.getSubFolders(), PortalFolderTo::fromPortalFolder);
		folderTo.messages = BaseTransferObject.convertList(portalFolder.getDocuments(), ByteCodec::fromAttachment);
		folderTo.notes = BaseTransferObject.convertList(portalFolder.getNotes(), PortalNoteTo::fromPortalNote);
		folderTo.attachments = BaseTransferObject.convertList(portalFolder.getStatusHistory(), FolderStatusHistory::fromHistory);
		folderTo.tags = BaseTransferObject.convertList(portalFolder.getSharedAccesses(), SharedItem::fromSharedAccess);
		return folderTo;
	}

	public Long getFolderId() {
		return folderId;
	}

	public List<PortalFolderTo> getSubFolders() {
		return subFolders;
	}

	public List<ByteCodec> getMessages() {
		return messages;
	}

	public void setPermissions(SharedAccessInfo permissions) {
		this.permissions = permissions;
	}
}
