package welroren.workflow.bo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.common.PropertyUtil;
import welroren.secsignerext.BaseDao;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.ConnectionPoolManager;
import welroren.secsignerext.ConnectionSettings;
import welroren.secsignerext.JdbcDatabaseOperations;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.ServerConfig;

/**
 * A portfolio with a step and a signer of that step, stored through the DAOs in a schema of their
 * own that the setup step creates, and read back.
 */
class PortfolioStorageTest {

    private static final String SCHEMA = "t_bob_portfolio_" + System.currentTimeMillis();

    private static RequestContext context;
    private static ConnectionSettings database;

    private Connection conn;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        PropertyUtil props = new PropertyUtil();
        props.setProperty("main.JdbcUrl", "jdbc:postgresql://127.0.0.1:5432/test");
        props.setProperty("main.DbUser", "postgres");
        props.setProperty("main.Schema", SCHEMA);
        context = new RequestContext(new ServerConfig(props));
        database = ((JdbcDatabaseOperations) context.getDatabaseOperations()).getSettings();
        database.setupDatabase(false);
    }

    @AfterAll
    static void dropSchema() throws Exception {
        Connection c = database.getConnection();
        try (Statement stmt = c.createStatement()) {
            stmt.execute("DROP SCHEMA " + SCHEMA + " CASCADE");
            c.commit();
        } finally {
            database.releaseConnection(c);
            ConnectionPoolManager.getInstance().closePool(RequestContext.DB_CONNECTION_ID);
        }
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

    /** The DAO base on the table of the business object that the factory makes. */
    private static <T extends BusinessObject> BaseDao<T> daoOf(Supplier<T> factory) {
        return new BaseDao<T>(context, null) {
            @Override
            protected T newEntity() {
                return factory.get();
            }
        };
    }

    @Test
    void storesAPortfolioWithAStepAndASignerAndReadsThemBack() throws Exception {
        BaseDao<WorkflPortfolio> portfolios = daoOf(WorkflPortfolio::new);
        BaseDao<WorkflPfStep> steps = daoOf(WorkflPfStep::new);
        BaseDao<WflPfStepSigner> signers = daoOf(WflPfStepSigner::new);

        WorkflPortfolio portfolio = new WorkflPortfolio();
        portfolio.setName("Contract 2026-17");
        portfolio.setOrgId(3L);
        portfolio.setWorkflowTemplateId(11L);
        portfolio.setStatus(WorkflPortfolio.STATUS_IN_PROGRESS);
        portfolio.setOrdered(Boolean.TRUE);
        portfolios.save(portfolio, conn);
        assertNotNull(portfolio.getId());

        WorkflPfStep step = new WorkflPfStep();
        step.setWorkflPortfolioId(portfolio.getId());
        step.setWorkflowStepId(21L);
        step.setWorkflowActionId(2L);
        step.setIndex(1L);
        step.setProcessed(Boolean.FALSE);
        steps.save(step, conn);
        assertNotNull(step.getId());

        WflPfStepSigner signer = new WflPfStepSigner();
        signer.setWorkflPfStepId(step.getId());
        signer.setPortfolioId(portfolio.getId());
        signer.setSignerName("Erika Mustermann");
        signer.setEmailAddress("erika@example.org");
        signer.setPrimary(Boolean.TRUE);
        signer.setActive(Boolean.TRUE);
        signers.save(signer, conn);
        assertNotNull(signer.getId());

        WorkflPortfolio readPortfolio = portfolios.findById(portfolio.getId(), conn);
        assertEquals("Contract 2026-17", readPortfolio.getName());
        assertEquals(11L, readPortfolio.getWorkflowTemplateId());
        assertTrue(readPortfolio.isInProgress());
        assertFalse(readPortfolio.isFinished());
        assertTrue(readPortfolio.isOrdered());

        WorkflPfStep stepExample = new WorkflPfStep();
        stepExample.setWorkflPortfolioId(portfolio.getId());
        List<WorkflPfStep> readSteps = steps.findMatching(stepExample, conn);
        assertEquals(1, readSteps.size());
        WorkflPfStep readStep = readSteps.get(0);
        assertEquals(step.getId(), readStep.getId());
        assertEquals(21L, readStep.getWorkflowStepId());
        assertEquals(1L, readStep.getIndex());
        assertFalse(readStep.isProcessed());

        WflPfStepSigner signerExample = new WflPfStepSigner();
        signerExample.setWorkflPfStepId(readStep.getId());
        List<WflPfStepSigner> readSigners = signers.findMatching(signerExample, conn);
        assertEquals(1, readSigners.size());
        WflPfStepSigner readSigner = readSigners.get(0);
        assertEquals("Erika Mustermann", readSigner.getSignerName());
        assertEquals("erika@example.org", readSigner.getEmailAddress());
        assertEquals(portfolio.getId(), readSigner.getPortfolioId());
        assertTrue(readSigner.isPrimary());
    }

    @Test
    void aPortfolioIsFinishedOnlyOnceItLeftTheCreatedAndRunningStates() {
        WorkflPortfolio portfolio = new WorkflPortfolio();
        assertFalse(portfolio.isFinished());
        portfolio.setStatus(WorkflPortfolio.STATUS_CREATED);
        assertFalse(portfolio.isFinished());
        portfolio.setStatus(WorkflPortfolio.STATUS_IN_PROGRESS);
        assertFalse(portfolio.isFinished());
        portfolio.setStatus(33);
        assertTrue(portfolio.isFinished());
    }
}
