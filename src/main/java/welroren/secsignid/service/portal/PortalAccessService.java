/*
 * Decides whether the current session's accessor may use portal folders, documents, messages,
 * chats and shared-access records, returning the loaded object on success and throwing an access
 * exception otherwise. Document checks go to the owning folder or message, and message checks go
 * to a chat or folder and then to message visibility. Folder checks go through getAccessState,
 * which caches AccessFlags per session keyed by accessor and folder; on a miss,
 * computeFolderAccess walks the parent chain and fills entries for every folder it visits. A
 * second session cache records per share id whether a share password was verified. checkPassword
 * must have succeeded in the session before checkAuthentication or checkFolderAccess will let a
 * password-protected share through. The class also derives and verifies salted PBKDF2 password
 * hashes stored as Base64.
 */
package welroren.secsignid.service.portal;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.Chat;
import welroren.mobile.portal.bo.Message;
import welroren.mobile.portal.bo.PortalDocument;
import welroren.mobile.portal.bo.PortalFolder;
import welroren.mobile.portal.bo.SharedAccess;
import welroren.mobile.portal.bo.SharedAccessState;
import welroren.secsignerext.ApplicationType;
import welroren.secsignerext.AccessFlags;
import welroren.secsignerext.AccessRight;
import welroren.secsignerext.AccessRights;
import welroren.secsignerext.AuthenticationRequiredException;
import welroren.secsignerext.Cache;
import welroren.secsignerext.CacheManager;
import welroren.secsignerext.ChatMessageService;
import welroren.secsignerext.ClientInfo;
import welroren.secsignerext.DirectoryServices;
import welroren.secsignerext.DocumentAccessException;
import welroren.secsignerext.FolderAccessException;
import welroren.secsignerext.FolderOwnershipException;
import welroren.secsignerext.HashUtils;
import welroren.secsignerext.HmacSha256;
import welroren.secsignerext.Base64Util;
import welroren.secsignerext.Injected;
import welroren.secsignerext.InsufficientRightsException;
import welroren.secsignerext.Logger;
import welroren.secsignerext.MessageAccessException;
import welroren.secsignerext.ObjectUtils;
import welroren.secsignerext.Pbkdf2Utils;
import welroren.secsignerext.PortalDocumentService;
import welroren.secsignerext.PortalFolderAccessor;
import welroren.secsignerext.PortalFolderService;
import welroren.secsignerext.PortalSession;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.RestException;
import welroren.secsignerext.ServiceComponent;
import welroren.secsignerext.ServiceException;
import welroren.secsignerext.ServiceLocator;
import welroren.secsignerext.ServiceScope;
import welroren.secsignerext.SessionContext;
import welroren.secsignerext.SharedAccessDeniedException;
import welroren.secsignerext.SharedAccessException;
import welroren.secsignerext.SharedAccessManager;
import welroren.secsignerext.UserIdService;

@ServiceComponent(type = ApplicationType.PORTAL, scope = ServiceScope.REQUEST, async = false)
public class PortalAccessService {


    /**
     * Used only for the group-membership lookup in getSharedAccessById.
     */
    @Injected
    private Connection connection;

    /**
     * Supplies the user id, org id and session type, serves as the key scope for every cache here,
     * and is cast to PortalSession for sessions of type 25.
     */
    @Injected
    private SessionContext session;

    /**
     * Passed only to DirectoryServices.create when checking group membership.
     */
    @Injected
    private ClientInfo context;

    @Injected
    private PortalFolderService folderService;

    @Injected
    private PortalDocumentService documentService;

    @Injected
    private ChatMessageService messageService;

    @Injected
    private SharedAccessManager sharedAccessService;

    private static final SharedAccess immutableAccess = new ImmutableSharedAccess();

    /**
     * Builds a fresh SharedAccess holding only the id and access type id, so an
     * AuthenticationRequiredException built from it carries those two fields and not the password
     * hash or other fields of the stored record.
     */
    @NotNull
    private final SharedAccess copyAccess(@NotNull SharedAccess access) {
        SharedAccess copy = new SharedAccess();
        copy.setId(access.getId());
        copy.setAccessTypeId(access.getAccessTypeId());
        return copy;
    }

    /**
     * A null access type id counts as unprotected, the same as type 1.
     */
    public static boolean isUnprotected(@NotNull SharedAccess access) {
        return access.getAccessTypeId() == null || access.getAccessTypeId() == 1;
    }

    /**
     * The null test comes first because comparing a null boxed id with 5 would unbox it and throw
     * a NullPointerException.
     */
    public static boolean isPasswordProtected(@NotNull SharedAccess access) {
        return access.getAccessTypeId() != null && access.getAccessTypeId() == 5;
    }

    /**
     * Session cache from share id to whether a password check for that share succeeded in this
     * session.
     */
    @NotNull
    private final Cache<Long, Boolean> getAuthCache() {
        return CacheManager.getInstance().getOrCreateSessionCacheFor(
            getClass(),
            session,
            Long.class,
            Boolean.class
        ).setSessionScoped(true);
    }

    /**
     * Resolves three outcomes: unprotected shares pass, password-protected shares pass only if the
     * session cache holds true for their id, and every other access type always throws. Example: a
     * type-5 share checked before any checkPassword call finds no entry, computes false and
     * throws; after checkPassword returned true, the same call returns the share.
     */
    @NotNull
    public SharedAccess checkAuthentication(@NotNull SharedAccess access) {

        Objects.requireNonNull(access, "Cannot check authentication requirements. Shared access is null.");

        if(isUnprotected(access)) {
            return access;
        }

        if(isPasswordProtected(access)) {
            if(!getAuthCache().getOrCompute(access.getId(), () -> false)) {
                throw new AuthenticationRequiredException("Authentication is required.", copyAccess(access));
            }
            return access;
        }

        // No method here records authentication for types other than 1, null or 5, so these always
        // end here.
        throw new AuthenticationRequiredException("Authentication is required.", copyAccess(access));
    }

    /**
     * Boolean mirror of checkAuthentication that reads the same cache; the two must stay in step
     * or callers will see contradicting answers.
     */
    public boolean requiresAuthentication(@NotNull SharedAccess access) {
        Objects.requireNonNull(access, "Cannot check authentication requirements. Shared access is null.");
        if(isUnprotected(access)) {
            return false;
        }
        if(isPasswordProtected(access)) {
            return !getAuthCache().getOrCompute(access.getId(), () -> false);
        }
        return true;
    }

    /**
     * Rejects shares that are not password protected, then stores the outcome for the share id.
     */
    public boolean checkPassword(@NotNull SharedAccess access, @NotNull String password) {
        Objects.requireNonNull(access, "Cannot check password authentication. Shared access is null.");
        if(!isPasswordProtected(access)) {
            throw new AuthenticationRequiredException("Cannot check password authentication. A password cannot be used to authenticate for the shared access.", access);
        }

        boolean valid = verifyPassword(password, access.getPasswordHash());
        // A failed attempt is stored as well, so it replaces an earlier success for the same share
        // in this session.
        getAuthCache().put(access.getId(), valid);
        return valid;
    }

    /**
     * Sessions without a user id use -1 as accessor id, so cache keys and equality checks never
     * receive null.
     */
    @NotNull
    private final Long getAccessorId() {
        return ObjectUtils.defaultIfNull( session.getUserId(), -1L);
    }

    @NotNull
    private final Long getSessionOrgId() {
        return session.getOrgId();
    }

    /**
     * Sessions of type 25 are the only ones sent down the PortalSession cast paths in
     * getAccessState and checkSharedAccessRights.
     */
    private final boolean isExternalSession() {
        return session.getSessionType() == 25;
    }

    /**
     * The organization id of the user, cached for the session.
     * @param userId The user id
     * @return The organization id of the user. If the user has no organization id, a NullPointerException is thrown.
     */
    @NotNull
    public final Long getUserOrgId(@NotNull final Long userId) {
        // On a cache miss the org id is fetched through UserIdService and stored per user id for
        // the session; a RestException is rethrown as SharedAccessException and a null org id
        // raises a NullPointerException with the given message.
        return CacheManager.getInstance().getOrCreateSessionCacheFor(
            PortalAccessService.class,
            session,
            Long.class,
            Long.class
        ).getOrCompute(userId, () -> {
            try {
                return Objects.requireNonNull(
                    ServiceLocator.getInstance().getService(UserIdService.class).findUserId(userId).getOrgId(),
                    () -> "The orgId of user with uerIdId '" + userId + "' is null."
                );

            }
            catch(RestException e) {
                throw new SharedAccessException(
                    "Cannot get the orgId of user with uerIdId '" + userId + "'.",
                    e
                );
            }
        });
    }

    /**
     * Per-session cache of folder access flags, keyed by accessor (user id or link hash id) and
     * folder id.
     */
    private final Cache<PortalFolderAccessor, AccessFlags> getAccessCache() {

        return CacheManager.getInstance().getOrCreateSessionCacheFor(
            PortalAccessService.class,
            session,
            PortalFolderAccessor.class,
            AccessFlags.class
        );
    }

    /**
     * Unlike clearAccessCache, this passes the session's org id instead of the session, so the
     * clearing is scoped by organization rather than by this session alone.
     */
    public final void clearOrgAccessCache() {
        CacheManager.getInstance().clearSessionCachesByTypes(
            getSessionOrgId(),
            PortalAccessService.class,
            PortalFolderAccessor.class,
            AccessFlags.class
        );
    }

    /**
     * Clears only this session's flags; without it, entries cached before a change in sharing or
     * ownership keep being returned for the rest of the session.
     */
    public final void clearAccessCache() {
        getAccessCache().clearAll();
    }

    @NotNull
    public final AccessFlags getAccessState(@NotNull Long folderId) {

        // Link sessions are keyed by the link's hash id and judged only against the single share
        // attached to the session; other sessions go through computeFolderAccess.
        if(isExternalSession()) {
            //get access for link accessor

            PortalSession portalSession = (PortalSession)session;
            // Keying by hash id keeps link entries apart from user entries in the same cache.
            PortalFolderAccessor accessor = PortalFolderAccessor.of(portalSession.getHashId(), folderId);

            // This result is returned without being cached, so each call repeats the warning.
            if(portalSession.getSharedAccess() == null) {
                Logger.logWarning("External session for link has no shared access object.");
                return AccessFlags.noAccess(accessor);
            }

            // Only when the shared root itself is requested and missing from the cache are all its
            // descendants loaded and filled in at once.
            if(Objects.equals(folderId, portalSession.getSharedAccess().getPortalFolderId())) {
                //only if the root folder itself has been shared, we include its descendants
                return getAccessCache().getOrCompute(
                    accessor,
                    () -> {
                        try {
                            //add access for all descendant folders of the root folder shared.
                            for(PortalFolder descendant : folderService.getDescendantFolders(folderId)) {
                                PortalFolderAccessor descendantAccessor = PortalFolderAccessor.of(
                                    portalSession.getHashId(),
                                    descendant.getId()
                                );
                                // Pre-filling descendant entries lets later lookups for them hit
                                // the cache directly, as long as their entries are still present.
                                getAccessCache().put(descendantAccessor, AccessFlags.fromSharedAccess(
                                    descendantAccessor,
                                    portalSession.getSharedAccess()
                                ));
                            }
                            //check access for root folder itself
                            return AccessFlags.fromSharedAccess(
                                accessor,
                                portalSession.getSharedAccess()
                            );
                        }
                        catch(SQLException | SharedAccessException e) {
                            // Checked failures inside the compute step surface as
                            // FolderAccessException.
                            throw new FolderAccessException(e.getMessage(), e);
                        }
                    }
                );
            }
            else if(folderService.isChildOf(folderId, portalSession.getSharedAccess().getPortalFolderId())) {
                //the folder checked is a descendant of the shared access root folder
                return getAccessCache().getOrCompute(
                    accessor,
                    () -> AccessFlags.fromSharedAccess(
                        accessor,
                        portalSession.getSharedAccess()
                    )
                );
            }
            else {
                //the folder checked is neither a descendant of the shared root folder nor the root folder itself
                return getAccessCache().getOrCompute(accessor, () -> AccessFlags.noAccess(accessor));
            }
        }

        // Regular sessions: everything below is keyed by the user id, or -1.
        Long accessorId = getAccessorId();

        // On a miss, computeFolderAccess fills this entry and entries for the ancestors it visits,
        // so later checks on those folders need no database work.
        return getAccessCache().getOrCompute(
            PortalFolderAccessor.of(accessorId, folderId),
            () -> {
                try {
                    return computeFolderAccess(folderId, accessorId);
                }
                catch(RestException | SQLException | ServiceException | SharedAccessException e) {
                    throw new FolderAccessException(e.getMessage(), e);
                }
            }
        );

    }

    /**
     * Fills the cache and then reads back the start entry. Owners get full access on the folder
     * and all its ancestors; others get the flags of the nearest accepted share found while
     * walking up, or no access. Example: folder 7 in 4 in 1, non-owner, accepted share on 4:
     * folders 7 and 4 get flags from that share, and 1 is never visited.
     */
    @NotNull
    private final AccessFlags computeFolderAccess(@NotNull Long folderId, @NotNull Long accessorId)
    throws SQLException, ServiceException, SharedAccessException, RestException {
        Cache<PortalFolderAccessor, AccessFlags> cache = getAccessCache();

        PortalFolderAccessor startAccessor = PortalFolderAccessor.of(accessorId, folderId);

        PortalFolder folder = folderService.getFolder(folderId);

        // Requires a non-null owner; a null owner here raises a NullPointerException.
        if(folder.getOwner().equals(accessorId)) {
            //if the current user is folder owner, he or she has full access to the folder
            cache.put(startAccessor, AccessFlags.fullAccess(startAccessor));

            //the owner of a folder also has full access to all of its parent folders
            Long parentFolderId = folder.getParentFolderId();

            // Ends at a root folder (null parent id) or at a folder that names itself as parent.
            while(parentFolderId != null) {

                PortalFolder parentFolder = folderService.getFolder(parentFolderId);
                // Entries already put for the start folder and lower ancestors stay cached when
                // this throws.
                if (!parentFolder.getOwner().equals(accessorId)) {
                    //check the user id is used as the owner of the parent folders. Otherwise, there is an inconsistency in the database.
                    throw new FolderOwnershipException("The accessor is owner of the folder '" + folderId + "' but not of all parent folders.");
                }

                PortalFolderAccessor accessor = PortalFolderAccessor.of(accessorId, parentFolderId);
                cache.put(accessor, AccessFlags.fullAccess(accessor));

                // Guards against a self-referencing parent id, which would otherwise loop forever.
                if(Objects.equals(parentFolder.getParentFolderId(), parentFolderId)) {
                    //this is just for avoiding endless loops if the parent is the folder itself
                    break;
                }

                //go to next parent folder
                parentFolderId = parentFolder.getParentFolderId();
            }
        }
        else {
            //the accessor is not the owner of the required folder. Load the folder and its parent folders until an accepted shared access for one of them is found.

            List<PortalFolder> folders = new ArrayList<>();
            SharedAccess access = null;

            Long currentFolderId = folder.getId();

            // Stops at the first folder with an accepted share, so the nearest share up the chain
            // wins.
            while(access == null && currentFolderId != null) {
                PortalFolder currentFolder = folderService.getFolder(currentFolderId);
                folders.add(currentFolder);
                // Share lookup is scoped to the session's organization.
                access = sharedAccessService.getAcceptedSharedAccess(
                    currentFolderId,
                    accessorId,
                    getSessionOrgId()
                );

                // Same self-parent guard as the owner branch.
                if(Objects.equals(currentFolder.getParentFolderId(), currentFolderId)) {
                    //this is just for avoiding endless loops if the parent is the folder itself
                    break;
                }

                currentFolderId = currentFolder.getParentFolderId();
            }

            // Every folder visited, the start folder included, inherits the flags of the share
            // that was found.
            if(access != null) {
                for(PortalFolder currentFolder : folders) {
                    PortalFolderAccessor accessor = PortalFolderAccessor.of(accessorId, currentFolder.getId());
                    cache.put(accessor, AccessFlags.fromSharedAccess(accessor, access));
                }
            }
            else {
                // No-access results are cached as well, so a share granted later is not seen in
                // this session until the cache is cleared.
                for(PortalFolder currentFolder : folders) {
                    PortalFolderAccessor accessor = PortalFolderAccessor.of(accessorId, currentFolder.getId());
                    cache.put(accessor, AccessFlags.noAccess(accessor));
                }
            }
        }
        // Both branches put the start entry before this read, because the start folder is the
        // first one handled in each.
        return cache.get(startAccessor);
    }

    /**
     * Same flags as getAccessState, wrapped in AccessRights.
     */
    public final AccessRights getAccessResult(@NotNull Long folderId) {
        return new AccessRights(getAccessState(folderId));
    }

    @NotNull
    private final PortalFolder checkFolderAccess(@NotNull Long folderId, AccessRight required) {
        Objects.requireNonNull(folderId, () -> "Cannot check folder " + folderId + " access. Folder ID is null.");
        Objects.requireNonNull(required, () -> "Cannot check folder " + folderId + " access. AccessRight is null.");

        // The folder is loaded before any check and is what every successful call returns.
        PortalFolder folder = folderService.getFolder(folderId);

        AccessFlags accessFlags = getAccessState(folderId);

        Logger.logSevere(
            required + " access right requested for folder '"
                + folderId +
                "' for accessor '"
                + getAccessorId() +
                "': " + accessFlags
        );

        // Full access returns early, so the share-password check below never applies to it.
        if(accessFlags.hasFullAccess()) {
            return folder;
        }

        try {
            // Authentication is enforced only when an accessible share exists and the accessor has
            // accepted it; an unauthenticated password share throws
            // AuthenticationRequiredException here, before any right is tested.
            SharedAccess share = sharedAccessService.getAccessibleSharedAccess(
                folderId,
                getAccessorId(),
                getSessionOrgId()
            );
            if(share != null && sharedAccessService.isAccepted(share.getId(), getAccessorId())) {
                checkAuthentication(share);
            }
        }
        catch(ServiceException | SQLException | RestException e) {
            // Lookup failures are reported as a missing right, not as a lookup error.
            throw new FolderAccessException("The session user has not the requested access right " + required + " due to an error.", e);
        }


        // Each right maps to exactly one flag, and a false flag throws through checkAccessRight.
        switch(required) {

            case READ:
                checkAccessRight(required, accessFlags.canRead());
                break;

            case DOWNLOAD:
                checkAccessRight(required, accessFlags.canDownload());
                break;

            case SHARE:
                checkAccessRight(required, accessFlags.canShare());
                break;

            case UPLOAD:
                checkAccessRight(required, accessFlags.canUpload());
                break;

            case WRITE:
                checkAccessRight(required, accessFlags.canWrite());
                break;

            case DELETE:
                checkAccessRight(required, accessFlags.canDelete());
                break;

            // Reached by any AccessRight constant not listed above.
            default:
                throw new FolderAccessException("Unknown access right " + required);
        }

        return folder;
    }

    @NotNull
    private final Message checkMessageAccess(@NotNull Long messageId, @NotNull AccessRight required) {
        Objects.requireNonNull(messageId, () -> "Cannot check message " + messageId + " access. Message ID is null.");
        Objects.requireNonNull(required, () -> "Cannot check message " + messageId + " access. AccessRight is null.");

        Message message;
        try {
            message = messageService.loadMessage(messageId, false);
        }
        catch(ServiceException | SQLException e) {
            throw new MessageAccessException(
                "The session user has not the access right to access the message '" + messageId + "'.",
                e
            );
        }

        if(message.getQuoteFromToMsgId() != null) {
            //check access to the chat
            checkChatAccess(message.getQuoteFromToMsgId(), required);
        }
        else if(message.getPortalFolderId() != null) {
            //check access to portal folder
            checkFolderAccess(message.getPortalFolderId(), required);
        }

        // Applies even after a passing folder or chat check, so folder rights alone never grant
        // access to someone else's message.
        if (!messageService.isMessageVisibleTo(messageId, getAccessorId())) {
            throw new MessageAccessException(
                "The session user is neither sender nor receiver  of the message '" + messageId + "'."
            );
        }

        return message;
    }

    @NotNull
    private final Chat checkChatAccess(@NotNull Long chatId, @NotNull AccessRight required) {
        Objects.requireNonNull(chatId, () -> "Cannot check chat " + chatId + " access. Chat ID is null.");
        Objects.requireNonNull(required, () -> "Cannot check chat " + chatId + " access. AccessRight is null.");

        Chat chat;
        try {
            chat = messageService.loadChat(chatId);
        }
        catch(ServiceException | SQLException e) {
            throw new MessageAccessException(
                "The session user has not the access right to access the chat '" + chatId + "'.",
                e
            );
        }

        // Membership is tested with the accessor id, which is -1 for sessions without a user.
        if (!messageService.isUserInChat(chatId, getAccessorId())) {
            throw new MessageAccessException(
                "The session user is not member of the the chat '" + chatId + "'."
            );
        }

        return chat;
    }

    @NotNull
    private final PortalDocument checkDocumentAccess(@NotNull Long docId, @NotNull AccessRight required) {
        Objects.requireNonNull(docId, () -> "Cannot check document " + docId + " access. Document ID is null.");
        Objects.requireNonNull(required, () -> "Cannot check document " + docId + " access. AccessRight is null.");

        PortalDocument doc;
        try {
            doc = documentService.loadPortalDocument(docId);
        }
        catch(ServiceException | SQLException e) {
            throw new DocumentAccessException(
                "The session user has not the access right to access the document.",
                e
            );
        }

        // Document rights are the rights on its folder.
        if(doc.getPortalFolderId() != null) {
            checkFolderAccess(doc.getPortalFolderId(), required);
        }
        else if(doc.getMessageId() != null){
            //The document has be been attached to a message for a receiver.
            checkMessageAccess(doc.getMessageId(), required);
        }
        else {
            //The document is neither part of a user folder nor attached to a message
            throw new DocumentAccessException(
                "The session user does not have the access right to read the document because it neither belongs to a user folder nor a message the user can read."
            );
        }
        // Returned only after the folder or message check passed without throwing.
        return doc;
    }

    /**
     * Turns a false flag into a FolderAccessException naming the right.
     */
    private final void checkAccessRight(AccessRight required, boolean isGranted) {
         if(!isGranted) {
            throw new FolderAccessException("The session user has not the requested access right " + required);
        }
    }

    /**
     * This and the wrappers below each fix one right and return the loaded object only when that
     * right holds, throwing otherwise.
     */
    @NotNull
    public final PortalFolder readFolder(@NotNull Long folderId) {
        return checkFolderAccess(folderId, AccessRight.READ);
    }

    @NotNull
    public final PortalFolder uploadFolder(@NotNull Long folderId) {
        return checkFolderAccess(folderId, AccessRight.UPLOAD);
    }

    @NotNull
    public final PortalFolder writeFolder(@NotNull Long folderId) {
        return checkFolderAccess(folderId, AccessRight.WRITE);
    }

    @NotNull
    public final PortalFolder deleteFolder(@NotNull Long folderId) {
        return checkFolderAccess(folderId, AccessRight.DELETE);
    }

    @NotNull
    public final PortalFolder shareFolder(@NotNull Long folderId) {
        return checkFolderAccess(folderId, AccessRight.SHARE);
    }

    @NotNull
    public final PortalDocument readDocument(@NotNull Long docId) {
        return checkDocumentAccess(docId, AccessRight.READ);
    }

    public final PortalDocument writeDocument(@NotNull Long docId) {
        return checkDocumentAccess(docId, AccessRight.WRITE);
    }

    public final PortalDocument deleteDocument(@NotNull Long docId) {
        return checkDocumentAccess(docId, AccessRight.DELETE);
    }

    @NotNull
    public final PortalDocument shareDocument(@NotNull Long docId) {
        return checkDocumentAccess(docId, AccessRight.SHARE);
    }

    @NotNull
    public final Message readMessage(@NotNull Long messageId) {
        return checkMessageAccess(messageId, AccessRight.READ);
    }

    @NotNull
    public final Chat readChat(@NotNull Long chatId) {
        return checkChatAccess(chatId, AccessRight.READ);
    }

    @NotNull
    public final Chat writeChat(@NotNull Long chatId) {
        return checkChatAccess(chatId, AccessRight.WRITE);
    }

    /**
     * Resolves a share by secret within the session's organization; no accessor, acceptance or
     * authentication check is applied here.
     */
    @NotNull
    public final SharedAccess findSharedAccessBySecret(@NotNull String secret) {
        Objects.requireNonNull(secret, "Cannot check shared access existence. SharedAccess secret is null.");

        return sharedAccessService.getSharedAccessBySecret(secret, getSessionOrgId());
    }

    @NotNull
    public final SharedAccess getSharedAccessById(@NotNull Long shareId) {
        Objects.requireNonNull(shareId, "Cannot check shared access existence. SharedAccess ID is null.");
        SharedAccess access = sharedAccessService.getSharedAccess(shareId, getSessionOrgId());

        Long accessorId = getAccessorId();

        if(SharedAccessManager.isOwner(access, accessorId)) {
            return access;
        }

        if(access.getUserId() != null) {
            if (ObjectUtils.isEqual(access.getUserId(), accessorId)) {
                return access;
            }
            else {
                throw new SharedAccessDeniedException(
                    "User is not allowed to access shared access object with ID '" + shareId + "'."
                );
            }
        }

        if(access.getGenericUserGroupId() != null) {
            try {
                // Group membership is read through the directory with the injected connection
                // after a refresh; a ServiceException becomes a denial.
                if (DirectoryServices.create(session, context, getSessionOrgId()).refresh().isMemberOfGroup(
                   accessorId,
                   access.getGenericUserGroupId(),
                   connection
                )) {

                    return access;
                }
            }
            catch(ServiceException e) {
                throw new SharedAccessDeniedException("User is not allowed to access shared access object with ID '" + shareId + "'.", e);
            }
        }
        // Reached when the share names neither a user nor a group, or when the accessor is not in
        // the group.
        throw new SharedAccessDeniedException(
            "User is not allowed to access shared access object with ID '" + shareId + "'."
        );
    }
    /**
     * Two stages: getSharedAccessById decides visibility, then checkSharedAccessRights checks
     * acceptance or the link secret and authentication.
     */
    public final SharedAccess loadAccessibleSharedAccess(@NotNull Long shareId) {

        return checkSharedAccessRights(getSharedAccessById(shareId));
    }
    private final SharedAccess checkSharedAccessRights(@NotNull SharedAccess sharedAccess) {

        Long accessorId = getAccessorId();

        // Owners return here, before checkAuthentication, so they never need the share password.
        if(SharedAccessManager.isOwner(sharedAccess, accessorId)) {
            return sharedAccess;
        }

        // For external sessions on a secret share, a matching link secret replaces the acceptance
        // check; a null link secret raises a NullPointerException.
        if(sharedAccess.getSecret() != null && isExternalSession()) {
            //if this is a secret link, the external secret contains the secret of the shared access and has to match
            if(isExternalSession()) {
                String secret = ((PortalSession)session).getLinkSecret();
                if(!secret.equals(sharedAccess.getSecret())) {
                    Logger.logWarning(
                        "An external session with a non-matching secret tries to access shared access object with ID '" +
                            sharedAccess.getId() + "'."
                    );
                    throw new InsufficientRightsException(
                        "The external session with secret '" + secret + "' + has not sufficient rights on shared access object."
                    );
                }
            }
        }
        else {
            //the accessor is not owner. Make sure he or she has a sharedAccessState object that has been accepted.
            SharedAccessState access = sharedAccessService.getSharedAccessState(
                sharedAccess.getId(),
                accessorId
            );
            // Non-owners without an accepted state record are rejected before authentication is
            // attempted.
            if(access == null || ObjectUtils.isFalse(access.getAccepted())) {
                throw new InsufficientRightsException(
                    "Accessor '" + accessorId + "' has not sufficient rights on shared access object with ID '" +
                        sharedAccess.getId() + "'."
                );
            }
        }
        // Both the secret-link and accepted-state paths still require the share's authentication.
        return checkAuthentication(sharedAccess);
    }

    /**
     * Rejects an accessor from a different organization; the message supplier is evaluated only on
     * failure, and getUserOrgId may throw before the comparison.
     */
    public final void checkAccessor(@NotNull Long orgId, @NotNull Long accessorId, @NotNull Supplier<String> message) {

        if(!Objects.equals(orgId, getUserOrgId(accessorId))) {
            throw new InsufficientRightsException(message.get());
        }
    }

    /**
     * Produces the Base64 form that checkPassword reads back through getPasswordHash.
     */
    public final String hashPassword(@NotNull String password) {
        return Base64Util.encode(derivePasswordHash(password));
    }

    /**
     * A new random salt is drawn on every call, so hashing the same password twice gives different
     * results.
     */
    private final byte[] derivePasswordHash(@NotNull String password) {
        Objects.requireNonNull(password, "Cannot hash password. Password is null.");
        //generate 16 random bytes for password salt
        byte[] salt = RequestContext.getSecureRandom().randomBytes(16);

        //only UTF-8 is used for conversion from strings to bytes for hashing to avoid data incompatibility.
        byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);

        //create 32 byte hash for the password
        byte[] key = Pbkdf2Utils.deriveKey(
            new HmacSha256(new HashUtils()),
            passwordBytes,
            salt,
            2048,
            32
        );

        // Layout: bytes 0 to 15 hold the salt and bytes 16 to 47 hold the derived key.
        byte[] passwordHash = new byte[16 + 32];
        //concatenate generated salt and key
        System.arraycopy(salt, 0, passwordHash, 0, 16);
        System.arraycopy(key, 0, passwordHash, 16, 32);

        return passwordHash;
    }

    /**
     * Recomputes the key from the stored salt and compares it with the stored key; the charset,
     * iteration count and key length must match derivePasswordHash or every stored hash fails.
     */
    private final boolean verifyPassword(@NotNull String providedPassword, @NotNull String passwordHash) {

        Objects.requireNonNull(providedPassword, "Cannot check password. Password to check is null.");
        Objects.requireNonNull(passwordHash, "Cannot check password. Password hash is null.");

        //get the hash bytes
        byte[] hashBytes = Base64Util.decode(passwordHash);

        // A malformed hash throws instead of returning false, so checkPassword stores nothing for
        // that attempt.
        if(hashBytes.length != 16 + 32) {
            throw new InsufficientRightsException(
                "The shared access password hash has a wrong length " + hashBytes.length
            );
        }
        //get the salt
        byte[] salt = new byte[16];
        // Salt taken from the first 16 bytes, as written by derivePasswordHash.
        System.arraycopy(hashBytes, 0, salt, 0, 16);

        //get the keys
        byte[] key = new byte[32];
        // Stored key taken from bytes 16 to 47.
        System.arraycopy(hashBytes, 16, key, 0, 32);

        // UTF-8 is used here as in derivePasswordHash, so non-ASCII passwords give the same bytes
        // in both.
        byte[] providedPasswordBytes = providedPassword.getBytes(StandardCharsets.UTF_8);

        //compare the stored key with the key derived from the provided password
        return Arrays.equals(
            key,
            Pbkdf2Utils.deriveKey(
                new HmacSha256(new HashUtils()),
                providedPasswordBytes,
                salt,
                2048,
                32
            )
        );
    }

    private static class ImmutableSharedAccess extends SharedAccess {}
}
