/*
 * Turns a stored FolderStatusHstry row into a read-only transfer object for the client. The class
 * has no setters, so its fields get their values only through fromHistory. fromHistory copies each
 * entity value one to one and stores the portal folder id as folderId.
 */
package welroren.secsignerext;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.FolderStatusHstry;

/**
 * One recorded change of a portal folder as the client sees it: what changed (type, detail and
 * changed element), when and by whom.
 */
public class FolderStatusHistory extends BaseTransferObject {

	/**
	 * Fixed serial version for the serialized form; change it only when that form changes
	 * incompatibly.
	 */
	private static final long serialVersionUID = 20261217001L;

	private Long folderId;
	private Long parentFolderId;
	private String name;
	private Long statusChangeBy;
	private Date statusChangeDate;
	private Long changeTypeId;
	private String changeDetail;
	private Long changedElemId;

	@NotNull
	public static FolderStatusHistory fromHistory(@NotNull FolderStatusHstry history) {
		// Every field is a boxed Long, a String or a Date, so any value left unset on the entity
		// stays null here.
		FolderStatusHistory to = new FolderStatusHistory();
		to.folderId = history.getPortalFolderId();
		to.parentFolderId = history.getParentFolderId();
		to.name = history.getName();
		to.statusChangeBy = history.getStatusChangeBy();
		to.statusChangeDate = history.getStatusChangeDate();
		to.changeTypeId = history.getChangeTypeId();
		to.changeDetail = history.getChangeDetail();
		to.changedElemId = history.getChangedElemId();
		return to;
	}

	public Long getFolderId() {
		return folderId;
	}

	public Long getParentFolderId() {
		return parentFolderId;
	}

	public String getName() {
		return name;
	}

	public Long getStatusChangeBy() {
		return statusChangeBy;
	}

	public Date getStatusChangeDate() {
		return statusChangeDate;
	}

	public Long getChangeTypeId() {
		return changeTypeId;
	}

	public String getChangeDetail() {
		return changeDetail;
	}

	public Long getChangedElemId() {
		return changedElemId;
	}
}
