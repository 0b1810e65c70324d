/*
 * Runs PortalService against a schema made for this class. A ServiceLocator is filled with a
 * connection and with one anonymous session object registered under three interfaces, and the
 * service is then fetched from the locator, once as the owner and once as the colleague. The
 * single test creates a folder, uploads and downloads a document, shares it, adds a note, opens a
 * chat and sends a message, then checks what the colleague sees. Its writes are rolled back and
 * the locator reset at the end, and the schema is dropped after all tests.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.mobile.portal.bo.Message;
import welroren.mobile.portal.bo.PortalDocument;
import welroren.mobile.portal.bo.SharedAccess;
import welroren.mobile.bo.SecSignID;

/**
 * The portal jobs of the SecSign ID Portal run through PortalService as its REST pages use it: a
 * folder made, a document uploaded into it and shared with another user, a note and a message
 * added, in a schema of its own in the database "test".
 */
class PortalServiceTest {

    /**
     * Fixed user ids; the colleague's id is also written into its SecSignID row and used as the
     * chat member.
     */
    private static final long OWNER = 70L;
    private static final long COLLEAGUE = 71L;

    /**
     * Set once in setUpDatabase and used by the test and by dropSchema.
     */
    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        // The DAOs of PortalService are built for RequestContext.current(), so it is this test's context meanwhile.
        database = TestDatabase.create("t_portal_", true);
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        // Clears the locator's registrations before the schema is dropped.
        ServiceLocator.getInstance().reset();
        database.drop();
    }

    /** The session of a user bound for a request as SecSignIdWebServerRequest binds it. */
    private interface UserSession extends SessionContext, ClientInfo, ExtLdapDirProvider {
    }

    /**
     * Builds a session for userId and registers it, together with the connection, so that the
     * PortalService the locator returns acts for that user.
     */
    private static PortalService portalFor(long userId, Connection conn) throws Exception {
        // Only the identifying getters are given; organization 1 and session type 0 are the same
        // for every user.
        UserSession session = new UserSession() {
            public String getSessionId() { return "portal-" + userId; }
            public Long getOrgId() { return 1L; }
            public Long getUserId() { return userId; }
            public String getLoginIdentifier() { return "user" + userId; }
            public String getUserName() { return "user" + userId; }
            public int getSessionType() { return 0; }
        };
        ServiceLocator locator = ServiceLocator.getInstance();
        // The reset comes before the registrations, so the service is built from this user's
        // session alone.
        locator.reset();
        locator.register(Connection.class, conn);
        locator.register(SessionContext.class, session);
        locator.register(ClientInfo.class, session);
        locator.register(ExtLdapDirProvider.class, session);
        return locator.getService(PortalService.class);
    }

    @Test
    void folderDocumentShareNoteAndMessageAreStored() throws Exception {
        // Every DAO and service gets this one connection, so all writes share the transaction that
        // the rollback undoes.
        Connection conn = context.acquireConnection();
        try {
            // The colleague's SecSign ID, by which the document is shared.
            SecSignID bob = new SecSignID();
            bob.setUserName("bob");
            bob.setOrgId(1L);
            bob.setUserIdId(COLLEAGUE);
            bob.setIsTestAccount(false);
            bob.setFreezeCount(0);
            bob.setPassIconIndex(0);
            bob.setCancelCount(0);
            bob.setPriorityCode("2");
            // An anonymous BaseDao subclass supplies newEntity, which makes the generic insert
            // usable for SecSignID.
            new BaseDao<SecSignID>(context, DaoConfig.getInstance()) {
                @Override
                protected SecSignID newEntity() {
                    return new SecSignID();
                }
            }.insert(bob, conn);

            PortalService portal = portalFor(OWNER, conn);

            // No parent is given, and the folder is then found under the owner's root folder.
            Long folderId = portal.createFolder("Contracts", null, null);
            Long rootId = portal.getRootFolder(OWNER).getId();
            assertEquals(folderId, portal.findFolderByName("Contracts", rootId).getId());

            byte[] pdf = "%PDF-1.4 offer".getBytes(StandardCharsets.ISO_8859_1);
            // The stored row is read directly through the DAO to check its folder and name, and
            // the bytes then round-trip through the download.
            Long documentId = portal.createDocument(new HttpContent(pdf, "offer.pdf"), folderId);
            PortalDocument stored = DaoFactory.getDao(PortalDocumentDao.class).findById(documentId, conn);
            assertEquals(folderId, stored.getPortalFolderId());
            assertEquals("offer.pdf", stored.getName());
            assertArrayEquals(pdf, portal.downloadDocument(documentId).getBytes());

            // Only the type and the document id are set; the recipient is named by user name in
            // shareWithUser.
            SharedItem item = new SharedItem();
            item.setType("user");
            item.setDocumentId(documentId);
            SharedAccess share = portal.shareWithUser("bob", item);

            // The note is stored as bytes and is read back as UTF-8.
            Long noteId = portal.createDocumentNote(documentId, "Please sign by Friday");
            assertEquals("Please sign by Friday", new String(
                    DaoFactory.getDao(PortalNoteDao.class).findNote(noteId, conn).getNoteContent(), StandardCharsets.UTF_8));

            // The colleague is the only member of the chat, and the message goes into that chat.
            Long chatId = portal.createChat("Contracts", null, null, List.of(COLLEAGUE), null);
            Long messageId = portal.createMessage(chatId, "Offer", "The offer is in Contracts.", null, null, null, null);

            // The colleague sees the share as pending and receives the message.
            PortalService colleague = portalFor(COLLEAGUE, conn);
            // The colleague's service reads on the same connection, so it sees the rows not yet
            // committed.
            List<SharedAccess> pending = colleague.listPendingSharedAccess(COLLEAGUE);
            assertEquals(1, pending.size());
            assertEquals(share.getId(), pending.get(0).getId());
            assertEquals(documentId, pending.get(0).getPortalDocumentId());
            Message received = colleague.getMessage(messageId);
            assertEquals("Offer", received.getSubject());
            // Discards everything the test wrote in this transaction.
            conn.rollback();
        } finally {
            // Runs even when an assertion fails, and before the connection is released.
            ServiceLocator.getInstance().reset();
            context.release(conn);
        }
    }
}
