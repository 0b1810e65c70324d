/*
 * Converts notifications to table rows and back. toEntity packs parameters, resource key and
 * details into a JSON content column next to id, org, user, type code and dates. fromEntity parses
 * that JSON and lets create build the subclass named by the type code from its parameters, then
 * puts the stored parameters and row state onto it. Any failure while reading a row is logged and
 * gives empty, so callers skip the row.
 */
package welroren.secsignerext;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import welroren.notifications.bo.Notification;

/**
 * Converts between notifications and their table rows. The row's content is JSON:
 * {"params": {...}, "resourceKey": "KIND:id", "details": "..."}; the type code names the class.
 */
public final class NotificationMapper {

	private NotificationMapper() {
	}

	public static Notification toEntity(Notification2 notification) {
		Map<String, Object> content = new LinkedHashMap<>();
		// getParams returns a key-sorted copy, so the JSON lists parameters in key order.
		content.put("params", notification.getParams());
		// The key is written only when present; when it is absent, fromEntity reads null and hands
		// that to ResourceKeyFactory.parse.
		notification.findResourceKey().ifPresent(key -> content.put("resourceKey", key.toString()));
		if (notification.hasDetails()) {
			content.put("details", notification.getDetails());
		}
		Notification entity = new Notification();
		entity.setId(notification.getId());
		entity.setOrgId(notification.getOrgId());
		entity.setUserIdId(notification.getUserId());
		entity.setNotificationType(notification.getType().getCode());
		entity.setContent(JsonWriter.toJson(content));
		entity.setDateCreated(notification.getDateCreated());
		entity.setReadDate(notification.getReadDate());
		return entity;
	}

	/**
	 * Rebuilds the notification of a row. Rows of unknown types or with unreadable content give
	 * empty (and a warning).
	 */
	@SuppressWarnings("unchecked")
	public static Optional<Notification2> fromEntity(Notification entity) {
		try {
			// A row without content is read as an empty object, so types that take no parameters,
			// such as INITIAL, still load.
			Map<String, Object> content = JsonParser.forText(entity.getContent() == null ? "{}" : entity.getContent()).toMap();
			// A missing or non-object params entry becomes an empty map; types that need
			// parameters then fail in text with IllegalArgumentException, which the catch below
			// handles.
			Map<String, Object> params = content.get("params") instanceof Map
					? (Map<String, Object>) content.get("params") : new LinkedHashMap<>();
			Optional<ResourceKeyFactory> key = ResourceKeyFactory.parse((String) content.get("resourceKey"));
			Optional<Notification2> restored = create(NotificationType2.fromCode(entity.getNotificationType()),
					entity.getUserIdId(), entity.getOrgId(), params, key);
			restored.ifPresent(n -> {
				// Overwrites whatever the constructor put into the parameters with the stored
				// ones, so the rebuilt notice compares and renders with exactly what was saved.
				n.replaceParams(params);
				n.setId(entity.getId());
				n.setDateCreated(entity.getDateCreated());
				n.setReadDate(entity.getReadDate());
				n.withDetails((String) content.get("details"));
			});
			if (restored.isEmpty()) {
				Logger.logWarning("Notification " + entity.getId() + " has the unknown type " + entity.getNotificationType());
			}
			return restored;
		} catch (JsonParseException | RuntimeException e) {
			Logger.logWarning("Notification " + entity.getId() + " cannot be read: " + e.getMessage());
			return Optional.empty();
		}
	}

	private static Optional<Notification2> create(NotificationType2 type, Long userId, Long orgId,
			Map<String, Object> params, Optional<ResourceKeyFactory> key) {
		if (type == null) {
			return Optional.empty();
		}
		// Each case reads the parameter names its subclass needs; only RESOURCE_ACCEPTED and
		// RESOURCE_REJECTED also take the resource key from the content, and the cases that take
		// an access point get an empty one.
		switch (type) {
		case ADMIN_CONFIG:
			return Optional.of(new AdminConfigNotification(userId, orgId));
		case CHANGELOG:
			return Optional.of(new ChangelogNotification(userId, orgId, Release.valueOf(text(params, ChangelogNotification.releaseKey))));
		case LICENCE_EXPIRY:
			// The expiry text must be in Instant.parse form, an ISO-8601 UTC timestamp; other text
			// throws DateTimeParseException, which fromEntity catches.
			return Optional.of(new LicenceExpiryNotification(userId, orgId, Instant.parse(text(params, "EXPIRY_DATE"))));
		case MAINTENANCE_EXPIRY:
			return Optional.of(new MaintenanceExpiryNotification(userId, orgId, Instant.parse(text(params, "EXPIRY_DATE"))));
		case PUSH_SETTINGS:
			return Optional.of(new PushSettingsNotification(userId, orgId, text(params, "PROPERTY")));
		case RESOURCE_ACCEPTED:
			return Optional.of(new ResourceAcceptedNotification(userId, orgId, Optional.empty(), key, resourceType(params),
					text(params, "RESSOURCE_NAME"), number(params, "RESSOURCE_ID"), text(params, "INVITEE_NAME")));
		case RESOURCE_REJECTED:
			return Optional.of(new ResourceRejectedNotification(userId, orgId, Optional.empty(), key, resourceType(params),
					text(params, "RESSOURCE_NAME"), number(params, "RESSOURCE_ID"), text(params, "INVITEE_NAME")));
		case SHARED_ACCESS_INVITATION:
			return Optional.of(new SharedAccessInvitationNotification(userId, orgId, Optional.empty(), resourceType(params),
					text(params, "RESSOURCE_NAME"), number(params, "RESSOURCE_ID"), text(params, "INVITER_NAME"),
					number(params, "INVITER_ID"), number(params, "SHARED_ACCESS_ID")));
		case INITIAL:
			return Optional.of(new InitialNotification(userId, orgId));
		case CERTIFICATE_EXPIRY:
			return Optional.of(new CertificateExpiryNotification(userId, orgId, text(params, "NAME"), Instant.parse(text(params, "END_DATE"))));
		case USER_LIMIT:
			return Optional.of(new UserLimitNotification(userId, orgId, number(params, "USERS"), number(params, "MAX_USERS")));
		case STORAGE_SPACE:
			return Optional.of(new StorageSpaceNotification(userId, orgId, number(params, "FREE_PERCENT")));
		case OPEN_SIGNATURES:
			return Optional.of(new OpenSignaturesNotification(userId, orgId, number(params, "COUNT")));
		case VERSION:
			return Optional.of(new VersionNotification(userId, orgId, text(params, "VERSION")));
		case SMTP_SIGN_CONFIG:
			return Optional.of(new SmtpSignConfigNotice(userId, orgId));
		case SMTP_CHECK_CONFIG:
			return Optional.of(new SmtpCheckConfigNotice(userId, orgId));
		case SMTP_INBOX_CONFIG:
			return Optional.of(new SmtpInboxConfigNotice(userId, orgId));
		default:
			return Optional.empty();
		}
	}

	private static SharedAccessInvitationNotification.ResourceType resourceType(Map<String, Object> params) {
		return SharedAccessInvitationNotification.ResourceType.fromTypeName(text(params, "RESSOURCE_TYPE"));
	}

	private static String text(Map<String, Object> params, String key) {
		// A missing key throws instead of giving null, and fromEntity turns that into a skipped
		// row with a warning.
		Object value = params.get(key);
		if (value == null) {
			throw new IllegalArgumentException("Parameter " + key + " is missing.");
		}
		return value.toString();
	}

	private static Long number(Map<String, Object> params, String key) {
		Object value = params.get(key);
		// JSON numbers arrive as Number and are narrowed with longValue, so 3.0 gives 3; anything
		// else goes through text, so "42" gives 42, while a missing key or non-numeric text
		// throws.
		return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(text(params, key));
	}
}
