package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.SharedAccess;

/**
 * A share of a portal folder or document as the client posts and sees it: to whom it goes (type
 * "user", "group" or "link"), what is shared and with which settings.
 */
public class SharedItem extends BaseTransferObject {

	private static final long serialVersionUID = 20261217001L;

	private Long shareId;
	private String type;
	private Long folderId;
	private Long documentId;
	private SharedAccessInfo accessInfo;

	/** The share as the client sees it; a share without user or group is a link. */
	@NotNull
	public static SharedItem fromSharedAccess(@NotNull SharedAccess access) {
		SharedItem item = new SharedItem();
		item.shareId = access.getId();
		item.type = access.getUserId() != null ? "user" : access.getGenericUserGroupId() != null ? "group" : "link";
		item.folderId = access.getPortalFolderId();
		item.documentId = access.getPortalDocumentId();
		SharedAccessInfo info = new SharedAccessInfo();
		info.setEmailAddress(access.getEmailAddress());
		info.setRetentionPeriod(access.getRetentionPeriod());
		AccessRights rights = new AccessRights();
		rights.setCanRead(access.getCanRead());
		rights.setCanWrite(access.getCanWrite());
		rights.setCanDelete(access.getCanDelete());
		rights.setCanUpload(access.getCanUpload());
		rights.setCanDownload(access.getCanDownload());
		rights.setCanInvite(access.getCanInvite());
		info.setRights(rights);
		item.accessInfo = info;
		return item;
	}

	public Long getShareId() {
		return shareId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getFolderId() {
		return folderId;
	}

	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}

	public Long getDocumentId() {
		return documentId;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	public SharedAccessInfo getAccessInfo() {
		return accessInfo;
	}

	public void setAccessInfo(SharedAccessInfo accessInfo) {
		this.accessInfo = accessInfo;
	}
}
