package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Action that opens a page of the server. The url is relative to the server's base url.
 */
public class LinkAction extends NotificationAction {

	private final String url;
	private final String textKey;

	public LinkAction(String url, String textKey) {
		this.url = Objects.requireNonNull(url, "Link url is required.");
		this.textKey = Objects.requireNonNull(textKey, "Link text key is required.");
	}

	public String getUrl() {
		return url;
	}

	public String getTextKey() {
		return textKey;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("type", "link");
		map.put("url", url);
		map.put("text", textKey);
		return map;
	}
}
