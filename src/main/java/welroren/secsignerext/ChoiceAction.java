/*
 * Holds the two answers of a choice notification: toMap turns each side's url, body and text key
 * into a nested map, while choose only runs the chosen side's handler with the given context and
 * sends nothing itself.
 */
package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Action with two answers (accept and deny). Each answer posts its body to its url and runs its
 * handler on the notification afterwards.
 */
public class ChoiceAction extends NotificationAction {

	private final String acceptUrl;
	private final String acceptBody;
	private final String acceptTextKey;
	private final ActionHandler acceptHandler;
	private final String rejectUrl;
	private final String rejectBody;
	private final String rejectTextKey;
	private final ActionHandler rejectHandler;

	/**
	 * No value is checked here; choose calls the handler of the picked side directly, so that
	 * handler must not be null.
	 */
	public ChoiceAction(String acceptUrl, String acceptBody, String acceptTextKey, ActionHandler acceptHandler,
			String rejectUrl, String rejectBody, String rejectTextKey, ActionHandler rejectHandler) {
		this.acceptUrl = acceptUrl;
		this.acceptBody = acceptBody;
		this.acceptTextKey = acceptTextKey;
		this.acceptHandler = acceptHandler;
		this.rejectUrl = rejectUrl;
		this.rejectBody = rejectBody;
		this.rejectTextKey = rejectTextKey;
		this.rejectHandler = rejectHandler;
	}

	/**
	 * Runs the handler of the chosen answer.
	 */
	public void choose(boolean accept, ActionHandler.Context context) throws Exception {
		(accept ? acceptHandler : rejectHandler).handle(context);
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> accept = new LinkedHashMap<>();
		accept.put("url", acceptUrl);
		accept.put("body", acceptBody);
		accept.put("text", acceptTextKey);
		Map<String, Object> reject = new LinkedHashMap<>();
		reject.put("url", rejectUrl);
		reject.put("body", rejectBody);
		reject.put("text", rejectTextKey);
		// The result looks like {type=choice, accept={url, body, text}, reject={url, body, text}},
		// and LinkedHashMap keeps this key order.
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("type", "choice");
		map.put("accept", accept);
		map.put("reject", reject);
		return map;
	}
}
