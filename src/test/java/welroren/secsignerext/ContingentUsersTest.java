/*
 * Sets up one org with three users and two contingents, managed by mia and by eve, each holding an
 * unconfirmed assignment of bob. It then drives the v2 user contingent route as mia: confirm, then
 * list, then delete. All requests share one database and connection, so each step sees the writes
 * of the one before it. The list check depends on the confirm having run first, and the final null
 * lookup depends on the delete. The static helpers loggedIn and contingent are also called from
 * other tests in this package.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UserId;
import welroren.user.bo.UsrCntngntAssign;

/**
 * The users of a user contingent at /rest/v2/UserContingentUsers, as its manager: confirming a
 * member keeps the confirmed assignment and removes the member's other unconfirmed one in the org;
 * the list shows the member confirmed; the manager cannot remove himself.
 */
class ContingentUsersTest {

	/**
	 * Resolves the method and URL to its route handler for this org and caller; nothing runs until
	 * the caller invokes execute with a context and connection. TestRoute.route takes the org id
	 * before the session, the reverse of this helper's order.
	 */
	static RestRequest handler(String method, String url, ServerSession caller, Long orgId, Connection conn) throws Exception {
		return TestRoute.route(method, url, orgId, caller, conn);
	}

	/**
	 * The session carries only the user id and the org. getSecSignId is overridden to return the
	 * given SecSignID, so any handler asking the session for the caller's SecSignID gets this one.
	 */
	static ServerSession loggedIn(SecSignID id, Long orgId) {
		UserId user = new UserId();
		user.setId(id.getUserIdId());
		return new UserIdSession(user, orgId) {
			@Override
			public SecSignID getSecSignId() {
				return id;
			}
		};
	}

	/**
	 * The invite code comes from the DAO on the same connection before the insert. The test later
	 * reads getId() from the returned object, so it relies on insertContingent filling in the id.
	 */
	static UserContingent contingent(SecSignID admin, Long orgId, UserContingentDao dao, Connection conn) throws Exception {
		UserContingent contingent = new UserContingent();
		contingent.setAdmin(admin.getUserIdId());
		contingent.setOrgId(orgId);
		contingent.setDateCreated(new Date());
		contingent.setConfirmRequired(Boolean.TRUE);
		contingent.setInvitecode(dao.generateInviteCode(conn));
		dao.insertContingent(contingent, conn);
		return contingent;
	}

	@Test
	void theManagerConfirmsListsAndCannotRemoveHimself() throws Exception {
		try (TestDatabase database = TestDatabase.create("t_cntusers_", true)) {
			RequestContext context = database.getContext();
			Connection conn = database.open();
			Long org = database.org(conn, "acme", null).getId();
			SecSignID mia = database.user(conn, org, "mia", null, null);
			SecSignID bob = database.user(conn, org, "bob", null, null);
			SecSignID eve = database.user(conn, org, "eve", null, null);
			UserContingentDao contingents = DaoFactory.getDaoWithContext(UserContingentDao.class, context);
			UsrCntngntAssignDao assignments = DaoFactory.getDaoWithContext(UsrCntngntAssignDao.class, context);
			UserContingent mine = contingent(mia, org, contingents, conn);
			UserContingent other = contingent(eve, org, contingents, conn);
			// Bob gets one unconfirmed assignment in each contingent, so the confirm step has a
			// second, foreign assignment to remove.
			for (UserContingent c : new UserContingent[] {mine, other}) {
				UsrCntngntAssign assign = new UsrCntngntAssign();
				assign.setUserIdID(bob.getUserIdId());
				assign.setUserContingentId(c.getId());
				assign.setConfirmed(Boolean.FALSE);
				assignments.insertAssignment(assign, conn, false);
			}
			ServerSession manager = loggedIn(mia, org);

			// The member is named by his SecSignID in the path. Afterwards a single lookup by user
			// id must yield the assignment in mia's contingent, now confirmed, which shows the one
			// in eve's contingent is gone.
			handler("POST", "/rest/v2/UserContingentUsers/Confirm/bob", manager, org, conn).execute(context, conn);
			UsrCntngntAssign kept = assignments.getAssignByUserId(bob.getUserIdId(), conn);
			assertEquals(mine.getId(), kept.getUserContingentId());
			assertTrue(kept.getConfirmed());

			Map<String, Object> users = handler("GET", "/rest/v2/UserContingentUsers", manager, org, conn).execute(context, conn);
			// The listing is keyed by the user id as a string, and "confirmed" is compared as the
			// string "true", not a Boolean.
			assertEquals(Map.of("secSignId", "bob", "confirmed", "true"), users.get(String.valueOf(bob.getUserIdId())));

			// Removing herself must fail with that message. Removing bob must then delete his only
			// remaining assignment, so the lookup returns null.
			RestException self = assertThrows(RestException.class,
					() -> handler("DELETE", "/rest/v2/UserContingentUsers/mia", manager, org, conn).execute(context, conn));
			assertTrue(self.getMessage().contains("can't remove yourself"), self.getMessage());
			handler("DELETE", "/rest/v2/UserContingentUsers/bob", manager, org, conn).execute(context, conn);
			assertNull(assignments.getAssignByUserId(bob.getUserIdId(), conn));
		}
	}
}
