package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Title and body of the push message sent to the mobile app for a notification.
 */
public final class PushMessage {

	private final String title;
	private final String body;

	public PushMessage(String title, String body) {
		this.title = Objects.requireNonNull(title, "Push title is required.");
		this.body = Objects.requireNonNull(body, "Push body is required.");
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("title", title);
		map.put("body", body);
		return map;
	}
}
