package welroren.secsignerext;

import java.sql.Connection;
import java.util.Optional;

import welroren.mobile.portal.bo.PortalDocument;
import welroren.mobile.portal.bo.PortalFolder;

/**
 * Portal service to handle the notification to invited users.
 */
@ServiceComponent(
    type = ApplicationType.PORTAL,
    scope = ServiceScope.REQUEST,
    async = false)
public class PortalNotifier
{
	/**
	 * Bound to the request context current when this request-scoped service is built, not when a
	 * notification is sent.
	 */
	private final NotificationDispatcher notificationService = new NotificationDispatcher(
		RequestContext.current());

	@Injected
	private IdProfileStore userNameResolver;

	@Injected
	private Connection connection;


	/**
	 * Sends notifications to the users about a newly added file.
	 * 
	 * @param senderId The sender Id.
	 * @param receiverId The receiver Id.
	 * @param orgId The organization Id.
	 * @param document The document object.
	 * @param folderId The folder Id.
	 * 
	 * @throws NotificationException If some error occurred.
	 */
	public void notifyDocumentAdded(Long senderId, Long receiverId, Long orgId,
			PortalDocument document, Long folderId) throws NotificationException
	{
		// Create event object
		Notification2 event = new SharedAccessInvitationNotification(
				new UserIdentity(senderId), orgId,
				SharedAccessInvitationNotification.ResourceType.DOCUMENT, document.getName(),
				document.getId(), getUserFullName(receiverId), receiverId, folderId);
		// The event was built with the receiver's resolved name, so a failed lookup throws before
		// this send is reached.
		notificationService.dispatch(event, connection);
	}


	/**
	 * Sends notifications to the users about a newly added folder.
	 * 
	 * @param senderId The sender Id.
	 * @param receiverId The receiver Id.
	 * @param orgId The organization Id.
	 * @param folder The folder object.
	 * @param folderId The folder Id.
	 * 
	 * @throws NotificationException If some error occurred.
	 */
	public void notifyFolderAdded(Long senderId, Long receiverId, Long orgId, PortalFolder folder,
			Long folderId) throws NotificationException
	{
		// Create event object
		Notification2 event = new SharedAccessInvitationNotification(
				new UserIdentity(senderId), orgId,
				SharedAccessInvitationNotification.ResourceType.FOLDER, folder.getName(),
				folder.getId(), getUserFullName(receiverId), receiverId, folderId);
		notificationService.dispatch(event, connection);
	}


	/**
	 * @param senderId The sender Id.
	 * @param receiverId The receiver Id.
	 * @param orgId The organization Id.
	 * @param document The document object.
	 * @param folderId The folder Id.
	 * 
	 * @throws NotificationException If some error occurred.
	 */
	public void notifyDocumentUpdated(Long senderId, Long receiverId, Long orgId,
			PortalDocument document, Long folderId) throws NotificationException
	{
		// Create notification
		Notification2 event = buildDocumentEvent(senderId, orgId, document, receiverId, folderId);
		// Update notifications use the constructor taking the raw sender id and an empty Optional,
		// unlike the added variants, which pass a UserIdentity.
		notificationService.dispatch(event, connection);
	}

	/**
	 * @param senderId The sender Id.
	 * @param receiverId The receiver Id.
	 * @param orgId The organization Id.
	 * @param folder The folder object.
	 * @param folderId The folder Id.
	 * 
	 * @throws NotificationException If some error occurred.
	 */
	public void notifyFolderUpdated(Long senderId, Long receiverId, Long orgId, PortalFolder folder,
			Long folderId) throws NotificationException
	{
		// Create notification
		Notification2 event = buildFolderEvent(senderId, orgId, folder, receiverId, folderId);
		// folderId is passed on as the event's parent id.
		notificationService.dispatch(event, connection);
	}


	private final SharedAccessInvitationNotification buildDocumentEvent(Long senderId, Long orgId,
			PortalDocument document, Long receiverId, Long parentId) throws NotificationException
	{
		// Same arguments as in notifyDocumentAdded apart from the sender form and the empty
		// Optional.
		return new SharedAccessInvitationNotification(senderId, orgId, Optional.empty(),
				SharedAccessInvitationNotification.ResourceType.DOCUMENT, document.getName(),
				document.getId(), getUserFullName(receiverId), receiverId, parentId);
	}


	private final SharedAccessInvitationNotification buildFolderEvent(Long senderId, Long orgId,
			PortalFolder folder, Long receiverId, Long parentId) throws NotificationException
	{
		return new SharedAccessInvitationNotification(senderId, orgId, Optional.empty(),
				SharedAccessInvitationNotification.ResourceType.FOLDER, folder.getName(),
				folder.getId(), getUserFullName(receiverId), receiverId, parentId);
	}


	private final String getUserFullName(Long receiverId) throws NotificationException
	{
		try
		{
			// Any exception from the lookup, checked or not, becomes a NotificationException
			// naming the receiver id, so callers handle a single type.
			return userNameResolver.getUserIdentifierDetailed(receiverId);
		}
		catch (Exception e)
		{
			throw new NotificationException(
				"Full name could not be retrieved for user. " + receiverId, e);
		}
	}
}
