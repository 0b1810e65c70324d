package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

/**
 * An in-app notice for one user of one org (or for the users of an access point). Subclasses keep their values as parameters (a map of
 * strings and numbers stored as JSON) and render text, push message and action from them with the
 * org's theme texts. Two notifications are equal when type, user, org and key parameters match;
 * the periodic check uses this to keep notices that are still reported.
 */
public abstract class Notification2 {

	private Long id;
	private final Long userId;
	private final Long orgId;
	private final Optional<AccessPoint> accessPoint;
	private final Optional<ResourceKeyFactory> resourceKey;
	private final Map<String, Object> params;
	private final boolean periodic;
	private String details;
	private Date dateCreated;
	private Date readDate;

	protected Notification2(@NotNull Long userId, @NotNull Long orgId, @NotNull Optional<AccessPoint> accessPoint,
			@NotNull Optional<ResourceKeyFactory> resourceKey, Map<String, Object> params, boolean periodic) {
		this.userId = userId;
		this.orgId = Objects.requireNonNull(orgId, "Org id is required and cannot be null.");
		this.accessPoint = accessPoint;
		this.resourceKey = resourceKey;
		this.params = params == null ? new HashMap<>() : new HashMap<>(params);
		this.periodic = periodic;
		this.dateCreated = new Date();
	}

	protected Notification2(@NotNull Long userId, @NotNull Long orgId, Map<?, ?> params, boolean periodic) {
		this(userId, orgId, Optional.empty(), Optional.empty(), copyParams(params), periodic);
	}

	/**
	 * For a notification of an access point rather than of one user: each user of the access point
	 * gets an own copy (HasAccessPoint.copyForUser).
	 */
	protected Notification2(@NotNull AccessPoint accessPoint, @NotNull Long orgId,
			@NotNull Optional<ResourceKeyFactory> resourceKey, Map<String, Object> params, boolean periodic) {
		this(null, orgId, Optional.of(accessPoint), resourceKey, params, periodic);
	}

	private static Map<String, Object> copyParams(Map<?, ?> params) {
		Map<String, Object> copy = new HashMap<>();
		if (params != null) {
			params.forEach((k, v) -> copy.put(String.valueOf(k), v));
		}
		return copy;
	}

	// ---------------------------------------------------------------- rendering

	/** The text shown to the reader, from the org's theme texts in the reader's language. */
	public abstract StringBuilder buildText(Locale locale, OrgTheme orgTheme);

	/** The push message for the mobile app, or empty when the notice is not pushed. */
	public abstract Optional<PushMessage> buildPushMessage(Locale locale, OrgTheme orgTheme);

	/** What the reader can do with the notice. */
	public abstract Optional<NotificationAction> getAction();

	/** Who may see the notice. */
	public abstract NotificationRestrictions getRestrictions();

	public boolean isAdminNotification() {
		return false;
	}

	public boolean isImportant() {
		return false;
	}

	/**
	 * Parameters compared by equals. By default all of them.
	 */
	public List<String> getKeyParams() {
		return new ArrayList<>(params.keySet());
	}

	/**
	 * Makes a theme text usable as push title: markup is removed and white space collapsed.
	 */
	protected String formatTitle(String title) {
		if (title == null) {
			return "";
		}
		return title.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
	}

	public boolean isApplicable(NotificationFilter filter) {
		return getRestrictions().isApplicable(filter);
	}

	// ---------------------------------------------------------------- parameters

	protected Optional<String> getStringParam(String key) {
		return Optional.ofNullable(params.get(key)).map(Object::toString);
	}

	/**
	 * Numbers come back from JSON as Long, Integer or Double, or as text; all are read as long.
	 */
	protected Optional<Long> getLongParam(String key) {
		Object value = params.get(key);
		if (value instanceof Number) {
			return Optional.of(((Number) value).longValue());
		}
		if (value instanceof String) {
			try {
				return Optional.of(Long.valueOf(((String) value).trim()));
			} catch (NumberFormatException e) {
				Logger.logWarning("Notification parameter " + key + " is not a number: " + value);
			}
		}
		return Optional.empty();
	}

	protected void setParam(String key, Object value) {
		params.put(key, value);
	}

	/** A copy of the parameters, sorted by key. */
	public Map<String, Object> getParams() {
		return new TreeMap<>(params);
	}

	void replaceParams(Map<String, Object> stored) {
		params.clear();
		params.putAll(stored);
	}

	// ---------------------------------------------------------------- state

	public Long getId() {
		return id;
	}

	void setId(Long id) {
		this.id = id;
	}

	public Long getUserId() {
		return userId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public NotificationType2 getType() {
		return NotificationType2.fromCode(getClass().getSimpleName());
	}

	/** Type code and id, for log messages. */
	public String getName() {
		return getClass().getSimpleName() + (id == null ? "" : " " + id);
	}

	public boolean isPeriodic() {
		return periodic;
	}

	public Optional<AccessPoint> findAccessPoint() {
		return accessPoint;
	}

	public Optional<ResourceKeyFactory> findResourceKey() {
		return resourceKey;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Date getReadDate() {
		return readDate;
	}

	void setReadDate(Date readDate) {
		this.readDate = readDate;
	}

	public boolean isRead() {
		return readDate != null;
	}

	public void markAsRead() {
		if (readDate == null) {
			readDate = new Date();
		}
	}

	public String getDetails() {
		return details;
	}

	public boolean hasDetails() {
		return details != null;
	}

	/**
	 * Takes over the details reported now; returns this notification for saving.
	 */
	public Notification2 withDetails(String details) {
		this.details = details;
		return this;
	}

	// ---------------------------------------------------------------- identity

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		Notification2 other = (Notification2) o;
		if (!Objects.equals(userId, other.userId) || !Objects.equals(orgId, other.orgId)) {
			return false;
		}
		for (String key : getKeyParams()) {
			if (!Objects.equals(getStringParam(key), other.getStringParam(key))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass().getSimpleName(), userId, orgId);
	}
}
