package welroren.secsignerext;

import java.util.Map;

/**
 * What a notification offers its reader: a link or a choice between two requests. The text keys
 * are theme text ids, translated when the notification is shown.
 */
public abstract class NotificationAction {

	/** The action as sent to the client: its type and its urls and text keys. */
	public abstract Map<String, Object> toMap();
}
