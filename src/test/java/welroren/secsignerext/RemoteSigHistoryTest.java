package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import welroren.secpki.bo.RemoteSigHstry;

/**
 * The remote signature history of an org is stored and then anonymized as the org's history
 * settings say; an org without such settings keeps its entries as given.
 */
class RemoteSigHistoryTest {

    @Test
    void theHistoryOfAnOrgWithoutHistorySettingsIsStoredAsGiven() throws Exception {
        try (TestDatabase database = TestDatabase.create("t_rshist_", true)) {
            Connection conn = database.open();
            Long org = database.org(conn, "history", null).getId();
            RemoteSigHstryService history = new RemoteSigHstryService(database.getContext(), DaoConfig.getInstance());
            RemoteSigHstry entry = new RemoteSigHstry();
            entry.setOrgId(org);
            entry.setUserName("sam");
            history.storeHistory(Arrays.asList(entry), org, conn);
            assertEquals("sam", history.findById(entry.getId(), conn).getUserName());
        }
    }
}
