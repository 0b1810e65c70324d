package welroren.secsignerext;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.SharedAccess;

/**
 * What an accessor may do with a portal folder: full access as owner, the rights a shared access
 * grants, or no access at all.
 */
public final class AccessFlags implements Serializable {

	private static final long serialVersionUID = 20261217001L;

	@NotNull
	private final PortalFolderAccessor accessor;
	private final boolean fullAccess;
	private final boolean read;
	private final boolean write;
	private final boolean upload;
	private final boolean download;
	private final boolean share;
	private final boolean delete;

	private AccessFlags(@NotNull PortalFolderAccessor accessor, boolean fullAccess, boolean read, boolean write,
			boolean upload, boolean download, boolean share, boolean delete) {
		this.accessor = Objects.requireNonNull(accessor, "Cannot create access flags. Accessor is null.");
		this.fullAccess = fullAccess;
		this.read = read;
		this.write = write;
		this.upload = upload;
		this.download = download;
		this.share = share;
		this.delete = delete;
	}

	/** The accessor may do nothing with the folder. */
	@NotNull
	public static AccessFlags noAccess(@NotNull PortalFolderAccessor accessor) {
		return new AccessFlags(accessor, false, false, false, false, false, false, false);
	}

	/** The accessor owns the folder and may do everything with it. */
	@NotNull
	public static AccessFlags fullAccess(@NotNull PortalFolderAccessor accessor) {
		return new AccessFlags(accessor, true, true, true, true, true, true, true);
	}

	/** The rights the shared access grants; a right the share leaves unset is not granted. */
	@NotNull
	public static AccessFlags fromSharedAccess(@NotNull PortalFolderAccessor accessor, @NotNull SharedAccess access) {
		Objects.requireNonNull(access, "Cannot create access flags. Shared access is null.");
		return new AccessFlags(accessor, false,
				Boolean.TRUE.equals(access.getCanRead()),
				Boolean.TRUE.equals(access.getCanWrite()),
				Boolean.TRUE.equals(access.getCanUpload()),
				Boolean.TRUE.equals(access.getCanDownload()),
				Boolean.TRUE.equals(access.getCanInvite()),
				Boolean.TRUE.equals(access.getCanDelete()));
	}

	@NotNull
	public PortalFolderAccessor getAccessor() {
		return accessor;
	}

	public boolean hasFullAccess() {
		return fullAccess;
	}

	public boolean canRead() {
		return read;
	}

	public boolean canWrite() {
		return write;
	}

	public boolean canUpload() {
		return upload;
	}

	public boolean canDownload() {
		return download;
	}

	public boolean canShare() {
		return share;
	}

	public boolean canDelete() {
		return delete;
	}

	@Override
	public String toString() {
		return "AccessFlags[full=" + fullAccess + ", read=" + read + ", write=" + write + ", upload=" + upload
				+ ", download=" + download + ", share=" + share + ", delete=" + delete + "]";
	}
}
