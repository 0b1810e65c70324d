/*
 * Stores three closures for one template id and two portfolios, one linked to that template and
 * one without a template, and commits. It then queries PortfolioClosureDao under different
 * combinations of the error and rejected flags. The expected sets show which closures each
 * combination selects, and that a portfolio without a template yields none.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.workflow.bo.WorkflClosure;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The closing mails that apply when a portfolio ends, read through PortfolioClosureDao from the
 * closures of its workflow template: all of them on a normal finish, those sent on error when it
 * is canceled, those sent when rejected when it is refused. In a schema of its own.
 */
class PortfolioClosureTest {

    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_pfclosure_", true);
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        ServiceLocator.getInstance().reset();
        database.drop();
    }

    /**
     * Writes one closure row for the template; every address is distinct, so a result set shows
     * which closures a query returned.
     */
    private static void addClosure(Long templateId, String address, boolean onError, boolean onRejected, Connection conn)
            throws Exception {
        WorkflClosure closure = new WorkflClosure();
        closure.setWorkflowTemplateId(templateId);
        closure.setEmailAddress(address);
        closure.setSendWhenError(onError);
        closure.setSendWhenRejected(onRejected);
        new WorkflowClosureRepository(context, DaoConfig.getInstance()).insert(closure, conn);
    }

    /**
     * Comparing sets makes the order the DAO returns irrelevant.
     */
    private static Set<String> addresses(List<WorkflClosure> closures) {
        return closures.stream().map(WorkflClosure::getEmailAddress).collect(Collectors.toSet());
    }

    @Test
    void closuresFollowTheWayThePortfolioEnded() throws Exception {
        Connection conn = context.acquireConnection();
        try {
            // Only the id is used; no template row is written here.
            Long templateId = 4711L;
            addClosure(templateId, "plain@example.org", false, false, conn);
            addClosure(templateId, "error@example.org", true, false, conn);
            addClosure(templateId, "rejected@example.org", false, true, conn);

            WorkflPortfolio portfolio = new WorkflPortfolio();
            portfolio.setOrgId(1L);
            portfolio.setTitle("closure test");
            portfolio.setWorkflowTemplateId(templateId);
            // insert fills in the portfolio id that the queries below use.
            new PortfolioMapper(context, DaoConfig.getInstance()).insert(portfolio, conn);
            WorkflPortfolio adhoc = new WorkflPortfolio();
            adhoc.setOrgId(1L);
            adhoc.setTitle("no template");
            new PortfolioMapper(context, DaoConfig.getInstance()).insert(adhoc, conn);
            // The rows are committed and stay in this class's own schema until dropSchema drops
            // it.
            conn.commit();

            PortfolioClosureDao dao = new PortfolioClosureDao(context, DaoConfig.getInstance());
            assertEquals(Set.of("plain@example.org", "error@example.org", "rejected@example.org"),
                    addresses(dao.findClosures(portfolio.getId(), false, false, conn)));
            assertEquals(Set.of("error@example.org"), addresses(dao.findClosures(portfolio.getId(), true, false, conn)));
            assertEquals(Set.of("rejected@example.org"), addresses(dao.findClosures(portfolio.getId(), false, true, conn)));
            // The portfolio without a template yields an empty list rather than an exception.
            assertTrue(dao.findClosures(adhoc.getId(), false, false, conn).isEmpty());
        } finally {
            context.release(conn);
        }
    }
}
