package welroren.secsignerext;

import java.util.Objects;
import java.util.Optional;

/**
 * Key of the object a notification is bound to, such as "SHARED_ACCESS_RESSOURCE:42". It is stored
 * with the notification and used to delete all notifications of a deleted object.
 */
public final class ResourceKeyFactory {

	private final ResourceKind kind;
	private final Long id;

	private ResourceKeyFactory(ResourceKind kind, Long id) {
		this.kind = Objects.requireNonNull(kind, "Resource kind is required.");
		this.id = Objects.requireNonNull(id, "Resource id is required.");
	}

	public static ResourceKeyFactory create(ResourceKind kind, Long id) {
		return new ResourceKeyFactory(kind, id);
	}

	/**
	 * Reads a key written by toString; anything else gives empty.
	 */
	public static Optional<ResourceKeyFactory> parse(String key) {
		if (key == null) {
			return Optional.empty();
		}
		int colon = key.lastIndexOf(':');
		try {
			return Optional.of(new ResourceKeyFactory(ResourceKind.valueOf(key.substring(0, colon)),
					Long.valueOf(key.substring(colon + 1))));
		} catch (RuntimeException e) {
			Logger.logWarning("Ignoring invalid resource key '" + key + "'.");
			return Optional.empty();
		}
	}

	public ResourceKind getKind() {
		return kind;
	}

	public Long getId() {
		return id;
	}

	@Override
	public String toString() {
		return kind.name() + ":" + id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ResourceKeyFactory && ((ResourceKeyFactory) o).kind == kind
				&& ((ResourceKeyFactory) o).id.equals(id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(kind, id);
	}
}
