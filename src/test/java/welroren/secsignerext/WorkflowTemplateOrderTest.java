/*
 * Creates a schema in the local PostgreSQL database test once, then inserts three inactive
 * templates in context 7. The test writes each template's position in a chosen order through
 * updateMatching and checks that findMatching ordered by that position lists the same order. After
 * all tests the schema is dropped with CASCADE and the connection pool is closed.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.common.PropertyUtil;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * The order the template editor gives the templates (their positions in the context lists) is
 * stored with each template and is the order in which the templates of a context are listed.
 */
class WorkflowTemplateOrderTest {

    /**
     * The millisecond suffix gives each run a new schema name, so it does not meet a schema from
     * an earlier run.
     */
    private static final String SCHEMA = "t_wftorder_" + System.currentTimeMillis();

    private static RequestContext context;
    private static ConnectionSettings database;

    @BeforeAll
    static void setUp() throws Exception {
        PropertyUtil props = new PropertyUtil();
        props.setProperty("main.JdbcUrl", "jdbc:postgresql://127.0.0.1:5432/test");
        props.setProperty("main.DbUser", "postgres");
        props.setProperty("main.Schema", SCHEMA);
        context = new RequestContext(new ServerConfig(props));
        // Kept for tearDown, which takes its connection from these settings rather than from the
        // request context.
        database = ((JdbcDatabaseOperations) context.getDatabaseOperations()).getSettings();
        database.setupDatabase(false);
    }

    @AfterAll
    static void tearDown() throws Exception {
        Connection c = database.getConnection();
        try (Statement stmt = c.createStatement()) {
            // CASCADE drops the tables inside along with the schema.
            stmt.execute("DROP SCHEMA " + SCHEMA + " CASCADE");
            c.commit();
        } finally {
            database.releaseConnection(c);
            // Closed last, after the drop has been committed.
            ConnectionPoolManager.getInstance().closePool(RequestContext.DB_CONNECTION_ID);
        }
    }

    /**
     * Each template is inactive and in context 7, the values the filter below matches, and insert
     * gives it its id.
     */
    private static Long insertTemplate(WorkflowTemplateMapper dao, String name, Connection c) throws Exception {
        WorkflowTemplate template = WorkflowTemplateMapper.createTemplate(1L, 1L);
        template.setShortName(name);
        template.setWorkflowContextId(7L);
        template.setActive(false);
        dao.insert(template, c);
        return template.getId();
    }

    @Test
    void templatesOfAContextAreListedInTheGivenOrder() throws Exception {
        Connection c = context.acquireConnection();
        try {
            WorkflowTemplateMapper dao = new WorkflowTemplateMapper(context, DaoConfig.getInstance());
            Long contract = insertTemplate(dao, "Contract", c);
            Long invoice = insertTemplate(dao, "Invoice", c);
            Long order = insertTemplate(dao, "Order", c);

            // This order differs from insert order, so the listing cannot match by insert order
            // alone.
            List<Long> given = Arrays.asList(order, contract, invoice);
            long index = 0;
            for (Long templateId : given) {
                WorkflowTemplate criteria = new WorkflowTemplate();
                // Only the id is set in the criteria and only the index in the values, so each
                // call changes one row, as the count of 1 confirms.
                criteria.setId(templateId);
                WorkflowTemplate values = new WorkflowTemplate();
                // Positions 0, 1 and 2 in the given order: Order 0, Contract 1, Invoice 2.
                values.setWrkflContextIndex(Long.valueOf(index++));
                assertEquals(1L, dao.updateMatching(values, criteria, c));
            }

            WorkflowTemplate filter = new WorkflowTemplate();
            filter.setOrgId(1L);
            filter.setWorkflowContextId(7L);
            filter.setActive(false);
            // The order is given by the property name.
            filter.setOrderBy("wrkflContextIndex ASC");
            List<Long> listed = dao.findMatching(filter, c).stream().map(WorkflowTemplate::getId).collect(Collectors.toList());
            assertEquals(given, listed);
            // Invoice is third in the given list, so its stored index is 2.
            assertEquals(Long.valueOf(2L), dao.getById(invoice, c).getWrkflContextIndex());
        } finally {
            // Rolls back the inserts and updates whether or not the asserts pass.
            context.rollback(c, null);
            context.release(c);
        }
    }
}
