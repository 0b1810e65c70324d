package welroren.secsignerext;

/**
 * The rights on a portal folder or document as the client sees and posts them (the permissions of
 * a share): read, write, delete, upload, download and invite (share further).
 */
public class AccessRights extends BaseTransferObject {

	private static final long serialVersionUID = 20261217001L;

	private Boolean canRead;
	private Boolean canWrite;
	private Boolean canDelete;
	private Boolean canUpload;
	private Boolean canDownload;
	private Boolean canInvite;

	public AccessRights() {
	}

	/** The rights the access flags of a folder grant. */
	public AccessRights(AccessFlags flags) {
		this.canRead = Boolean.valueOf(flags.canRead());
		this.canWrite = Boolean.valueOf(flags.canWrite());
		this.canDelete = Boolean.valueOf(flags.canDelete());
		this.canUpload = Boolean.valueOf(flags.canUpload());
		this.canDownload = Boolean.valueOf(flags.canDownload());
		this.canInvite = Boolean.valueOf(flags.canShare());
	}

	public Boolean getCanRead() {
		return canRead;
	}

	public void setCanRead(Boolean canRead) {
		this.canRead = canRead;
	}

	public Boolean getCanWrite() {
		return canWrite;
	}

	public void setCanWrite(Boolean canWrite) {
		this.canWrite = canWrite;
	}

	public Boolean getCanDelete() {
		return canDelete;
	}

	public void setCanDelete(Boolean canDelete) {
		this.canDelete = canDelete;
	}

	public Boolean getCanUpload() {
		return canUpload;
	}

	public void setCanUpload(Boolean canUpload) {
		this.canUpload = canUpload;
	}

	public Boolean getCanDownload() {
		return canDownload;
	}

	public void setCanDownload(Boolean canDownload) {
		this.canDownload = canDownload;
	}

	public Boolean getCanInvite() {
		return canInvite;
	}

	public void setCanInvite(Boolean canInvite) {
		this.canInvite = canInvite;
	}
}
