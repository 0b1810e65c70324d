package welroren.secsignerext;

/**
 * A notification that belongs to an access point. Every user of that access point may be given
 * an own copy of it.
 */
public interface HasAccessPoint {

	AccessPoint getAccessPoint();

	/** The same notification addressed to another user. */
	Notification2 copyForUser(Long otherUser);
}
