/*
 * Handles update requests that either import signers for a bulk signature or start a
 * bulk-signature portfolio; read and delete requests are rejected. The first path parameter picks
 * the action: "SignerImport", with an optional second parameter "update" or
 * "resetBulkSignerImport", or "Start". Imported signers are held by BulkSignService and read back
 * by loadSteps, so an import has to come before Start for steps to be built from them. Start runs
 * the licence and right checks, creates the portfolio, then builds and starts its workflow. If
 * that start fails, the portfolio gets an error task and status and the service's error handler
 * runs, and the loaded BulkSignProcess is saved on both outcomes unless the status update itself
 * fails.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.BulkSignProcess;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowTemplate;
import welroren.workflow.bo.WorkflowConf;

public class BulkSignatureProcess extends WorkflowPortfolioProcessor {


//BUSINESS LOGIC
    @Override
    protected void handleUpdate(RequestContext requestContext, Connection conn) throws  SQLException, ServiceException, RestException {
        // The first path parameter; a null or unknown value matches no action and ends in
        // unknownParameter, because matches uses equalsIgnoreCase, which is false for null.
        String bulkSignAction = getParamAt(0);

        // Matching ignores case, so "signerimport" selects this branch as well.
        if (BulkSignAction.SIGNER_IMPORT.matches(bulkSignAction)) {
            // The second parameter picks the sub-action: null means a plain import, and any other
            // value that is not "update" or "resetBulkSignerImport" is rejected.
            String exactSignerImportAction = getParamAt(1);
            if (BulkSignAction.SIGNER_UPDATE.matches(exactSignerImportAction)) {
                updateSigners(requestContext);
                // After the update, the signer map now held by the service is returned to the
                // client under "bulkSignSignerMap".
                result.put("bulkSignSignerMap",ServiceLocator.getInstance().getService(BulkSignService.class).getBulkSignParameters());
            } else if (BulkSignAction.SIGNER_RESET.matches(exactSignerImportAction))
                ServiceLocator.getInstance().getService(BulkSignService.class).abortBulkSign();
            else if (exactSignerImportAction != null)
                throw unknownParameter();
            else
                importSigners(requestContext);
        } else if (BulkSignAction.START_BULK_SIGN_PROCESS.matches(bulkSignAction)) {
            // Both are declared outside the try so that startProcess can use them after it.
            Long portfolioId = null;
            BulkSignProcess bulkSignProcess=null;
            // The checks run before anything is created, so a missing licence or right ends the
            // request without a portfolio.
            validateBulkSign(requestContext, conn);
            try {
                portfolioId = createPortfolio(requestContext, conn);
                // This lookup runs after createPortfolio has called deleteBulkSignProcess for the
                // portfolio; a null result makes startProcess throw NullPointerException.
                bulkSignProcess = ServiceLocator.getInstance().getService(BulkSignService.class).findBulkSignProcess(portfolioId);
            } catch (DatabaseException e) {
                // Only DatabaseException is turned into a 500 here; SQLException and
                // ServiceException propagate as declared.
                throw new RestException("Error initializing BulkSignature Workflow. Please check your database connection", 500, e);
            }
            startProcess(portfolioId, bulkSignProcess, requestContext, conn);
        } else {
            throw unknownParameter();
        }
    }

    /**
     * Order matters: licence (403), the createWorkflow right, the Bulk.Signature right, then
     * workflow action type 25 (493); the first failing check stops the rest.
     */
    private final void validateBulkSign(RequestContext requestContext, Connection conn) throws RestException, SQLException, ServiceException {
        checkBulkSignLicence(requestContext);
        createWorkflow(requestContext, conn);
        checkBulkSignature(requestContext, conn);
        checkWorkflowStepAllowed(requestContext, conn);
    }

    private final void checkBulkSignLicence(RequestContext requestContext) throws RestException {
        // A licence without the bulk-signature option gives 403; importSigners and updateSigners
        // also call this check.
        if(!requestContext.getLicence().isBulkSignatureAllowed()){
            throw new RestException( "Access to Bulk-Signature functionality is not allowed. Licence option is missing. Inform the administrator.", 403);
        }
    }

    private final void checkWorkflowStepAllowed(RequestContext requestContext, Connection conn) throws RestException {
        WorkflowConf wfFlowConfig;
        wfFlowConfig = loadWorkflowConf(getOrgId(), requestContext, conn);
        // Action type 25 must be allowed by the organisation's workflow config; its name from
        // WorkflActionTypeDao goes into the message and the custom status 493 is returned.
        if (!wfFlowConfig.isActionAllowed(25))
            throw new RestException( "Cannot create workflow step. Workflow step action '" + WorkflActionTypeDao.getActionTypeName(25) + "' is not allowed by workflow config.", 493);
    }

    private final void checkBulkSignature(RequestContext requestContext, Connection conn) throws RestException {
        // Only sessions with permission restrictions need the Bulk.Signature right; all others
        // pass this check.
        if(serverSession.hasPermissionRestrictions())
            requireRight("welroren.secsignid.rest.signatureportal.v1.Bulk.Signature");
    }

    private final void createWorkflow(RequestContext requestContext, Connection conn) throws RestException {
        // Only checks the createWorkflow right; nothing is created here.
        requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow");
    }

    private final Long createPortfolio(RequestContext requestContext, Connection conn) throws SQLException, ServiceException, RestException, MaxLengthException, DatabaseException {
        // Context id, preset id and template id are resolved the same way again in startBulkSign.
        Long flowId = getContextId(requestContext, conn);

        Long linkId= getPresetId();
        WorkflowTemplate template = resolveWorkflowTemplate(requestContext, conn);
        Long templateId= null;

        // With no template resolved, templateId stays null and resolvePortfolioId receives null.
        if(template!=null)
            templateId = template.getId();
        Long portfolioId=resolvePortfolioId(templateId, flowId, linkId,null, Boolean.TRUE,getParameters(), requestContext, conn);
        // Any bulk sign process stored for this portfolio and session user is removed before the
        // id is returned.
        ServiceLocator.getInstance().getService(BulkSignService.class).deleteBulkSignProcess(portfolioId,  getSessionUserId());
        return portfolioId;
    }

    private final  void  startProcess(Long portfolioId, BulkSignProcess bulkSignProcess,  RequestContext requestContext, Connection conn) throws RestException {
        // Both must be non-null, otherwise NullPointerException is thrown before anything starts.
        Objects.requireNonNull(portfolioId, "Given portfolioId of the initialized portfolio must not be null.");
        Objects.requireNonNull(bulkSignProcess, "Given initialized bulkSignProcess of the initialized portfolio must not be null.");
        try {
            // On success the service's bulk sign processes are reset; on a RestException the catch
            // below handles it instead.
            startBulkSign(portfolioId, requestContext, conn);
            ServiceLocator.getInstance().getService(BulkSignService.class).resetBulkSignProcesses();

        } catch (RestException e) {
            // The RestException is not rethrown: the portfolio is marked through a type-5 task and
            // the request returns normally.
            WorkflPortfolio portfolio = ServiceLocator.getInstance().getService(PortfolioService.class).loadPortfolio(portfolioId);
            WorkflowTask se = WorkflowTask.create(portfolio, 5,
                    e.getMessage().substring(0, Math.min(900, e.getMessage().length())));
            try {
                ServiceLocator.getInstance().getService(PortfolioService.class).updatePortfolioStatus(portfolio, null, se);
            } catch (ServiceException | SQLException sqlException) {
                // If the status update fails, this exception leaves the method, so
                // handleBulkSignError and saveBulkSignProcess are skipped.
                throw new RestException("Unexpected Error during initialization of Bulk-Signature process: " + sqlException.getMessage(), sqlException);
            }
            ServiceLocator.getInstance().getService(BulkSignService.class).handleBulkSignError(e, portfolioId);
        }

        // Runs after both a successful start and a handled RestException.
        ServiceLocator.getInstance().getService(BulkSignService.class).saveBulkSignProcess(bulkSignProcess);
    }

    private final void startBulkSign(Long portfolioId, RequestContext requestContext, Connection conn) throws RestException{
        WorkflowTemplate template;
        try{
            // Must run first: it stores "steps" in the parameters map that the workflow creation
            // calls below receive.
            loadSteps(requestContext);
            Long flowId = getContextId(requestContext, conn);

            Long linkId= getPresetId();
            template = resolveWorkflowTemplate(requestContext, conn);
            Long templateId= null;
            if(template!=null)
                templateId = template.getId();

            // Without a template an ad-hoc workflow is built from the steps; otherwise the
            // portfolio is filled from the template.
            if(template==null)
                createAdhocWorkflow(portfolioId, flowId, linkId,false,getParameters(), requestContext, conn);
            else
                createPortfolioFromTemplate(templateId,portfolioId, flowId, linkId, null,getParameters(), requestContext, conn);

            // If no process is found, getId below throws NullPointerException, which the
            // RuntimeException catch turns into a 500.
            BulkSignProcess bulkSignProcess = ServiceLocator.getInstance().getService(BulkSignService.class).getBulkSignProcess(portfolioId);
            // The "forms" request parameter is passed to the workflow start.
            startWorkflow(portfolioId, MapUtils.getValue(getParameters(), "forms"), requestContext, conn);
            ServiceLocator.getInstance().getService(BulkSignService.class).restartBulkSignProcess(portfolioId,bulkSignProcess.getId());
            // The same service call the resetBulkSignerImport action makes, here made after the
            // restart.
            ServiceLocator.getInstance().getService(BulkSignService.class).abortBulkSign();
        } catch (SQLException e) {
            throw new RestException("Database error occurred while starting the bulk signature process: " + e.getMessage(), 500, e);
        }  catch (DatabaseException e) {
            throw new RestException("Business object error occurred while starting the bulk signature process: " + e.getMessage(), 500, e);
        } catch (ServiceException e) {
            throw new RestException("Communication error occurred while starting the bulk signature process: " + e.getMessage(), 500, e);
        } catch (RestException e) {
            // A nested RestException keeps its status code; only its message gets this prefix.
            throw new RestException("An error occurred during startup of bulk signature portfolio: " + e.getMessage(), e.getStatusCode(), e);
        } catch (RuntimeException e) {
            // Catches every runtime exception, including NullPointerException, as a 500.
            throw new RestException("Unexpected error occurred while processing signers for bulk signing: " + e.getMessage(), 500, e);
        } catch (CloneNotSupportedException e) {
            throw new RestException("Unexpected error occurred while cloning WorkflowDocument: " + e.getMessage(), 500, e);
        }

    }

    private final void loadSteps(RequestContext requestContext) throws RestException {
        // Signers come from the service's stored import, not from the request; the
        // "bulkSignAction" request map shapes the built steps.
        Map<String, Object> signerMap = ServiceLocator.getInstance().getService(BulkSignService.class).getBulkSignParameters();

        Map<String, Object> bulkSignActionMap = MapUtils.getNestedMap(getParameters(), "bulkSignAction");
        List<Map<String, Object>> steps = SignerImportUtil.buildSteps(SignerImportUtil.prepareSigners(signerMap), bulkSignActionMap);
        getParameters().put("steps", steps);
    }


    private final void importSigners(RequestContext requestContext) throws RestException {
        checkBulkSignLicence(requestContext);
        try {
            importSignersFromSource(requestContext);

            // The map is returned only when the service holds one; otherwise the result gets no
            // "bulkSignSignerMap" entry.
            if(ServiceLocator.getInstance().getService(BulkSignService.class).getBulkSignParameters()!=null)
                result.put("bulkSignSignerMap",ServiceLocator.getInstance().getService(BulkSignService.class).getBulkSignParameters());
        } catch (IOException e) {
            // I/O and parse failures are reported as 422, service and database failures as 500,
            // and a nested RestException keeps its status.
            throw new RestException("I/O error occurred while processing the CSV file: " + e.getMessage(), 422, e);
        } catch (ParseException e) {
            throw new RestException("Error parsing the CSV data: " + e.getMessage(), 422, e);
        } catch (RestException e) {
            throw new RestException("Error while importing Signer data: " + e.getMessage(), e.getStatusCode(), e);
        } catch (ServiceException e) {
            throw new RestException("Error while filling signer data with IDProfile data: " + e.getMessage(), 500, e);
        } catch (DatabaseException | SQLException e) {
            throw new RestException("Error during fetching of user profile data: " + e.getMessage(), 500, e);
        }
    }

    private final void importSignersFromSource(RequestContext requestContext) throws ParseException, IOException, RestException, SQLException, ServiceException, DatabaseException{
        IncomingHttpRequest httpRequest = getRequest();
        // The "type" parameter selects TEXT, DIRECT, a signer-map request, or else the CSV
        // default; case is ignored.
        String importType = (String)httpRequest.getParam("type");
        // May be null; it is passed to the service as it is.
        Boolean importAllAsExternal = getBooleanFirst("importAllAsExternal");
        Map<String, List<String>> signerMap = new HashMap<>();
        if(ImportSource.TEXT.matches(importType)){
            //IMPORT - variant 1: $textInputSigner
            if(hasTextSigners()){
                Map<String, List<String>> signerMapAux= SignerImportUtil.parseTextSigners(getStringParam("textInputSigners"));
                signerMap = ServiceLocator.getInstance().getService(BulkSignService.class).transformSignerMap(signerMapAux);
                ServiceLocator.getInstance().getService(BulkSignService.class).signDocument(signerMap, ImportSource.TEXT, null, null, null, importAllAsExternal);
            }
        } else if (ImportSource.DIRECT.matches(importType)) {
            //IMPORT - variant 3: $importValue $importType[, $contactdirgroupid]
            String importValue = getStringParam("importValue");
            // A null or empty import value is rejected before any lookup.
            if(StringUtil.isEmpty(importValue))
                throw new RestException("Error importing signers from group. The provided group name is either empty or not valid");
            String signerImportType = getStringParam("importType");
            Long contactDirGroupId = getLongParamByName("contactdirgroupid");

            // An importType other than user or group leaves signerMap as the empty map, which is
            // still passed to signDocument.
            if(SignerImportType.USER.matches(signerImportType)){
                signerMap = ServiceLocator.getInstance().getService(BulkSignService.class).getSignerMappingByName(importValue);
            } else if (SignerImportType.GROUP.matches(signerImportType)){
                signerMap = ServiceLocator.getInstance().getService(BulkSignService.class).getSignerMapping(importValue, contactDirGroupId);
            }
            ServiceLocator.getInstance().getService(BulkSignService.class).signDocument(signerMap, ImportSource.DIRECT, null, signerImportType, importValue, importAllAsExternal);
        } else if(SignerImportUtil.isSignerMapRequest(httpRequest)){
          // Refresh IDProfile data for @SIGNERMAP.
            ServiceLocator.getInstance().getService(BulkSignService.class).signBulk(httpRequest.getAllFiles(), importAllAsExternal);
        } else {
            //IMPORT - variant 2: $csv_file
            signerMap = parseCsvSigners(requestContext);
            // parseCsvSigners has already thrown if this file is missing, so csv_file is non-null
            // here.
            HttpContent csv_file = httpRequest.getFile("csv_file");
            ServiceLocator.getInstance().getService(BulkSignService.class).signDocument(signerMap, ImportSource.CSV, csv_file, null, null, importAllAsExternal);
        }
    }

    /**
     * Reads the signers from the uploaded csv file.
     * @param requestContext request context
     * @throws RestException if the parameter csv_file is missing
     * @return the signers read from the csv file
     * @throws ParseException if the csv data cannot be parsed
     */
    @NotNull
    private final Map<String, List<String>> parseCsvSigners(RequestContext requestContext) throws RestException, ParseException, IOException {
        Map<String, List<String>> signerMap;
        if (hasCsvFile()) {
            signerMap = SignerImportUtil.parseCsv(getRequest().getFile("csv_file"));
        } else
            throw new RestException("Cannot parse CSV Data. Missing parameter csv_file", 422);
        return signerMap;
    }

    private final boolean hasCsvFile() {
        return getRequest().getFile("csv_file") != null;
    }

    private final boolean hasTextSigners() {
        String textSigners = getStringParam("textInputSigners");
        // Only a null parameter counts as absent; an empty string still counts as present text.
        return textSigners != null;
    }

    private final void updateSigners(RequestContext requestContext) throws RestException, SQLException {
        checkBulkSignLicence(requestContext);
        // Unchecked cast; a value under "UpdatedSigners" that is not a Map throws
        // ClassCastException.
        Map<String, Object> updatedSigners = (Map<String, Object>) getParameters().get("UpdatedSigners");
        try {
        ServiceLocator.getInstance().getService(BulkSignService.class).processBulkSign(updatedSigners);
        } catch (DatabaseException e) {
            // A DatabaseException becomes 422 here, while SQLException propagates as declared.
            throw new RestException("Error during fetching of signer profile data: " + e.getLocalizedMessage(), 422, e);
        }
    }



//ENUMS

    //IMPORT SOURCES
    //1. importSigners as CSV (DEFAULT)
    //2. importSigners as TEXT
    //3. importSigners DIRECT from user or group
    public enum ImportSource {
        /**
         * CSV is the fallback: importSignersFromSource uses it when no other source matches.
         */
        CSV("CSV"),
        TEXT("TEXT"),
        DIRECT("DIRECT");

        private final String value;

        ImportSource(String value) {
            this.value = value;
        }

        final boolean matches(String pssibleMatch) {
            // Ignores case, and is false for null.
            return value.equalsIgnoreCase(pssibleMatch);
        }

    }

    private enum SignerImportType {
        USER("user"),
        GROUP("group");

        private final String value;

        SignerImportType(String value) {
            this.value = value;
        }

        final boolean matches(String pssibleMatch) {
            return value.equalsIgnoreCase(pssibleMatch);
        }
    }

    /**
     * Holds both first-level actions (Start, SignerImport) and the second-level SignerImport
     * sub-actions (update, resetBulkSignerImport).
     */
    private enum BulkSignAction {
        START_BULK_SIGN_PROCESS("Start"),
        SIGNER_IMPORT("SignerImport"),
        SIGNER_UPDATE("update"),
        SIGNER_RESET("resetBulkSignerImport");

        private final String value;

        BulkSignAction(String value) {
            this.value = value;
        }

        final boolean matches(String pssibleMatch) {
            return value.equalsIgnoreCase(pssibleMatch);
        }
    }


//REST

    @Override
    protected void handleRequest(RequestContext requestContext, Connection conn) throws RestException {
        // Reads are rejected; only update methods reach this class, as getAllowedMethods declares.
        throw methodNotAllowed();
    }

    @Override
    protected void handleDelete(RequestContext requestContext, Connection conn) throws RestException {
        throw methodNotAllowed();
    }


    @Override protected Set<Integer> getAllowedMethods() { return UPDATE_METHODS; }

}
