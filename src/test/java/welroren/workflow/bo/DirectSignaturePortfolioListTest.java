/*
 * Stores three portfolios of one org that differ only in owner and direct-signature flag, and
 * checks that the list query returns just the direct one of the owner asked for. It then writes
 * and clears the status message through update, which takes one example object for the new values
 * and one for the rows to match.
 */
package welroren.workflow.bo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.secsignerext.PortfolioMapper;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.TestDatabase;

/**
 * The started-workflow list of the signature portal: the direct signature portfolios of a user
 * (PortfolioMapper.findDirectSignaturePortfolios) and the status message a status change stores.
 */
class DirectSignaturePortfolioListTest {

    private static RequestContext context;
    private static TestDatabase database;

    private Connection conn;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_spps_direct_");
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        database.drop();
    }

    @BeforeEach
    void open() throws Exception {
        conn = context.acquireConnection();
    }

    @AfterEach
    void close() throws Exception {
        conn.rollback();
        context.release(conn);
    }

    /**
     * All portfolios share org 3 and the in-progress status, so owner and direct flag are the only
     * differences the query can act on.
     */
    private WorkflPortfolio store(PortfolioMapper dao, String name, Long ownerId, boolean direct) throws Exception {
        WorkflPortfolio portfolio = new WorkflPortfolio();
        portfolio.setName(name);
        portfolio.setOrgId(3L);
        portfolio.setOwnerId(ownerId);
        portfolio.setDirectSignature(direct);
        portfolio.setStatus(WorkflPortfolio.STATUS_IN_PROGRESS);
        dao.save(portfolio, conn);
        return portfolio;
    }

    @Test
    void listsTheDirectSignaturePortfoliosOfTheOwnerAndKeepsTheStatusMessage() throws Exception {
        PortfolioMapper dao = new PortfolioMapper(context, null);
        WorkflPortfolio own = store(dao, "Own direct", 41L, true);
        store(dao, "Other owner", 42L, true);
        store(dao, "Not direct", 41L, false);

        // The query asks for owner 41 in org 3 without a filter: "Other owner" fails on owner and
        // "Not direct" on the flag, which leaves one portfolio.
        List<WorkflPortfolio> found = dao.findDirectSignaturePortfolios(41L, 3L, null, conn);
        assertEquals(1, found.size());
        assertEquals(own.getId(), found.get(0).getId());
        // The filter callback narrows the example before the query.
        assertTrue(dao.findDirectSignaturePortfolios(41L, 3L, p -> p.setName("no such name"), conn).isEmpty());

        assertTrue(PortfolioMapper.isApprovalWorkflow(own));
        WorkflPortfolio finished = dao.copyPortfolio(own);
        finished.setStatus(3);
        // An in-progress portfolio counts as an approval workflow; the copy whose status is set to
        // 3 does not.
        assertFalse(PortfolioMapper.isApprovalWorkflow(finished));

        WorkflPortfolio values = new WorkflPortfolio();
        values.setStatusMessage("Refused by the signer");
        WorkflPortfolio where = new WorkflPortfolio();
        where.setId(own.getId());
        // The return value is the count of updated rows, here one: the row whose id was set in the
        // where example.
        assertEquals(1L, dao.update(values, where, conn));
        assertEquals("Refused by the signer", dao.findPortfolio(own.getId(), conn).getPortfolioStatusMsg());

        WorkflPortfolio cleared = new WorkflPortfolio();
        cleared.setModifiedBy(41L);
        // The column is cleared by naming its attribute in setNullAttributes; modifiedBy gives the
        // update a value to write as well.
        cleared.setNullAttributes("PortfolioStatusMsg");
        dao.update(cleared, where, conn);
        assertNull(dao.findPortfolio(own.getId(), conn).getPortfolioStatusMsg());
    }
}
