/*
 * Holds an immutable request to collect contact directory entries for one owner org and user,
 * limited to one entry, group or directory, or to all of them. Each public factory fixes the mode
 * and passes only the id that mode needs. The private constructor checks the mode, then the id
 * combination, then the two required ids, so a wrong combination throws before any field is set.
 * The getters only read the fields.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Query object for collecting contact directory entries.
 */
public final class ContactDirEntryCollectorQuery {

	/**
	 * Required; the constructor throws NullPointerException on null.
	 */
	@NotNull private final Long ownerOrgId;
	@NotNull private final Long userId;
	@NotNull private final ContactDirQueryMode mode;
	/**
	 * Non-null only in DIRECTORY mode, null in every other mode.
	 */
	@Nullable private final Long directoryId;
	/**
	 * Non-null only in ENTRY mode.
	 */
	@Nullable private final Long entryId;
	/**
	 * Non-null only in GROUP mode.
	 */
	@Nullable private final Long groupId;

	private ContactDirEntryCollectorQuery(@NotNull Long ownerOrgId, @NotNull Long userId, @Nullable Long directoryId,
			@Nullable Long entryId, @Nullable Long groupId, @NotNull ContactDirQueryMode mode) {
		this.mode = Objects.requireNonNull(mode, "ContactDirEntryCollectorQuery: mode must not be null");
		// The id check runs before the owner and user checks, so forEntry(org, user, null) reports
		// "ENTRY mode: entryId must not be null" even if the owner is also null.
		checkIdsMatchMode(directoryId, entryId, groupId, mode);
		this.ownerOrgId = Objects.requireNonNull(ownerOrgId);
		this.userId = Objects.requireNonNull(userId);
		this.directoryId = directoryId;
		this.entryId = entryId;
		this.groupId = groupId;
	}

	private static void checkIdsMatchMode(@Nullable Long directoryId, @Nullable Long entryId, @Nullable Long groupId,
			@NotNull ContactDirQueryMode mode) {
		Objects.requireNonNull(mode, "checkIfSetModeMatchesSetIds: mode must not be null");

		// Each case needs the id that belongs to its mode and rejects the other two. ALL rejects
		// all three, so a mode and its ids can never disagree.
		switch(mode) {
			case ENTRY:	{
				Objects.requireNonNull(entryId, "ENTRY mode: entryId must not be null");
				if (directoryId != null) {
					throw new IllegalArgumentException("ENTRY mode: directoryId must be null");
				}
				if (groupId != null) {
					throw new IllegalArgumentException("ENTRY mode: groupId must be null");
				}
				break;
			}
			case GROUP: {
				Objects.requireNonNull(groupId, "GROUP mode: groupId must not be null");
				if (directoryId != null) {
					throw new IllegalArgumentException("GROUP mode: directoryId must be null");
				}
				if (entryId != null) {
					throw new IllegalArgumentException("GROUP mode: entryId must be null");
				}
				break;
			}
			case DIRECTORY: {
				Objects.requireNonNull(directoryId, "DIRECTORY mode: directoryId must not be null");
				if (entryId != null) {
					throw new IllegalArgumentException("DIRECTORY mode: entryId must be null");
				}
				if (groupId != null) {
					throw new IllegalArgumentException("DIRECTORY mode: groupId must be null");
				}
				break;
			}
			case ALL: {
				if (directoryId != null) {
					throw new IllegalArgumentException("ALL mode: directoryId must be null");
				}
				if (entryId != null) {
					throw new IllegalArgumentException("ALL mode: entryId must be null");
				}
				if (groupId != null) {
					throw new IllegalArgumentException("ALL mode: groupId must be null");
				}
				break;
			}
			// Reached only if ContactDirQueryMode gains a constant without a case here.
			default:
				throw new IllegalStateException("Unknown mode: " + mode);
		}
	}

	/**
	 * Sets no ids, so the query is bounded only by owner org and user.
	 */
	@NotNull
	public static ContactDirEntryCollectorQuery forAll(@NotNull Long ownerOrgId, @NotNull Long userId) {
		return new ContactDirEntryCollectorQuery(ownerOrgId, userId, null, null, null, ContactDirQueryMode.ALL);
	}

	@NotNull
	public static ContactDirEntryCollectorQuery forEntry(@NotNull Long ownerOrgId, @NotNull Long userId, @NotNull Long entryId) {
		return new ContactDirEntryCollectorQuery(ownerOrgId, userId, null, entryId, null, ContactDirQueryMode.ENTRY);
	}

	@NotNull
	public static ContactDirEntryCollectorQuery forDirectory(@NotNull Long ownerOrgId, @NotNull Long userId,
			@NotNull Long directoryId) {
		return new ContactDirEntryCollectorQuery(ownerOrgId, userId, directoryId, null, null, ContactDirQueryMode.DIRECTORY);
	}

	@NotNull
	public static ContactDirEntryCollectorQuery forGroup(@NotNull Long ownerOrgId, @NotNull Long userId, @NotNull Long groupId) {
		return new ContactDirEntryCollectorQuery(ownerOrgId, userId, null, null, groupId, ContactDirQueryMode.GROUP);
	}

	@NotNull
	public Long getOwnerOrgId() {
		return ownerOrgId;
	}

	@NotNull
	public Long getUserId() {
		return userId;
	}

	@Nullable
	public Long getDirectoryId() {
		return directoryId;
	}

	@Nullable
	public Long getEntryId() {
		return entryId;
	}

	@Nullable
	public Long getGroupId() {
		return groupId;
	}

	@NotNull
	public ContactDirQueryMode getMode() {
		return mode;
	}
}
