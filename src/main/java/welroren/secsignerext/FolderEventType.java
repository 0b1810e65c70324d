/*
 * Lists folder document event kinds, each pairing an int event id with a message code string, and
 * getEventId widens the id to Long. Ids are not unique, because two constants share one id.
 */
package welroren.secsignerext;

/**
 * Defines a portal document event type.
 *
 */
public enum FolderEventType {
	UPLOADED(1, "50011003"), //
	DELETED(2, "50011004"), //
	/**
	 * Shares id 2 and its message code with DELETED, so getEventId cannot tell the two apart.
	 */
	MARK_DELETED(2, "50011004"), //
	RESTORED(3, "50011005"), //
	MOVED(4, "50011006"), //
	COPIED(5, "50011007"), //
	SENT(6, "50011008"), //
	RENAMED(7, "50011009"), //
	DETACHED(8, "50011010"), //
	NOTE_ADDED(9, "50011011"), //
	NOTE_DELETED(10, "50011012"), //
	NOTE_UPDATED(15, "50011013"), //
	@Deprecated
	ACCESS_LINK_CREATED(11, "50011014"), //
	@Deprecated
	ACCESS_LINK_DELETED(12, "50011015"), //
	DOWNLOADED(13, "50011016"), //
	NEW_VERSION(14, "50011017"), //
	VIEWED(16, "50011018"), //
	UPLOADED_EXTERNALLY(17, "50011019"), //
	DOWNLOADED_EXTERNALLY(18, "50011020"), //
	LABEL_CHANGED(19, "50011021"), //
	@Deprecated
	SIGNED(20, "50011022"), //
	@Deprecated
	QUAL_SIGNED(21, "50011023"), //
	SHARED(22, "50011024"), //
	SHARING_ACCEPTED(23, "50011025"), //
	SHARING_DENIED(24, "50011026"), //
	/**
	 * The last two constants carry a null message code.
	 */
	SHARING_UPDATED(25, null), //
	SHARING_DELETED(26, null),//
	;

	private final int eventId;
	private final String messageCode;

	private FolderEventType(int eventId, String messageCode) {
		this.eventId = eventId;
		this.messageCode = messageCode;
	}

	public Long getEventId() {
		return (long) eventId;
	}

}
