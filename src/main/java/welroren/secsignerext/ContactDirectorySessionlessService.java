package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirectory;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class ContactDirectorySessionlessService {
	
	/**
	 * The data access for contact directories.
	 */
	@Injected
	private ContactDirectoryRepository contactDirectoryDao;

	/**
	 * Creates a contact directory.
	 * @param orgId The organization ID.
	 * @param userId The ID of the owning user.
	 * @param contactDirectoryName The name of the new directory.
	 * 
	 * @throws RestException If the name is empty or the directory cannot be created.
	 */
	public ContactCategoryTO createContactDirectory(@NotNull Long orgId, @NotNull Long userId, @NotNull String contactDirectoryName) throws RestException {
		Objects.requireNonNull(orgId, () -> "ContactDirectorySessionlessService: Cannot createContactDirectory: orgId is null");
		Objects.requireNonNull(userId, () -> "ContactDirectorySessionlessService: Cannot createContactDirectory: userIdId is null");
		Objects.requireNonNull(contactDirectoryName, () -> "ContactDirectorySessionlessService: Cannot createContactDirectory: name is null");

		// Null was already rejected above, so this check only has to catch the empty name.
		if (StringUtil.isNullOrEmpty(contactDirectoryName)) {
			throw new RestException("ContactDirectorySessionlessService:"
					+ "Error while creating contact directory for userIdId " + userId + ": "
							+ "name Cannot be empty");
		}
		
		ContactDirectory contactDirectory = new ContactDirectory();
		contactDirectory.setOrgId(orgId);
		contactDirectory.setOwnerId(userId);
		contactDirectory.setName(contactDirectoryName);
		// A directory created here is never marked as the default.
		contactDirectory.setIsDefault(Boolean.FALSE);
		
		try {
			this.contactDirectoryDao.save(contactDirectory);
			// The transfer object is copied after create, so it carries any values that create set
			// on contactDirectory.
			return BaseTransferObject.copyFromBusinessObject(contactDirectory, new ContactCategoryTO());
		} catch (DaoException e) {
			// The DaoException is kept as the cause, and the user ID is kept in the message.
			throw new RestException("ContactDirectorySessionlessService:Error while creating contact directory for userIdId " + userId, e);
		}
	}
}
