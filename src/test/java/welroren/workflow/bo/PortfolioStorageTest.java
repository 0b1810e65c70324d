/*
 * Stores workflow data through its DAOs and services and reads it back. This covers portfolios
 * with indexed steps and signers, action options, template documents and signers, observers,
 * admins, closing mails, presets, upload requests and annotation options, and the start, refusal
 * and completion of a portfolio by WorkflowService. The schema and RequestContext are shared by
 * the class, while each test writes on its own connection that is rolled back after it. Tests that
 * call services first register the context, that connection and a session of user 41 in the
 * ServiceLocator singleton, then reset it in finally. Many rows point to fixed parent ids that no
 * test stores.
 */
package welroren.workflow.bo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.secsignerext.BaseDao;
import welroren.secsignerext.DirectSimpleSignatureWorkflowPreset;
import welroren.secsignerext.DocAccessDao;
import welroren.secsignerext.DocAccessUtil;
import welroren.secsignerext.PortfolioMapper;
import welroren.secsignerext.PortfolioStepSignerDao;
import welroren.secsignerext.WorkflDocumentMapper;
import welroren.secsignerext.WorkflNotesHistoryMapper;
import welroren.secsignerext.WorkflowHistoryMapper;
import welroren.secsignerext.WorkflowUpldDocDao;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.RestException;
import welroren.secsignerext.ServiceLocator;
import welroren.secsignerext.SessionContext;
import welroren.secsignerext.TestDatabase;
import welroren.secsignerext.WorkflDocTmpltMapper;
import welroren.secsignerext.WorkflPfStatusDao;
import welroren.secsignerext.WorkflPfObserverDao;
import welroren.secsignerext.WorkflPfStepMapper;
import welroren.secsignerext.WorkflowActionDao;
import welroren.secsignerext.WorkflowActionMapper;
import welroren.secsignerext.WorkflowService;
import welroren.secsignerext.AnnotationOptionsDao;
import welroren.secsignerext.DefaultProvider;
import welroren.secsignerext.ServiceException;
import welroren.secsignerext.ReminderSettings;
import welroren.secsignerext.SignerType;
import welroren.secsignerext.UploadDocService;
import welroren.secsignerext.WorkflAdminDao;
import welroren.secsignerext.WorkflStepSignerDao;
import welroren.secsignerext.WorkflowClosureRepository;
import welroren.secsignerext.WorkflowStepDao;
import welroren.secsignerext.WorkflowTemplateMapper;

/**
 * A portfolio with a step and a signer of that step, stored through the DAOs in a schema of their
 * own that the setup step creates, and read back.
 */
class PortfolioStorageTest {

    /**
     * These are static because the BeforeAll and AfterAll methods that set and drop them are
     * static.
     */
    private static RequestContext context;
    private static TestDatabase database;

    private Connection conn;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        // The prefix names a schema for this class alone, apart from the schemas of the other DAO
        // test classes.
        database = TestDatabase.create("t_bob_portfolio_");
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
        // Rollback comes before release, so the connection goes back without this test's pending
        // writes.
        conn.rollback();
        context.release(conn);
    }

    @Test
    void storesAPortfolioWithAStepAndASignerAndReadsThemBack() throws Exception {
        PortfolioMapper portfolios = new PortfolioMapper(context, null);
        WorkflPfStepMapper steps = new WorkflPfStepMapper(context, null);
        PortfolioStepSignerDao signers = new PortfolioStepSignerDao(context, null);

        WorkflPortfolio portfolio = new WorkflPortfolio();
        portfolio.setName("Contract 2026-17");
        portfolio.setOrgId(3L);
        portfolio.setWorkflowTemplateId(11L);
        portfolio.setStatus(WorkflPortfolio.STATUS_IN_PROGRESS);
        portfolio.setOrdered(Boolean.TRUE);
        // save writes the generated id into the object, and the step and signer below refer to it,
        // so the portfolio has to be saved first.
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
        // The signer refers to its step and also directly to the portfolio, which the read-back
        // checks.
        signer.setPortfolioId(portfolio.getId());
        signer.setSignerName("Erika Mustermann");
        signer.setEmailAddress("erika@example.org");
        signer.setPrimary(Boolean.TRUE);
        signer.setActive(Boolean.TRUE);
        signers.save(signer, conn);
        assertNotNull(signer.getId());

        WorkflPortfolio readPortfolio = portfolios.getPortfolio(portfolio.getId(), conn);
        assertEquals("Contract 2026-17", readPortfolio.getName());
        assertEquals(11L, readPortfolio.getWorkflowTemplateId());
        // The in-progress status makes isInProgress true and isFinished false; the ordered flag
        // survives the round trip.
        assertTrue(readPortfolio.isInProgress());
        assertFalse(readPortfolio.isFinished());
        assertTrue(readPortfolio.isOrdered());

        List<WorkflPfStep> readSteps = steps.findByPortfolioId(portfolio.getId(), conn);
        assertEquals(1, readSteps.size());
        WorkflPfStep readStep = readSteps.get(0);
        assertEquals(step.getId(), readStep.getId());
        assertEquals(21L, readStep.getWorkflowStepId());
        assertEquals(1L, readStep.getIndex());
        assertFalse(readStep.isProcessed());

        WflPfStepSigner signerExample = new WflPfStepSigner();
        signerExample.setWorkflPfStepId(readStep.getId());
        // Only the step id is set, so the example matches the signers of that step.
        List<WflPfStepSigner> readSigners = signers.findMatching(signerExample, conn);
        assertEquals(1, readSigners.size());
        WflPfStepSigner readSigner = readSigners.get(0);
        assertEquals("Erika Mustermann", readSigner.getSignerName());
        assertEquals("erika@example.org", readSigner.getEmailAddress());
        assertEquals(portfolio.getId(), readSigner.getPortfolioId());
        assertTrue(readSigner.isPrimary());
    }

    @Test
    void stepsStayInIndexOrderWhenOneIsInsertedAndAFinishedStepIsProcessed() throws Exception {
        PortfolioMapper portfolios = new PortfolioMapper(context, null);
        WorkflPfStepMapper steps = new WorkflPfStepMapper(context, null);
        WorkflPortfolio portfolio = new WorkflPortfolio();
        portfolio.setName("Two signers");
        portfolio.setStatus(WorkflPortfolio.STATUS_IN_PROGRESS);
        portfolios.save(portfolio, conn);
        // A portfolio without steps reports maximum index 0 rather than null.
        assertEquals(0L, steps.getMaxIndex(portfolio.getId(), conn));
        WorkflPfStep first = stepAt(portfolio, 1L, steps);
        WorkflPfStep second = stepAt(portfolio, 2L, steps);

        // shiftStepsFrom with index 2 moves the step at index 2 and those after it up by one, so
        // second goes to 3 and index 2 is free for the inserted step.
        steps.shiftStepsFrom(portfolio.getId(), 2L, conn);
        WorkflPfStep inserted = stepAt(portfolio, 2L, steps);
        assertEquals(3L, steps.getMaxIndex(portfolio.getId(), conn));
        // findByPortfolioId returns steps by index, not by insertion: inserted was saved last but
        // comes between first and second.
        assertEquals(List.of(first.getId(), inserted.getId(), second.getId()),
                BaseDao.collectIds(steps.findByPortfolioId(portfolio.getId(), conn)));
        // The last step is the one with the highest index, which is now second at 3.
        assertEquals(second.getId(), steps.findLastStep(portfolio.getId(), conn).getId());

        // finishStep marks the step processed and records user 77 and a processing date.
        steps.finishStep(first.getId(), 77L, conn);
        WorkflPfStep finished = steps.loadById(first.getId(), conn);
        assertTrue(finished.isProcessed());
        assertEquals(77L, finished.getProcessedBy());
        assertNotNull(finished.getProcessedDate());

        portfolios.setCurrentStep(portfolio.getId(), inserted.getId(), conn);
        assertEquals(inserted.getId(), portfolios.getPortfolio(portfolio.getId(), conn).getCurrentStepId());

        // Deleting the portfolio also removes its steps, and getPortfolio then returns null
        // instead of throwing.
        portfolios.deletePortfolio(portfolio.getId(), conn);
        assertEquals(null, portfolios.getPortfolio(portfolio.getId(), conn));
        assertTrue(steps.findByPortfolioId(portfolio.getId(), conn).isEmpty());
    }

    @Test
    void theActionTypeInForceAtAStepIsItsDefaultAlternative() throws Exception {
        WorkflowActionDao actions = new WorkflowActionDao(context, null);
        // Action 900 gets three options: type 1 as a non-default alternative, and type 3 twice as
        // the default, with access types 5 and 4.
        actions.insertOption(option(900L, 1L, 4L, false), conn);
        actions.insertOption(option(900L, 3L, 5L, true), conn);
        actions.insertOption(option(900L, 3L, 4L, true), conn);
        // The action type in force is that of the default alternative, 3, not 1, which was
        // inserted first.
        assertEquals(3L, actions.getActionTypeId(900L, conn));
        // Access type 4 appears once although two options carry it, and the ids come in ascending
        // order although 5 was inserted before 4.
        assertEquals(List.of(4L, 5L), actions.getAccessTypeIds(900L, conn));
        // uniqueActionTypes collapses the three options to the two distinct types 1 and 3.
        assertEquals(2, WorkflowActionDao.uniqueActionTypes(actions.getActionOptions(900L, conn)).size());

        WorkflPfStepMapper steps = new WorkflPfStepMapper(context, null);
        WorkflPfStep step = new WorkflPfStep();
        step.setWorkflowActionId(900L);
        steps.save(step, conn);
        // getActionTypeIds takes a step id and reaches the options through the step's workflow
        // action id, 900.
        assertEquals(List.of(1L, 3L), actions.getActionTypeIds(step.getId(), conn));

        // The arguments match only the type-1 option: action 900, type 1, approval 2 as set by the
        // option helper, and access 4. Two options are left.
        actions.deleteOption(900L, 1L, 2L, 4L, conn);
        assertEquals(2, actions.getActionOptions(900L, conn).size());
    }

    @Test
    void templateDocumentsComeInIndexOrderAndWithoutContentWhenAsked() throws Exception {
        WorkflDocTmpltMapper documents = new WorkflDocTmpltMapper(context, null);
        WorkflDocTmplt second = templateDocument(2, "annex.pdf");
        WorkflDocTmplt first = templateDocument(1, "contract.pdf");
        // The index-2 document is inserted before the index-1 one, so the order read back can only
        // come from the index.
        documents.insertTemplateDocument(second, conn);
        documents.insertTemplateDocument(first, conn);

        // With false the documents come ordered by document index and without content, their bytes
        // null.
        List<WorkflDocTmplt> read = documents.findByWorkflowId(500L, false, conn);
        assertEquals(List.of("contract.pdf", "annex.pdf"), read.stream().map(WorkflDocTmplt::getDocumentName).toList());
        assertEquals(null, read.get(0).getDocumentBytes());
        // With true the single document is read with its three bytes.
        assertEquals(3, documents.findTemplateDocument(first.getId(), true, conn).getDocumentBytes().length);

        documents.deleteTemplateDocument(first.getId(), conn);
        // One template document remains after the other is deleted.
        assertEquals(1, documents.findByWorkflowId(500L, true, conn).size());
    }

    @Test
    void aSignerMadeObserverIsGoneOnceTheUsersReferencesAreCleared() throws Exception {
        WorkflPfObserverDao observers = new WorkflPfObserverDao(context, null);
        WflPfStepSigner signer = new WflPfStepSigner();
        signer.setUserIdId(41L);
        // The signer's user id 41 becomes an observer of portfolio 600; the signer itself is never
        // stored.
        observers.setSignerAsObserver(signer, 600L, conn);
        assertEquals(1, observers.findByPortfolioId(600L, conn).size());
        assertEquals(java.util.Set.of(600L), observers.findPortfolioIdsByUserId(41L, conn));

        // Clearing the references of user 41 with these arguments leaves portfolio 600 with no
        // observer.
        observers.clearReferences(41L, "userIdId", true, conn);
        assertTrue(observers.findByPortfolioId(600L, conn).isEmpty());
    }

    /**
     * Every template document belongs to template 500 and carries three bytes of content, the
     * length checked when content is loaded.
     */
    private static WorkflDocTmplt templateDocument(int index, String name) {
        WorkflDocTmplt document = new WorkflDocTmplt();
        document.setWorkflowTemplateId(500L);
        document.setWorkflowDocIndex(index);
        document.setDocumentName(name);
        document.setDocument(new byte[] {1, 2, 3});
        document.setPatternId(1);
        return document;
    }

    @Test
    void aPatternActionOffersEachTypeAndApprovalWithEachAccessUntilItIsDeleted() throws Exception {
        WorkflowActionMapper actionDao = new WorkflowActionMapper(context, null);
        WorkflowActionDao options = new WorkflowActionDao(context, null);
        // The third list holds the approval ids 2 and 6 read back below. Together the three lists
        // yield four options, and the type in force is 3, the first of 3 and 1. The approval ids
        // are compared as a set, ignoring order.
        Long actionId = actionDao.createAction(List.of(4L, 5L), List.of(3L, 1L), List.of(2L, 6L), conn);
        assertEquals(4, options.getActionOptions(actionId, conn).size());
        assertEquals(3L, options.getActionTypeId(actionId, conn));
        assertEquals(java.util.Set.of(2L, 6L), java.util.Set.copyOf(options.getSignApprovalTypeIds(actionId, conn)));

        // deleteAction removes the options together with the action, after which findById returns
        // null.
        actionDao.deleteAction(actionId, conn);
        assertTrue(options.getActionOptions(actionId, conn).isEmpty());
        assertEquals(null, actionDao.findById(actionId, conn));
    }

    /**
     * Every option gets approval id 2, which the deleteOption call above has to repeat in order to
     * match one.
     */
    private static WflActionOption option(long actionId, long typeId, long accessTypeId, boolean inForce) {
        WflActionOption option = new WflActionOption();
        option.setWorkflowActionId(actionId);
        option.setWflActionTypeId(typeId);
        option.setSigApprovalId(2L);
        option.setAccessTypeId(accessTypeId);
        option.setDfltAlternative(inForce);
        return option;
    }

    /**
     * Saves an unprocessed step of the given portfolio at the given index, without step or action
     * id; the portfolio must already have an id.
     */
    private WorkflPfStep stepAt(WorkflPortfolio portfolio, long index, WorkflPfStepMapper steps) throws Exception {
        WorkflPfStep step = new WorkflPfStep();
        step.setWorkflPortfolioId(portfolio.getId());
        step.setIndex(index);
        step.setProcessed(Boolean.FALSE);
        steps.save(step, conn);
        return step;
    }

    @Test
    void aPortfolioWithADocumentAndTwoSignersIsStartedAndTheFirstSignerRefusesIt() throws Exception {
        PortfolioMapper portfolios = new PortfolioMapper(context, null);
        WorkflPfStepMapper steps = new WorkflPfStepMapper(context, null);
        // The helper stores the index-2 step before the index-1 step, so get(0) below is the
        // index-1 step only because findByPortfolioOrdered orders by index.
        WorkflPortfolio portfolio = createdPortfolioWithTwoSigners();
        WorkflPfStep first = steps.findByPortfolioOrdered(portfolio.getId(), conn).get(0);
        WorkflPfStep second = steps.findByPortfolioOrdered(portfolio.getId(), conn).get(1);
        try {
            WorkflowService workflows = workflowServiceOfUser41();
            // startWorkflow returns the step it makes current, the one with the lowest index.
            assertEquals(first.getId(), workflows.startWorkflow(portfolio).getId());
            WorkflPortfolio started = portfolios.getPortfolio(portfolio.getId(), conn);
            assertTrue(started.isInProgress());
            assertEquals(first.getId(), started.getCurrentStepId());
            // The starting user is the session user 41 registered by workflowServiceOfUser41.
            assertEquals(41L, started.getStartedBy());
            // Starting a portfolio that is already in progress fails with code 409.
            assertEquals(409, assertThrows(RestException.class, () -> workflows.startWorkflow(started)).getCode());

            // The decline reason travels in the map under the key declinereasonfromsigner.
            WorkflowHistory history = workflows.refuseWorkflow(started, first,
                    java.util.Map.of("declinereasonfromsigner", "Wrong rent"));
            // The history entry and the portfolio status both carry the REFUSED code, and a
            // refused portfolio counts as finished.
            assertEquals(Long.valueOf(WorkflPfStatusDao.REFUSED), history.getActionTypeId());
            WorkflPortfolio refused = portfolios.getPortfolio(portfolio.getId(), conn);
            assertEquals(Integer.valueOf(WorkflPfStatusDao.REFUSED), refused.getStatus());
            assertTrue(refused.isFinished());
            // Only the refused step is processed, by the session user; the second step stays open.
            assertEquals(41L, steps.loadById(first.getId(), conn).getProcessedBy());
            assertFalse(steps.loadById(second.getId(), conn).isProcessed());
            WorkflowHistory example = new WorkflowHistory();
            example.setPortfolioId(portfolio.getId());
            // The calls so far leave two history rows for the portfolio.
            assertEquals(2, new WorkflowHistoryMapper(context, null).findMatching(example, conn).size());
            WorkflNotesHistory note = new WorkflNotesHistory();
            note.setPortfolioId(portfolio.getId());
            // The decline reason is kept as the portfolio's note.
            assertEquals("Wrong rent", new WorkflNotesHistoryMapper(context, null).findMatching(note, conn).get(0).getNote());
            // A refused portfolio cannot be refused again: the call fails with 409.
            assertEquals(409, assertThrows(RestException.class, () -> workflows.refuseWorkflow(refused, first, null)).getCode());
        } finally {
            // The locator is reset in finally, so the session and connection registered for this
            // test do not stay in the singleton.
            ServiceLocator.getInstance().reset();
        }
    }

    @Test
    void eachAcceptedStepHandsThePortfolioOnUntilTheLastFinishesIt() throws Exception {
        PortfolioMapper portfolios = new PortfolioMapper(context, null);
        WorkflPortfolio portfolio = createdPortfolioWithTwoSigners();
        try {
            WorkflowService workflows = workflowServiceOfUser41();
            WorkflPfStep first = workflows.startWorkflow(portfolio);
            // allowInvalidSignature on the current step returns the next step by index and makes
            // it current.
            WorkflPfStep second = workflows.allowInvalidSignature(portfolio, first);
            assertNotNull(second);
            WorkflPortfolio running = portfolios.getPortfolio(portfolio.getId(), conn);
            assertTrue(running.isInProgress());
            assertEquals(second.getId(), running.getCurrentStepId());

            // On the last step it returns null and sets the portfolio to FINISHED.
            assertEquals(null, workflows.allowInvalidSignature(running, second));
            WorkflPortfolio finished = portfolios.getPortfolio(portfolio.getId(), conn);
            assertEquals(Integer.valueOf(WorkflPfStatusDao.FINISHED), finished.getStatus());
            assertTrue(finished.isFinished());
        } finally {
            ServiceLocator.getInstance().reset();
        }
    }

    @Test
    void theDownloadHoldsBothDocumentsOfTheSameName() throws Exception {
        WorkflPortfolio portfolio = new WorkflPortfolio();
        portfolio.setName("Lease");
        portfolio.setOrgId(3L);
        new PortfolioMapper(context, null).save(portfolio, conn);
        // Both documents have the name lease.pdf but different content.
        for (String text : List.of("first", "second")) {
            WorkflDocument document = new WorkflDocument();
            document.setPortfolioId(portfolio.getId());
            document.setDocumentName("lease.pdf");
            document.setDocumentBytes(text.getBytes());
            new WorkflDocumentMapper(context, null).save(document, conn);
        }
        welroren.secsignerext.ZipExportOptions options = new welroren.secsignerext.ZipExportOptions();
        options.setAddDocumentsToZip(true);
        welroren.secsignerext.HttpContent zip = welroren.secsignerext.DocumentVisibilityFilter.createPortfolioDownload(
                portfolio.getId(), null, null, options, false, false, Set.of(), true, false, false, context, conn);
        int entries = 0;
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip.getData()))) {
            while (in.getNextEntry() != null) {
                entries++;
            }
        }
        // Two entries show that neither of the same-named documents was left out of the zip.
        assertEquals(2, entries);
    }

    /** A created portfolio with a document and two steps (stored in reverse order) with a signer each. */
    private WorkflPortfolio createdPortfolioWithTwoSigners() throws Exception {
        WorkflPortfolio portfolio = new WorkflPortfolio();
        portfolio.setName("Lease");
        portfolio.setOrgId(3L);
        // The portfolio is stored in the created state, and the tests that use it start it
        // themselves.
        portfolio.setStatus(WorkflPortfolio.STATUS_CREATED);
        new PortfolioMapper(context, null).save(portfolio, conn);
        WorkflDocument document = new WorkflDocument();
        document.setPortfolioId(portfolio.getId());
        document.setDocumentName("lease.pdf");
        new WorkflDocumentMapper(context, null).save(document, conn);
        WorkflPfStepMapper steps = new WorkflPfStepMapper(context, null);
        // List.of evaluates its arguments left to right, so the index-2 step is stored first.
        for (WorkflPfStep step : List.of(stepAt(portfolio, 2L, steps), stepAt(portfolio, 1L, steps))) {
            WflPfStepSigner signer = new WflPfStepSigner();
            signer.setWorkflPfStepId(step.getId());
            signer.setPortfolioId(portfolio.getId());
            // The address includes the step index, so each signer's address differs.
            signer.setEmailAddress("signer" + step.getIndex() + "@example.org");
            new PortfolioStepSignerDao(context, null).save(signer, conn);
        }
        return portfolio;
    }

    /** The workflow service of a request by user 41 on this test's connection. */
    private WorkflowService workflowServiceOfUser41() throws Exception {
        ServiceLocator locator = ServiceLocator.getInstance();
        // Resetting first removes any registration left by an earlier test.
        locator.reset();
        locator.register(RequestContext.class, context);
        locator.register(Connection.class, conn);
        locator.register(SessionContext.class, new SessionContext() {
            public String getSessionId() { return "s1"; }
            public Long getOrgId() { return 3L; }
            public Long getUserId() { return 41L; }
            public String getLoginIdentifier() { return "erika"; }
            public String getUserName() { return "erika"; }
            public int getSessionType() { return 1; }
        });
        return locator.getService(WorkflowService.class);
    }

    @Test
    void aPortfolioIsFinishedOnlyOnceItLeftTheCreatedAndRunningStates() {
        // No status, created and in progress all count as not finished; any other status, such as
        // 33, counts as finished.
        WorkflPortfolio portfolio = new WorkflPortfolio();
        assertFalse(portfolio.isFinished());
        portfolio.setStatus(WorkflPortfolio.STATUS_CREATED);
        assertFalse(portfolio.isFinished());
        portfolio.setStatus(WorkflPortfolio.STATUS_IN_PROGRESS);
        assertFalse(portfolio.isFinished());
        portfolio.setStatus(33);
        assertTrue(portfolio.isFinished());
    }

    @Test
    void aStepSeesItsListedDocumentsAndSignsOnlyTheSignableOnes() throws Exception {
        WorkflPortfolio portfolio = new WorkflPortfolio();
        // The portfolio is never stored; only its id is needed to find the access rows.
        portfolio.setId(9001L);
        DocAccessDao access = new DocAccessDao(context, null);
        // Step 501 gets access rows for documents 1 and 2, only document 2 is signable, and
        // document 3 has no row.
        for (long docId = 1; docId <= 2; docId++) {
            WorkflPfDocAccess row = new WorkflPfDocAccess();
            row.setPortfolioId(9001L);
            row.setWorkflPfStepId(501L);
            row.setWorkflDocumentId(docId);
            row.setSignable(docId == 2);
            access.saveDocAccess(row, conn);
        }
        List<WorkflDocument> docs = new java.util.ArrayList<>();
        for (long docId = 1; docId <= 3; docId++) {
            WorkflDocument doc = new WorkflDocument();
            doc.setId(docId);
            doc.setDocumentName("doc" + docId);
            docs.add(doc);
        }

        // With the flags true, false the step gets the documents it has rows for; with false, true
        // it gets only the signable one.
        assertEquals(List.of("doc1", "doc2"), DocAccessUtil.getDocumentNames(
                DocAccessUtil.filterDocuments(docs, portfolio, 501L, true, false, context, conn)));
        assertEquals(List.of("doc2"), DocAccessUtil.getDocumentNames(
                DocAccessUtil.filterDocuments(docs, portfolio, 501L, false, true, context, conn)));
        // a step without access rows is not restricted
        assertEquals(3, DocAccessUtil.filterDocuments(docs, portfolio, 502L, false, true, context, conn).size());

        WflPfStepSigner signer = new WflPfStepSigner();
        signer.setWorkflPfStepId(501L);
        // The signer's document ids are those of the step's access rows, 1 and 2, whether signable
        // or not. A step without rows gives null rather than an empty set.
        assertEquals(Set.of(1L, 2L), DocAccessUtil.getSignerDocumentIds(portfolio, signer, context, conn));
        signer.setWorkflPfStepId(502L);
        assertNull(DocAccessUtil.getSignerDocumentIds(portfolio, signer, context, conn));
    }

    @Test
    void aDirectSignaturePresetSetsItsActionTypeAndUndoClearsIt() {
        WorkflowConf conf = new WorkflowConf();
        WorkflowPreset preset = new WorkflowPreset();
        DirectSimpleSignatureWorkflowPreset direct = new DirectSimpleSignatureWorkflowPreset();
        // With false the preset is applied: the simple-signature action type, and direct signing
        // on both objects.
        direct.applyPreset(conf, preset, false);
        assertEquals(Long.valueOf(WorkflActionType.Types.SIMPLE_SIGNATURE), preset.getActionTypeId());
        assertTrue(preset.getDirectSignature());
        assertTrue(conf.getDirectSigning());
        // With true the preset is undone, and the fields become null, not false.
        direct.applyPreset(conf, preset, true);
        assertNull(preset.getActionTypeId());
        assertNull(conf.getDirectSigning());
    }

    @Test
    void aTemplateSignerWhoseUserIsRemovedBecomesAPlaceholderOfItsStep() throws Exception {
        WorkflowStep step = new WorkflowStep();
        step.setTemplateId(700L);
        step.setWorkflowIndex(1L);
        new WorkflowStepDao(context, null).save(step, conn);
        WorkflStepSignerDao signers = new WorkflStepSignerDao(context, null);
        WorkflStepSigner signer = new WorkflStepSigner();
        signer.setWorkflowStepId(step.getId());
        signer.setUserIdId(41L);
        signer.setSignerTypeId(1L);
        signer.setSignerName("Erika Mustermann");
        signer.setEmailAddress("erika@example.org");
        signer.setSignerLabel("Landlord");
        signers.save(signer, conn);

        // The signer of user 41 becomes a placeholder with a generic name, no user and no email,
        // while its label stays.
        signers.replaceUserSignersWithPlaceholders(41L, conn);
        WorkflStepSigner read = signers.listByStep(step, conn).get(0);
        assertTrue(read.getPlaceholder());
        assertEquals("Placeholder", read.getSignerName());
        assertNull(read.getUserIdId());
        assertNull(read.getEmailAddress());
        assertEquals("Landlord", read.getSignerLabel());
        // listByStepAndSigner is asked with the step's template id 700, not the step id, plus the
        // placeholder type code; template 701 has no such signer.
        assertEquals(1, signers.listByStepAndSigner(700L, (long) SignerType.PLACEHOLDER.getTypeCode(), conn).size());
        assertTrue(signers.listByStepAndSigner(701L, (long) SignerType.PLACEHOLDER.getTypeCode(), conn).isEmpty());
        // With the step's signer no longer tied to user 41, replacing a local signer of that user
        // on the step throws ServiceException.
        assertThrows(ServiceException.class, () -> signers.replaceLocalSignerWithPlaceholder(step.getId(), 41L, conn));
    }

    @Test
    void aTemplateGroupSignerWhoseGroupIsRemovedBecomesAPlaceholderBesideAUserSigner() throws Exception {
        WorkflowStep step = new WorkflowStep();
        step.setTemplateId(702L);
        new WorkflowStepDao(context, null).save(step, conn);
        WorkflStepSignerDao signers = new WorkflStepSignerDao(context, null);
        WorkflStepSigner user = new WorkflStepSigner();
        user.setWorkflowStepId(step.getId());
        user.setUserIdId(41L);
        user.setSignerName("Erika Mustermann");
        signers.save(user, conn);
        WorkflStepSigner group = new WorkflStepSigner();
        group.setWorkflowStepId(step.getId());
        group.setUserGroupId(7L);
        group.setSignerName("Accounting");
        signers.save(group, conn);

        // Only the signer of group 7 is replaced; the user signer on the same step keeps its name.
        signers.replaceGroupSignersWithPlaceholders(7L, Boolean.TRUE, conn);
        assertEquals("Erika Mustermann", signers.findById(user.getId(), conn).getSignerName());
        WorkflStepSigner read = signers.findById(group.getId(), conn);
        assertTrue(read.getPlaceholder());
        assertNull(read.getUserGroupId());
    }

    @Test
    void aDeletedTemplateTakesItsStepsSignersAdminsAndClosingMailsWithIt() throws Exception {
        WorkflowTemplateMapper templates = new WorkflowTemplateMapper(context, null);
        // createTemplate builds a template of user 41 in org 3, which save then stores and gives
        // an id.
        WorkflowTemplate template = WorkflowTemplateMapper.createTemplate(41L, 3L);
        templates.save(template, conn);
        Long id = template.getId();
        WorkflowStep step = new WorkflowStep();
        step.setTemplateId(id);
        new WorkflowStepDao(context, null).save(step, conn);
        WorkflStepSigner signer = new WorkflStepSigner();
        signer.setWorkflowStepId(step.getId());
        signer.setEmailAddress("erika@example.org");
        new WorkflStepSignerDao(context, null).save(signer, conn);
        WorkflAdminDao admins = new WorkflAdminDao(context, null);
        // The second admin belongs to the next template id, which is not deleted, and it must
        // survive.
        for (Long templateId : List.of(id, id + 1)) {
            WorkflAdmin admin = new WorkflAdmin();
            admin.setWflTemplId(templateId);
            admin.setUserIdId(41L);
            admins.insert(admin, conn);
        }
        WorkflClosure closure = new WorkflClosure();
        closure.setWorkflowTemplateId(id);
        closure.setEmailAddress("archive@example.org");
        WorkflowClosureRepository closures = new WorkflowClosureRepository(context, null);
        closures.insert(closure, conn);
        assertEquals("archive@example.org", closures.findByTemplateId(id, conn).get(0).getEmailAddress());

        // deleteTemplate removes the template with its steps, their signers, its closing mails and
        // its admin rows.
        templates.deleteTemplate(id, conn);
        assertNull(templates.findById(id, conn));
        assertTrue(new WorkflowStepDao(context, null).getStepsByTemplateId(id, conn).isEmpty());
        assertTrue(new WorkflStepSignerDao(context, null).listByStepIds(List.of(step.getId()), conn).isEmpty());
        assertTrue(closures.findByTemplateId(id, conn).isEmpty());
        WorkflAdmin example = new WorkflAdmin();
        example.setUserIdId(41L);
        // Only the admin of template id + 1 is left; setWflTemplId and getWorkflowTemplateId
        // address the same field.
        assertEquals(List.of(id + 1), admins.findMatching(example, conn).stream().map(WorkflAdmin::getWorkflowTemplateId).toList());
    }

    @Test
    void aTemplateStepOffersOnlyItsOwnUploadRequests() throws Exception {
        // Two upload requests of template 720, one for step 31 and one for step 32.
        for (long stepId : new long[] {31L, 32L}) {
            WorkflowUpldDoc request = new WorkflowUpldDoc();
            request.setTemplateId(720L);
            request.setWorkflowStepId(stepId);
            request.setLabel("ID card " + stepId);
            request.setEnabled(Boolean.TRUE);
            request.setInterval(3);
            new WorkflowUpldDocDao(context, null).save(request, conn);
        }
        try {
            // Called only for its registrations; the upload service is then taken from the
            // locator.
            workflowServiceOfUser41();
            UploadDocService uploads = ServiceLocator.getInstance().getService(UploadDocService.class);
            // A step id narrows the list to that step's requests, a null step id lists all
            // requests of the template, and a null template id is refused with 400.
            List<ReminderSettings> requests = uploads.listUploadedDocs(720L, 32L);
            assertEquals(1, requests.size());
            assertEquals("ID card 32", requests.get(0).getLabel());
            // The interval set on the request comes back in the reminder settings.
            assertEquals(3, requests.get(0).getInterval());
            assertEquals(2, uploads.listUploadedDocs(720L, null).size());
            assertEquals(400, assertThrows(RestException.class, () -> uploads.listUploadedDocs(null, 32L)).getCode());
        } finally {
            ServiceLocator.getInstance().reset();
        }
    }

    @Test
    void aRemovedUsersAdminRightsOnATemplateAreDroppedAndGroupRightsStay() throws Exception {
        WorkflAdminDao admins = new WorkflAdminDao(context, null);
        WorkflAdmin userAdmin = new WorkflAdmin();
        userAdmin.setWflTemplId(710L);
        userAdmin.setUserIdId(42L);
        WorkflAdmin groupAdmin = new WorkflAdmin();
        groupAdmin.setWflTemplId(710L);
        groupAdmin.setUserGroupId(9L);
        admins.insert(userAdmin, conn);
        admins.insert(groupAdmin, conn);

        // Clearing user 42's references drops the user admin row, while the group admin row of the
        // template stays.
        admins.clearReferences(42L, "userIdId", true, conn);
        WorkflAdmin example = new WorkflAdmin();
        example.setWflTemplId(710L);
        List<WorkflAdmin> left = admins.findMatching(example, conn);
        assertEquals(1, left.size());
        assertEquals(9L, left.get(0).getUserGroupId());
        // The same call naming "ownerId" throws ServiceException.
        assertThrows(ServiceException.class, () -> admins.clearReferences(9L, "ownerId", true, conn));
    }

    @Test
    void aPresetIsCreatedReorderedUpdatedAndDeletedOnlyWithinItsOrg() throws Exception {
        try {
            workflowServiceOfUser41();
            DefaultProvider presets = ServiceLocator.getInstance().getService(DefaultProvider.class);
            WorkflowPreset lease = new WorkflowPreset();
            lease.setPresetName("Lease");
            lease.setMenuItemIndex(2L);
            lease.setActive(Boolean.TRUE);
            // createPreset assigns the id that the lookups below use.
            presets.createPreset(lease, 3L);
            WorkflowPreset quick = new WorkflowPreset();
            quick.setPresetName("Quick");
            quick.setMenuItemIndex(1L);
            presets.createPreset(quick, 3L);
            // Presets come by menu item index, so Quick (1) precedes Lease (2), although Lease was
            // created first.
            assertEquals(List.of("Quick", "Lease"), presets.getPresets(3L).stream().map(WorkflowPreset::getPresetName).toList());
            // Lookups are bound to the org: the preset is not found under org 4.
            assertNull(presets.findById(lease.getId(), 4L));

            WorkflowPreset status = new WorkflowPreset();
            status.setActive(Boolean.FALSE);
            // The update object sets only active, and the menu item index stays 2, so unset fields
            // are left as they were.
            presets.updatePreset(lease.getId(), status, 3L);
            WorkflowPreset read = presets.findByName("Lease", 3L);
            assertFalse(read.getActive());
            assertEquals(2L, read.getMenuItemIndex());
            // Update and delete under another org throw ServiceException and leave the preset in
            // place for the delete under org 3.
            assertThrows(ServiceException.class, () -> presets.updatePreset(lease.getId(), status, 4L));
            assertThrows(ServiceException.class, () -> presets.deletePreset(lease.getId(), 4L));
            presets.deletePreset(lease.getId(), 3L);
            assertNull(presets.findById(lease.getId(), 3L));
        } finally {
            ServiceLocator.getInstance().reset();
        }
    }

    @Test
    void theOptionsOfARemovedSignatureAnnotationGoWithTheirPortfolioLinks() throws Exception {
        AnnotationOptionsDao options = new AnnotationOptionsDao(context, null);
        WfPfAnnotOptions removed = annotationOptions(800L);
        options.insert(removed, conn);
        options.insert(annotationOptions(801L), conn);
        try (Statement stmt = conn.createStatement()) {
            // The link from annotation 800's options to portfolio 5000 is inserted with plain SQL
            // into the table of this class's schema.
            stmt.execute("INSERT INTO " + database.getSchema() + ".wfpfanoptportf VALUES (" + removed.getId() + ", 5000)");
        }
        assertEquals(1, countPortfolioLinks(5000L));

        // Deleting by annotation id reports one deleted options row and also takes its portfolio
        // link.
        assertEquals(1, options.deleteByAnnotationId(800L, conn));
        assertEquals(0, countPortfolioLinks(5000L));
        // The options of annotation 801 remain.
        assertEquals(List.of(801L), options.findAll(conn).stream().map(WfPfAnnotOptions::getSigAnnotationId).toList());
    }

    /**
     * Counts the link rows of one portfolio, addressing the table through this class's schema
     * name.
     */
    private int countPortfolioLinks(long portfolioId) throws Exception {
        try (java.sql.PreparedStatement stmt = conn.prepareStatement("SELECT count(*) FROM " + database.getSchema() + ".wfpfanoptportf WHERE portfolioid = ?")) {
            stmt.setLong(1, portfolioId);
            try (java.sql.ResultSet rs = stmt.executeQuery()) {
                // count(*) always returns one row, so the result of next() is not checked.
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    private static WfPfAnnotOptions annotationOptions(long sigAnnotationId) {
        WfPfAnnotOptions options = new WfPfAnnotOptions();
        options.setSigAnnotationId(sigAnnotationId);
        options.setShowName(Boolean.TRUE);
        options.setShowDate(Boolean.TRUE);
        options.setShowReason(Boolean.FALSE);
        return options;
    }
}
