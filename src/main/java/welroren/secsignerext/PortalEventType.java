/*
 * Lists portal event kinds, each pairing an int event id with a message code, and getEventId
 * returns the id as a Long. Ids follow no declaration order, so DOC_UPLOADED is 3 while
 * FOLDER_CREATED is 2 and RENAMED is 4, and not every id is unique.
 */
package welroren.secsignerext;

/**
 * Defines a portal event type.
 *
 */
public enum PortalEventType {
	UPDATED(1, "50010975"), //
	FOLDER_CREATED(2, "50010976"), //
	RENAMED(4, "50010977"), //
	MOVED(5, "50010978"), //
	COPIED(6, "50010979"), //
	DELETED(7, "50010980"), //
	/**
	 * Same id 7 and message code as DELETED, so getEventId gives the same value for both.
	 */
	MARK_DELETED(7, "50010980"), //
	RESTORED(8, "50010981"), //
	SHARED(9, "50010982"), //
	NOTE_ADDED(10, "50010983"), //
	NOTE_DELETED(12, "50010984"), //
	NOTE_UPDATED(27, "50010985"), //
	@Deprecated
	ACCESS_LINK_CREATED(11, "50010986"), //
	@Deprecated
	ACCESS_LINK_DELETED(18, "50010987"), //
	DOC_UPLOADED(3, "50010988"), //
	DOC_DELETED(13, "50010989"), //
	DOC_RENAMED(14, "50010990"), //
	DOC_RESTORED(15, "50010991"), //
	DOC_MOVED(16, "50010992"), //
	DOC_COPIED(17, "50010993"), //
	DOC_NEW_VERSION(19, "50010994"), //
	@Deprecated
	MSG_UPLOADED(20, "50010995"), //
	@Deprecated
	MSG_DELETED(21, "50010996"), //
	@Deprecated
	MSG_RESTORED(22, "50010997"), //
	@Deprecated
	MSG_MOVED(23, "50010998"), //
	@Deprecated
	MSG_COPIED(24, "50010999"), //
	SHARING_ACCEPTED(25, "50011000"), //
	SHARING_DENIED(26, "50011001"), //
	DOC_UPLOADED_EXTERNALLY(28, "50011002"), //
	LABEL_CHANGED(29, "50011003"), //
	@Deprecated
	DOC_SIGNED(30, "50011004"), //
	/**
	 * The two sharing update and delete kinds have a null message code.
	 */
	SHARING_UPDATED(31, null), //
	SHARING_DELETED(32, null), //
	; //

	private final int eventId;
	private final String messageCode;

	private PortalEventType(int eventId, String messageCode) {
		this.eventId = eventId;
		this.messageCode = messageCode;
	}

	public Long getEventId() {
		return (long) eventId;
	}

}
