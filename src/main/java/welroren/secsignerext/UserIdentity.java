package welroren.secsignerext;

import java.util.List;
import java.util.Objects;

/**
 * A single user as an access point: a notification addressed to it reaches that user only.
 */
public final class UserIdentity implements AccessPoint {

	private final Long userId;

	public UserIdentity(Long userId) {
		this.userId = Objects.requireNonNull(userId, "User id is required and cannot be null.");
	}

	public Long getUserId() {
		return userId;
	}

	@Override
	public List<Long> getUserIds() {
		return List.of(userId);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UserIdentity && userId.equals(((UserIdentity) o).userId);
	}

	@Override
	public int hashCode() {
		return userId.hashCode();
	}

	@Override
	public String toString() {
		return "user " + userId;
	}
}
