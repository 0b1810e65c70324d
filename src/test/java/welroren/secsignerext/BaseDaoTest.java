/*
 * Exercises the generic DAO layer against a real database schema: query-by-example finds, updates
 * and deletes through SigContextTypeDao, with conditions, ordering, limits, subqueries and OR
 * patterns. It also covers keyed inserts through AlertTypeDao, a repository built over a DAO, and
 * a schema check. One schema and RequestContext are set up once for the class and dropped after
 * the last test. Each test gets its own connection from that context and hands it back afterwards.
 * Most tests roll their connection back at the end, so rows they save do not reach tests that
 * count every row.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.bo.AlertType;
import welroren.secpki.bo.SigContextType;

/**
 * Business objects saved, found, updated and deleted through real DAOs, in a schema of their own
 * that the setup step creates in the database "test".
 */
class BaseDaoTest {

    /**
     * Shared by all tests and set in setUpDatabase before any test runs, so every DAO built from
     * it works on the same schema.
     */
    private static RequestContext context;
    private static TestDatabase database;

    /**
     * Connection of the current test; every DAO call receives it explicitly, so the saves and
     * queries of one test share its transaction.
     */
    private Connection conn;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        // The argument is the prefix of the schema name; drop in dropSchema removes that schema
        // after the last test.
        database = TestDatabase.create("t_data_dao_");
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        database.drop();
    }

    @BeforeEach
    void open() throws Exception {
        // A fresh connection per test, handed back in close even when the test fails.
        conn = context.acquireConnection();
    }

    @AfterEach
    void close() {
        context.release(conn);
    }

    private SigContextTypeDao dao() {
        // Builds a DAO bound to the shared context; tests pass the connection to each call rather
        // than to the DAO.
        return DaoFactory.getDaoWithContext(SigContextTypeDao.class, context);
    }

    /**
     * Builds an unsaved object with no id; save fills the id in, as the first test checks.
     */
    private static SigContextType type(String name, String description) {
        SigContextType t = new SigContextType();
        t.setName(name);
        t.setDescription(description);
        return t;
    }

    @Test
    void savesFindsUpdatesAndDeletesABusinessObject() throws Exception {
        SigContextTypeDao dao = dao();
        SigContextType saved = type("qualified", "Qualified signature");
        // Saving an object without an id inserts it and writes the generated key back into the
        // object.
        dao.save(saved, conn);
        assertNotNull(saved.getId());

        // Query by example: only the attributes set on the example, here just the name, become
        // filter terms.
        SigContextType example = new SigContextType();
        example.setName("qualified");
        List<SigContextType> found = dao.findMatching(example, conn);
        assertEquals(1, found.size());
        assertEquals(saved.getId(), found.get(0).getId());
        assertEquals("Qualified signature", found.get(0).getDescription());

        saved.setDescription("Qualified electronic signature");
        // The object now has an id, so this second save updates the row instead of inserting
        // another; findAll still returns a single row.
        dao.save(saved, conn);
        assertEquals("Qualified electronic signature", dao.findById(saved.getId(), conn).getDescription());
        assertEquals(1, dao.findAll(conn).size());

        dao.delete(saved, conn);
        assertNull(dao.findById(saved.getId(), conn));
        // An empty example has no filter terms and counts every row, so 0 shows the delete emptied
        // the table. This test does not roll back and relies on the other tests having rolled back
        // theirs.
        assertEquals(0, dao.countMatching(new SigContextType(), conn));
    }

    @Test
    void valuesAreBoundAsParameters() throws Exception {
        SigContextTypeDao dao = dao();
        // The name holds quotes and an OR clause; if it were pasted into the SQL text, the OR
        // would match both saved rows and the size below would be 2 instead of 1.
        String name = "x' OR '1'='1";
        dao.save(type(name, "quoted"), conn);
        dao.save(type("other", "plain"), conn);

        SigContextType example = new SigContextType();
        example.setName(name);
        List<SigContextType> found = dao.findMatching(example, conn);
        assertEquals(1, found.size());
        assertEquals(name, found.get(0).getName());
        // Undoes the inserts so the counts and findAll results of other tests are not affected.
        conn.rollback();
    }

    @Test
    void conditionsNarrowTheExample() throws Exception {
        SigContextTypeDao dao = dao();
        SigContextType a = type("Advanced", "a");
        SigContextType b = type("Basic", "b");
        SigContextType q = type("Qualified", "q");
        for (SigContextType t : Arrays.asList(a, b, q)) {
            dao.save(t, conn);
        }

        SigContextType like = new SigContextType();
        // A LIKE condition replaces plain equality for this attribute: %ic% matches Basic but
        // neither Advanced nor Qualified.
        like.addCondition("name", FieldMetadata.LIKE, "%ic%");
        assertEquals(Arrays.asList("Basic"), names(dao.findMatching(like, conn)));

        SigContextType lower = new SigContextType();
        lower.setName("basic");
        // Compares the lowered column with the value, so the lowercase basic finds the stored
        // Basic.
        lower.addWhereFunctionPattern("name", FieldMetadata.LOWER_EQUAL);
        assertEquals(Arrays.asList("Basic"), names(dao.findMatching(lower, conn)));

        SigContextType in = new SigContextType();
        // Condition code 12 with a list of ids, here those of Advanced and Qualified; the ids
        // exist because save filled them in above.
        in.addCondition(in.getIdName(), 12, Arrays.asList(a.getId(), q.getId()));
        assertEquals(Arrays.asList("Advanced", "Qualified"), names(dao.findMatching(in, conn)));

        SigContextType values = new SigContextType();
        values.setDescription("changed");
        // values supplies the new description and in supplies the filter, so both rows in the id
        // list get the description changed. The count and delete by that value then hit the same 2
        // rows, leaving only Basic.
        assertEquals(2, dao.updateMatching(values, in, conn));
        assertEquals(2, dao.countMatching(values, conn));
        assertEquals(2, dao.deleteMatching(values, conn));
        assertEquals(Arrays.asList("Basic"), names(dao.findAll(conn)));
        conn.rollback();
    }

    @Test
    void anInConditionTakesAPrimitiveArray() throws Exception {
        SigContextTypeDao dao = dao();
        SigContextType a = type("Advanced", "a");
        SigContextType b = type("Basic", "b");
        dao.save(a, conn);
        dao.save(b, conn);

        SigContextType in = new SigContextType();
        // The same condition accepts a long[] instead of a List and here matches only the id of
        // Basic.
        in.addCondition(in.getIdName(), 12, new long[] {b.getId()});
        assertEquals(Arrays.asList("Basic"), names(dao.findMatching(in, conn)));
        conn.rollback();
    }

    @Test
    void updateMatchingWritesSetAndSelectedAttributesOnly() throws Exception {
        SigContextTypeDao dao = dao();
        SigContextType t = type("Seal", "Electronic seal");
        dao.save(t, conn);

        SigContextType filter = new SigContextType();
        filter.setName("Seal");
        SigContextType values = new SigContextType();
        // description is selected although it was never set, so the update writes it as null; name
        // is neither set nor selected and keeps Seal.
        values.setSelectedAttributes("description");
        assertEquals(1, dao.updateMatching(values, filter, conn));

        SigContextType found = dao.findById(t.getId(), conn);
        assertEquals("Seal", found.getName());
        assertNull(found.getDescription());
        conn.rollback();
    }

    @Test
    void objectsWithAGivenKeyAreInsertedOnceAndThenUpdated() throws Exception {
        AlertTypeDao dao = DaoFactory.getDaoWithContext(AlertTypeDao.class, context);
        AlertType type = new AlertType();
        // The key is set before the first save, so a missing id cannot mark the insert. The test
        // expects the first save to insert and the second to update that same row.
        type.setId(7L);
        type.setDescription("Certificate expires");
        dao.save(type, conn);
        type.setDescription("Certificate expired");
        dao.save(type, conn);

        List<AlertType> all = dao.findAll(conn);
        assertEquals(1, all.size());
        assertEquals("Certificate expired", all.get(0).getDescription());

        AlertType keyless = new AlertType();
        // Without a key, update fails with ServiceException.
        assertThrows(ServiceException.class, () -> dao.update(keyless, conn));
        conn.rollback();
    }

    @Test
    void comparisonOperatorCodesAndNullAttributesWork() throws Exception {
        SigContextTypeDao dao = dao();
        SigContextType a = type("Advanced", "a");
        dao.save(a, conn);
        dao.save(type("Basic", "b"), conn);

        SigContextType equal = new SigContextType();
        // Conditions also take the pattern code of a ComparisonOperator: EQUALS keeps Advanced,
        // NOT_EQUALS keeps Basic.
        equal.addCondition("name", ComparisonOperator.EQUALS.getQbePattern(), "Advanced");
        assertEquals(Arrays.asList("Advanced"), names(dao.findMatching(equal, conn)));
        SigContextType notEqual = new SigContextType();
        notEqual.addCondition("name", ComparisonOperator.NOT_EQUALS.getQbePattern(), "Advanced");
        assertEquals(Arrays.asList("Basic"), names(dao.findMatching(notEqual, conn)));

        SigContextType cleared = new SigContextType();
        // Naming description as a null attribute makes the update write null into it for the rows
        // matched by equal.
        cleared.setNullAttributes("description");
        assertEquals(1, dao.updateMatching(cleared, equal, conn));
        assertNull(dao.findById(a.getId(), conn).getDescription());
        SigContextType noDescription = new SigContextType();
        // In a find, the same setting filters on description being null, which now holds only for
        // Advanced.
        noDescription.setNullAttributes("description");
        assertEquals(Arrays.asList("Advanced"), names(dao.findMatching(noDescription, conn)));
        conn.rollback();
    }

    @Test
    void orderLimitSubquerySelectionAndUnionShapeTheQuery() throws Exception {
        SigContextTypeDao dao = dao();
        for (String name : Arrays.asList("Advanced", "Basic", "Qualified")) {
            dao.save(type(name, name.toLowerCase()), conn);
        }
        SigContextType ordered = new SigContextType();
        // Sorted by name descending and cut to 2 rows, Qualified, Basic, Advanced becomes
        // Qualified, Basic. The names helper would re-sort them, so the order is read directly
        // here.
        ordered.setOrderBy("name DESC");
        ordered.setMaxBoNr(2);
        assertEquals(Arrays.asList("Qualified", "Basic"),
                dao.findMatching(ordered, conn).stream().map(SigContextType::getName).toList());

        SigContextType idOnly = new SigContextType();
        idOnly.setId(1L);
        // basicIds, with idOnly as its select pattern and SigContextType as its table, becomes a
        // subquery on the rows named Basic; passed as the value of the condition with code 12, it
        // restricts in to the ids that subquery yields.
        SigContextType basicIds = new SigContextType();
        basicIds.setName("Basic");
        basicIds.setSelectPattern(idOnly);
        basicIds.setTableName("SigContextType");
        SigContextType in = new SigContextType();
        in.addCondition(in.getIdName(), 12, basicIds);
        assertEquals(Arrays.asList("Basic"), names(dao.findMatching(in, conn)));

        SigContextType advanced = new SigContextType();
        advanced.setName("Advanced");
        SigContextType qualified = new SigContextType();
        qualified.setName("Qualified");
        SigContextType union = new SigContextType();
        // Each OR pattern adds one alternative example, so a row matching either name is returned.
        union.addOrPattern(advanced);
        union.addOrPattern(qualified);
        assertEquals(Arrays.asList("Advanced", "Qualified"), names(dao.findMatching(union, conn)));
        conn.rollback();
    }

    @Test
    void repositoryFindsByIdsThroughItsDao() throws Exception {
        SigContextTypeDao dao = dao();
        SigContextType a = type("Advanced", "a");
        SigContextType q = type("Qualified", "q");
        for (SigContextType t : Arrays.asList(a, type("Basic", "b"), q)) {
            dao.save(t, conn);
        }
        // Anonymous repository wired to this test's DAO, its connection and a factory for empty
        // examples.
        AbstractRepository<SigContextType> repository = new AbstractRepository<>() {
            @Override
            protected BaseDao<SigContextType> getDao() {
                return dao;
            }

            @Override
            protected Connection getConnection() {
                return conn;
            }

            @Override
            protected SigContextType newEntity() {
                return new SigContextType();
            }
        };
        assertEquals(Arrays.asList("Advanced", "Qualified"), names(repository.findByIds(Set.of(a.getId(), q.getId()))));
        // An empty id set is rejected with DaoException rather than answered with an empty list.
        assertThrows(DaoException.class, () -> repository.findByIds(Set.of()));
        conn.rollback();
    }

    private static List<String> names(List<SigContextType> types) {
        // Names are sorted alphabetically so that assertions do not depend on the database's row
        // order.
        return types.stream().map(SigContextType::getName).sorted().toList();
    }

    @Test
    void checksEachArchiveTableAgainstItsOwnType() throws Exception {
        // Passes when checkAllSchemas throws nothing for this schema, using the connection opened
        // for the test.
        BaseSchemaChecker.checkAllSchemas(context, context.getDatabaseOperations(), conn, "XaipCont", database.getSchema());
    }
}
