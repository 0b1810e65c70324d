/*
 * Starts an UnboundID in-memory directory on a free port once for the class and drives
 * LdapConnection against it. Each test opens its own connection through connect and closes it in
 * finally. One test checks that a bind as jdoe succeeds only with the stored password. The other
 * binds with the extra admin credential and looks up a user's groups and a group's members, with
 * and without nesting.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * LDAP password check and group lookups against an in-JVM LDAP server holding an AD-like tree:
 * user jdoe in group Sales, Sales nested in AllStaff, and a group Board without jdoe.
 */
class LdapConnectionTest {

    private static final String BASE = "dc=example,dc=com";
    private static final String USERS = "ou=Users," + BASE;
    private static final String GROUPS = "ou=Groups," + BASE;
    private static final String JDOE = "cn=jdoe," + USERS;

    private static InMemoryDirectoryServer server;

    @BeforeAll
    static void startServer() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // Schema checking is turned off, so entries can use AD-style classes such as user and
        // group, and sAMAccountName, without defining them.
        config.setSchema(null);
        // The admin DN needs no entry in the tree, because the server accepts these extra bind
        // credentials directly.
        config.addAdditionalBindCredentials("cn=admin," + BASE, "adminpw");
        // Port 0 lets the system pick a free port, which connect reads back with getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        server = new InMemoryDirectoryServer(config);
        server.add("dn: " + BASE, "objectClass: domain", "dc: example");
        server.add("dn: " + USERS, "objectClass: organizationalUnit", "ou: Users");
        server.add("dn: " + GROUPS, "objectClass: organizationalUnit", "ou: Groups");
        server.add("dn: " + JDOE, "objectClass: user", "cn: jdoe", "sAMAccountName: jdoe", "userPassword: pw1");
        server.add("dn: cn=boss," + USERS, "objectClass: user", "cn: boss", "sAMAccountName: boss",
                "userPassword: pw2");
        server.add("dn: cn=Sales," + GROUPS, "objectClass: group", "cn: Sales", "member: " + JDOE);
        // AllStaff lists Sales, not jdoe, so jdoe reaches AllStaff only through nesting.
        server.add("dn: cn=AllStaff," + GROUPS, "objectClass: group", "cn: AllStaff", "member: cn=Sales," + GROUPS);
        server.add("dn: cn=Board," + GROUPS, "objectClass: group", "cn: Board", "member: cn=boss," + USERS);
        server.startListening();
    }

    @AfterAll
    static void stopServer() {
        // Passing true also closes any client connections still open.
        server.shutDown(true);
    }

    private static LdapConnection connect() throws Exception {
        // Each call opens a new plain LDAP connection to the loopback address, tied to the current
        // RequestContext.
        return new LdapConnection(new LdapServerUrl("ldap://127.0.0.1:" + server.getListenPort()), false,
                RequestContext.current(), null, null);
    }

    @Test
    void passwordCheckBindsAsTheUser() throws Exception {
        LdapConnection wrong = connect();
        try {
            assertThrows(ServiceException.class, () -> wrong.bind(JDOE, "nope"));
            // An empty password must fail too: in LDAP, a simple bind with a DN and no password is
            // an unauthenticated bind that a server may accept.
            assertThrows(ServiceException.class, () -> wrong.bind(JDOE, ""));
        } finally {
            wrong.close();
        }
        LdapConnection right = connect();
        try {
            right.bind(JDOE, "pw1");
            // Bound as jdoe, the connection can search, and the name jdoe matches exactly one
            // entry under USERS.
            assertEquals(1, right.searchUsers(USERS, "jdoe", true).size());
        } finally {
            right.close();
        }
    }

    @Test
    void groupLookupsFollowNestedGroups() throws Exception {
        LdapConnection admin = connect();
        try {
            admin.bind("cn=admin," + BASE, "adminpw");

            // With nesting off, only the direct group Sales comes back; Board holds only boss, so
            // it never appears.
            assertEquals(List.of("cn=Sales," + GROUPS), admin.queryGroupsOfUser(USERS, GROUPS, "jdoe", false, 0, null));
            // With nesting on at depth 1, AllStaff is reached through Sales and listed after it.
            assertEquals(List.of("cn=Sales," + GROUPS, "cn=AllStaff," + GROUPS),
                    admin.queryGroupsOfUser(USERS, GROUPS, "jdoe", true, 1, null));
            // An unknown account throws rather than giving an empty list.
            assertThrows(ServiceException.class, () -> admin.queryGroupsOfUser(USERS, GROUPS, "nobody", true, 1, null));

            // Account names of the users, nested groups expanded one level and not listed.
            assertEquals(Set.of("jdoe"), Set.copyOf(admin.queryGroupMembers(GROUPS, "AllStaff", true, true, 1, true, null)));
            // Depth 0 expands no nested group, and AllStaff has no direct user members, so the set
            // is empty.
            assertEquals(Set.of(), Set.copyOf(admin.queryGroupMembers(GROUPS, "AllStaff", true, true, 0, true, null)));
            // With the fourth and sixth arguments false at depth 0, the direct member comes back
            // as a DN, and that member is the nested group Sales itself.
            assertEquals(Set.of("cn=Sales," + GROUPS),
                    Set.copyOf(admin.queryGroupMembers(GROUPS, "AllStaff", true, false, 0, false, null)));
            // A group that does not exist gives null, not an empty collection.
            assertNull(admin.queryGroupMembers(GROUPS, "NoSuchGroup", true, true, 1, true, null));
        } finally {
            admin.close();
        }
    }
}
