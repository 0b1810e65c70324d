package welroren.secsignerext;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotation;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.PDFAnnotationDataItemType;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.ReqSign;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

public class ExternalSignatureWorkflow extends WorkflowPortfolioProcessor {
	private static final int[] SUPPORTED_ACTION_TYPES = {24, 1, 6, 7, 3};

    /**
     * Verifies that none of the given documents has already been signed by the current user.
     *
     * @param portfolio               The portfolio.
     * @param step                    The portfolio workflow step.
     * @param documents               The documents to be checked.
     * @param actionType              The numeric action type of the workflow step.
     * @param requestContext          The request context.
     * @param connection              The database connection.
     * @throws ServiceException if an error occurs while accessing the service tier.
     * @throws SQLException     if a database error occurs.
     * @throws RestException    if a document is already signed by this user.
     */
    private final void verifyNotAlreadySigned(WorkflPortfolio portfolio, WorkflPfStep step, List<? extends SignDocument> documents, int actionType,
                                              RequestContext requestContext, Connection connection) throws ServiceException, SQLException, RestException {
        // Skip the check if it is not required for this action type
        if (!ServiceLocator.getInstance().getActionTypeService().isSignedCheckRequired(this.getOrgId(), actionType)) {
            return;
        }

        // Check the signature info embedded in the PDF documents
        if (ObjectUtils.isTrue(portfolio.isPreset())) {
            Long userIdId = getSessionUserId();
            for (SignDocument document : documents) {
                byte[] data = document.getData();
                if (StringUtil.isPdf(data)) {
                    try {
                        PdfDocument pdfDoc = new PdfDocument(data);
                        // Only PDFs that already carry at least one signature or timestamp are
                        // scanned. Non-PDF documents in a preset portfolio are not checked at all.
                        if (pdfDoc.getSignatureCount() > 0 || pdfDoc.getTimestampCount() > 0) {
                            // Check the info dictionaries of all revisions
                            boolean signatureFound = false;
                            // Every revision is scanned, so signer entries written in earlier
                            // incremental updates are found as well as those in the latest one.
                            for (PdfRevision pdfRevision : pdfDoc.getRevisions()) {
                                PdfDictionary catalog = (PdfDictionary) pdfRevision.getTrailer().getObject("Root");
                                if (catalog != null) {
                                    PdfDictionary info = (PdfDictionary) catalog.getObject("Info");
                                    if (info != null) {
                                        for (String key : info.getKeyNames()) {
                                            // Only "SecSignSP-" entries are treated as signer
                                            // records. Entries starting with "SecSignSP-TAN-"
                                            // share that prefix but are skipped.
                                            if (key.startsWith("SecSignSP-") && !key.startsWith("SecSignSP-TAN-")) {
                                                JsonObject jsonInfo = JsonParser.parse(((PdfString) info.getEntry(key)).asString());
                                                JsonNumber signerIdFile = jsonInfo.getNumber("signer");
                                                // Check whether the desired signer has already signed
                                                JsonNumber fileActionType = jsonInfo.getNumber("wflactiontype");
                                                int[] desiredActionTypeGroup = WorkflActionTypeDao.getSignatureTypeGroup(actionType);
                                                int[] fileActionTypeGroup = null;
                                                if (fileActionType != null) {
                                                    fileActionTypeGroup = WorkflActionTypeDao.getSignatureTypeGroup(fileActionType.getValue().intValue());
                                                }
                                                // An entry without "wflactiontype" leaves
                                                // groupsEqual true, so a matching signer is rejected
                                                // whatever the action type. An entry with a type is
                                                // rejected only when its signature type group equals
                                                // the requested one.
                                                boolean groupsEqual = true;
                                                if (fileActionTypeGroup != null) {
                                                    groupsEqual = Arrays.equals(fileActionTypeGroup, desiredActionTypeGroup);
                                                }
                                                if (groupsEqual && ObjectUtils.equal((Object) signerIdFile.getValue(), (Object) userIdId)) {
                                                    throw new RestException("Could not process portfolio with ID '" + portfolio.getId() + "' in workflow step with ID '"
                                                            + step.getId() + "' as the document '" + document.getDisplayName() + "' is already signed by this user.", 500);
                                                }
                                                signatureFound = true;
                                            }
                                        }
                                    }
                                }
                            }
                            if (!signatureFound) {
                                pdfDoc.getSignatureCount();
                            }
                        }
                    } catch (ParseException | PdfException | JsonException e) {
                        // PDF, JSON and parse failures on any document abort the whole check as a
                        // server error.
                        throw this.serverErrorWithCause("Cannot parse document " + document.getDisplayName(), e);
                    }
                }
            }
        } else {
            // Count the documents already signed by this user
            long countDocuments = this.countPortfolioDocuments(portfolio, step, documents,
                WorkflActionTypeDao.getSignatureTypeGroup(actionType), requestContext, connection);
            // A single document already signed by this user in the same signature type group
            // rejects the whole request.
            if (countDocuments > 0) {
                throw new RestException("Could not process portfolio with ID '" + portfolio.getId() + "' in workflow step with ID '" + step.getId()
                        + "' as " + countDocuments + " document(s) are already signed by this user.", 500);
            }
        }
    }

    /**
     * Checks whether the remote signature process with the given process ID has already completed or
     * is still running and moves the portfolios to the next step once the documents are signed.
     *
     * @param processId        The ID of the remote signature process.
     * @param requestContext   The request context to be used.
     * @param connection       The database connection.
     * @return A map of key-value pairs containing return data for the frontend.
     * @throws RestException    If an error occurs in the REST API.
     * @throws SQLException     If accessing the database fails.
     * @throws ServiceException if an error occurs while accessing the service tier.
     */
    private final Map<String, Object> resumeRemoteSignature(String processId, RequestContext requestContext, Connection connection) throws SQLException, RestException, ServiceException {
        SignatureProcessBase2 signatureProcess = SignatureProcessRegistry.findProcess(this.session, processId);
        // Only remote processes carry delivery infos and a remote status, so any other process
        // type registered under this ID is rejected.
        if (!(signatureProcess instanceof SignatureProcess)) {
            throw this.serverError("Cannot check remote signature process. The signature process is not of type remote signature process.");
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("portfoliodid", signatureProcess.getPortfolioId());
        result.put("workflowstepid", signatureProcess.getStepId());

        Long orgId = this.getOrgId();
        SignatureProcess remoteSigProcess = (SignatureProcess) signatureProcess;
        List<? extends SignatureDeliveryInfo> deliveryInfos = remoteSigProcess.getDeliveryInfos();
        // The signature process has failed or was canceled
        if (signatureProcess.isFailed() || signatureProcess.isCanceled()) {
            result.put("error", signatureProcess.getError());
            result.put("canceled", signatureProcess.isCanceled());
            // For a preset portfolio, a failed or cancelled process sends the client back to the
            // preset editor. The first delivery info decides this for all of them.
            if (CollectionUtils.isNotEmpty((Collection) deliveryInfos) && ObjectUtils.isTrue(deliveryInfos.get(0).getPortfolio().isPreset())) {
                result.put("sendredirect", "/rest/signatureportal/v1/ui/SignatureWorkflowPresetEditor/"
                        + deliveryInfos.get(0).getPortfolio().getPresetId() + "?pid=" + BaseDao.encodePortfolioId(deliveryInfos.get(0).getPortfolio()));
            } else {
                result.put("sendredirect", getCancelOrErrorRedirect(remoteSigProcess, signatureProcess.isCanceled()));
            }
            // Without a follow-up process the failure result is final. With one, execution
            // continues so the follow-up state is checked and may still succeed.
            if (!remoteSigProcess.hasNextProcess()) {
                return result;
            }
        }

        if (signatureProcess.isCompleted()) {
            result.put("success", Boolean.TRUE);
            result.put("sendredirect", getSuccessRedirect(remoteSigProcess));
            return result;
        } else if (hasRequestParam("FailSigProcess")) {
            remoteSigProcess.setStatus(ServerStatus.NOK_ERROR);
        } else if (hasRequestParam("CancelSigProcess")) {
            remoteSigProcess.setStatus(ServerStatus.CANCELLED);
        }

        try {
            result.putAll(this.checkRemoteSignatureProcess(processId, requestContext, connection));
        } catch (ConnectorException e) {
            // The error is stored on the process before rethrowing, so later status queries for
            // this process ID see why it stopped.
            signatureProcess.setError(e.getMessage());
            throw new RestException(e.getMessage(), 400, e);
        } catch (ParseException e) {
            signatureProcess.setError(e.getMessage());
            throw new RestException("Could not check signature process: " + e.getMessage(), 400, e);
        }

        // If server has signed the data, send back success
        if (isSignedState(MapUtils.getString(result, new String[]{"signaturestate"}))) {
            try {
                Long userIdToUse = getSessionUserId();
                for (SignatureDeliveryInfo deliveryInfoInternal : deliveryInfos) {
                    int actiontype = deliveryInfoInternal.getActionType(connection);
                    int signatureClass = deliveryInfoInternal.getSignatureClass();
                    String organizationName = null;
                    // For superusers and external portal sessions, the licence is charged to the
                    // portfolio creator. In external sessions, the external organization name is
                    // recorded with it.
                    if (userIdToUse != null && ServiceLocator.getInstance().getUserService().isSuperuser(userIdToUse, orgId)) {
                        userIdToUse = deliveryInfoInternal.getPortfolio().getCreatorId();
                        organizationName = this.session.getOrganizationName();
                    } else if (this.session instanceof ExternalSignatureSession) {
                        userIdToUse = deliveryInfoInternal.getPortfolio().getCreatorId();
                        organizationName = ((ExternalSignatureSession) this.session).getExternalOrganizationName();
                    }
                    // One licence consumption per delivery info. All of them happen before any
                    // document is merged or any step is updated.
                    LicenceManager.getInstance().consumeRemoteSignatures(actiontype, signatureClass, userIdToUse, orgId, organizationName);
                }
            } catch (SignerActionException e) {
                throw new RestException(this.buildLicenceError(e.getErrorCode(), e.getErrorDetail()), 400, e);
            } catch (LicenceExhaustedException e) {
                throw new RestException("Licence is exhausted for this remote signature type. Please contact the support to increase your licence limits", 400, e);
            }

            try {
                // Signed documents must be merged back before the steps advance, so the next step
                // works on the signed data.
                mergeSignatureProcessDocuments(processId, requestContext, connection);

                for (SignatureDeliveryInfo deliveryInfoInternal : deliveryInfos) {
                    ProcessedPortfolio processedPortfolio = ProcessedPortfolio.ofRemoteProcess(
                        deliveryInfoInternal.getPortfolio(), deliveryInfoInternal.getStep(), result,
                        signatureProcess.getSignatureType(), signatureProcess.getFileType());
                    updateSteps(processedPortfolio, (Integer) null, requestContext, connection);
                }

                result.put("success", Boolean.TRUE);
                result.put("sendredirect", getSuccessRedirect(remoteSigProcess));
                // The process is marked finished only after every portfolio has moved on. Any
                // failure before this point records the error on the process instead.
                signatureProcess.markFinished();
            } catch (RestException e) {
                signatureProcess.setError(e.getMessage());
                throw e;
            } catch (Exception e) {
                signatureProcess.setError(e.getMessage());
                throw this.serverErrorWithCause("Could not move portfolio to next step", e);
            }
        } else {
            result.put("sendredirect", this.getCancelOrErrorRedirect(remoteSigProcess, false));
        }
        return result;
    }

    /**
     * Returns the URL the client should be redirected to after the remote signature process has been completed successfully.
     *
     * @param signatureProcess The signature process.
     * @return The URL to get redirected to as String.
     * @throws RestException if the portfolio for the signature process cannot be found.
     */
    private final String getSuccessRedirect(SignatureProcessBase2 signatureProcess) throws RestException {
        // External portal sessions always return to the external portal, even when the process
        // belongs to a collection.
        if (this.session instanceof ExternalSignatureSession) {
            return SignatureUrls.buildExternalDoneUrl(this.session.getPortalUrl(), ((ExternalSignatureSession) this.session).getExternalSessionId(), "Done");
        }
        // The portfolio is loaded before the collection check. A missing portfolio therefore fails
        // the redirect even when a collection URL would be returned.
        WorkflPortfolio portfolio = this.getPortfolioService().getPortfolio(signatureProcess.getPortfolioId());
        String collectionId = signatureProcess.getCollectionId();
        if (collectionId != null) {
            return SignatureUrls.buildCollectionUrl(collectionId, "success");
        }
        return SignatureUrls.buildPortfolioSuccessUrl(portfolio, signatureProcess.getStepId(), "success");
    }

    /**
     * Returns the URL the client should be redirected to after the remote signature process has been cancelled or aborted with an error.
     *
     * @param signatureProcess The signature process.
     * @param isCancel         If <code>true</code>, the signature process was cancelled; otherwise aborted due to errors.
     * @return The URL to get redirected to as String.
     * @throws RestException if the portfolio for the signature process cannot be found.
     */
    private final String getCancelOrErrorRedirect(SignatureProcessBase2 signatureProcess, boolean isCancel) throws RestException {
        // This state value tells the target page whether the user cancelled or the process failed.
        String state = isCancel ? "cancelRemSig" : "errorRemSig";

        if (this.session instanceof ExternalSignatureSession) {
            return SignatureUrls.buildExternalCancelUrl(this.session.getPortalUrl(), ((ExternalSignatureSession) this.session).getExternalSessionId(), state);
        }
        WorkflPortfolio portfolio = this.getPortfolioService().getPortfolio(signatureProcess.getPortfolioId());
        String collectionId = signatureProcess.getCollectionId();
        if (collectionId != null) {
            return CollectionEditorUrls.buildCollectionEditorUrl(collectionId, portfolio, signatureProcess.getStepId(), state);
        }
        return SignatureUrls.buildPortfolioStateUrl(portfolio, signatureProcess.getStepId(), state);
    }

   /**
     * Create a local signature process for the given portfolio and portfolio workflow step.
     *
     * @param portfolio         The portfolio for which to create the signature process.
     * @param step              The portfolio workflow step for which to create the signature process.
     * @param actionType        The action type.
     * @param signUnitId        The ID of the sign unit to be used, or <code>null</code>.
     * @param withTimestamp     Whether request a timestamp after signature.
     * @param timestampOnly     If <code>true</code>, only a signature timestamp is created.
     * @param readOnlyFormFields Whether the form fields in the signed documents should be filled read-only or not.
     * @param parameters        The request parameters.
     * @param requestContext    The request context to be used.
     * @param connection        The database connection.
     * @return The ProcessedPortfolio info.
     * @throws ServiceException        if any error occurs while accessing service tier.
     * @throws RestException           if a server error occurs.
     * @throws SQLException            if a database error occurs.
     * @throws CertificateException2 if any error occurs while creating the document signature informations.
     */
    protected ProcessedPortfolio createLocalSignatureProcess(WorkflPortfolio portfolio, WorkflPfStep step, int actionType,
                                                             Long signUnitId, boolean withTimestamp, boolean timestampOnly,
                                                             boolean readOnlyFormFields, Map<String, Object> parameters,
                                                             RequestContext requestContext, Connection connection) throws ServiceException,
            RestException, SQLException, CertificateException2 {
		// External portal sessions may only use remote signing. The 491 status lets the client
		// tell this apart from other errors.
		if (this.session != null && this.session instanceof ExternalSignatureSession) {
			throw new RestException("Cannot create a local signature process in an external signature portal session.", 491);
		}

        Objects.requireNonNull(portfolio, "Cannot create local signatures on portfolio. Portfolio is null.");
        Objects.requireNonNull(step, "Cannot create local signatures on portfolio. Portfolio workflow step is null.");


        Long userIdId = this.getSessionUserId();

        Logger.logInfo("Creating a " + (timestampOnly ? "timestamping" : "local signature") +
                " process on documents in portfolio with ID '" + portfolio.getId() + "' for userIdId '" +
                userIdId + "'");

        // Get documents to be signed
        List<? extends SignDocument> allDocuments = DaoFactory.getDao(WorkflDocumentDao2.class).findPortfolioDocuments(portfolio.getId(),
                true, true, connection);

        // A portfolio with no documents at all is rejected before the visibility filter runs.
        if (allDocuments.isEmpty()) {
            throw new RestException("Cannot create a " + (timestampOnly ? "timestamping" : "local signature") +
                    " process. Portfolio with ID '" + portfolio.getId() + "' does not contain any documents.", 500);
        }
        List<? extends SignDocument> relevantDocuments =
            DocAccessUtil.filterVisibleDocuments(allDocuments, portfolio, step.getId(), true, true ,requestContext, connection);
        Logger.logInfo("Creating a " + (timestampOnly ? "timestamping" : "local signature") + " process for " +
                relevantDocuments.size() + " documents having a total size of " +
                formatTotalSize(relevantDocuments) + ".");
        // Documents hidden from this step are dropped. If nothing visible remains, there is
        // nothing to sign or timestamp.
        if (relevantDocuments.isEmpty()) {
            throw new RestException("Could not process portfolio with ID '" + portfolio.getId() + "' in workflow step with ID '"
                    + step.getId() + "' as no document shall be " + (timestampOnly ? "timestamped" : "signed") + ".", 500);
        }
        // Portfolios built from a template are narrowed further to the documents assigned to this
        // step.
        if (portfolio.getTemplate() != null && step != null) {
            List<?> docsIds = ServiceLocator.getInstance().getWorkflDocService().findStepDocumentIds(step.getId());
            relevantDocuments = relevantDocuments.stream().filter(doc -> docsIds.contains(doc.getId()))
                    .collect(Collectors.toList());
        }
        // Check whether any documents have already been signed by this user with the desired action type
        verifyNotAlreadySigned(portfolio, step, relevantDocuments, actionType, requestContext, connection);

        SignatureDeliveryInfo deliveryInfo = new SignatureDeliveryInfo();
        deliveryInfo.setPortfolio(portfolio);
        deliveryInfo.setStep(step);

        SignatureFileType fileType = SignatureFileType.AUTO;
        SignatureType signatureType = SignatureType.AUTO;
        // One "signaturetype" parameter sets both the signature type and the file type. Without
        // it, both stay AUTO.
        if (MapUtils.containsKey(parameters, "signaturetype")) {
            signatureType = SignatureType.parse(MapUtils.getString(parameters, new String[]{"signaturetype"}));
            fileType = SignatureType.getFileTypeFor(MapUtils.getString(parameters, new String[]{"signaturetype"}));
        }
        FormWorkflowService formService = ServiceLocator.getInstance().getService(FormWorkflowService.class);

        List<SignatureDocument> signatureDocuments = new LinkedList<>();
        for (SignDocument document : relevantDocuments) {
            String msg = "Add document with ID '" + document.getDocumentId() + "' in portfolio with ID '" +
                    portfolio.getId() + "' to be " + (timestampOnly ? "timestamped." : "signed.");
            Logger.logSevere(msg);

            byte[] data = document.getData();

            FormInstance[] formInstances = null;

            // Form field values can only be read inside a database transaction. Without one,
            // read-only form filling is switched off for every document in this call, because the
            // parameter itself is overwritten.
            if (requestContext.getSession().usesDatabaseTransaction()) {
                if (document instanceof WorkflDocument) {
                    try {
                        formInstances = formService.getDocumentFieldValues((WorkflDocument) document);
                    } catch (ServiceException | SQLException | DaoException e) {
                        throw new RestException("Error while getting document form field values. Reason: "
                                + e.getLocalizedMessage(), e);
                    }
                }
            }
            else {
                readOnlyFormFields = false;
            }

            SignatureDocument signatureDocument = new SignatureDocument();
            signatureDocument.setData(data);
            signatureDocument.setFileName(document.getFileName());
            if (portfolio.getTemplate() != null) {
                // Template portfolios may give the signed document a different file name.
                this.setSignedFileName(requestContext, connection, document, signatureDocument);
            }
            signatureDocument.setSignatureType(signatureType);
            signatureDocument.setFileType(fileType);
            signatureDocument.setDocumentId(document.getDocumentId());
            signatureDocument.setPortfolioId(portfolio.getId());
            signatureDocument.setStepId(step.getId());
            signatureDocument.setActionType(Integer.valueOf(actionType));
            signatureDocument.setFormFieldValues(formInstances);
            signatureDocument.setReadOnlyFormFields(Boolean.valueOf(readOnlyFormFields));
            signatureDocument.setDeliveryInfo(deliveryInfo);
            signatureDocuments.add(signatureDocument);
        }

        // The licence is not reduced for timestamps
        if (!timestampOnly) {
            try {
                Long userIdIdToUse = getSessionUserId();
                // When a superuser signs, the licence is charged to the portfolio creator instead.
                if (userIdIdToUse != null && ServiceLocator.getInstance().getUserService().isSuperuser(userIdIdToUse, this.getOrgId())) {
                    // Superuser: use the portfolio creator
                    userIdIdToUse = portfolio.getCreatorId();
                }
                LicenceManager.getInstance().consumeLocalSignatures(actionType, signatureDocuments.size(), userIdIdToUse, this.getOrgId(), connection);
            } catch (SignerActionException e) {
                throw new RestException(this.buildLicenceError(e.getErrorCode(), e.getErrorDetail()), 400, e);
            } catch (LicenceExhaustedException e) {
                throw new RestException("Licence is exhausted for a local signature type. Please contact the support to increase your licence limits", 400, e);
            }
        }
        SignatureProcessBase2 signatureProcess = new SignatureProcessBase2(getOrgId());
        signatureProcess.setUserIdId(userIdId);
        signatureProcess.setDocuments(signatureDocuments);
        signatureProcess.setSignatureType(signatureType);
        signatureProcess.setFileType(fileType);
        signatureProcess.setChosenActionType(MapUtils.getInteger(parameters, new String[]{"chosenactiontype"}));
        String processId = this.getSignatureProcessService().createProcess(signatureProcess, this.getOrgId());

        Map<String,Object> result = new HashMap<>();
        result.put("sigprocessid", processId);
        // The state starts as NONE and is set to SIGNED only after signing, verification, merging
        // and history storage have all succeeded.
        result.put("signaturestate", "NONE");
        result.put("workflowstepid", step.getId());

        Logger.logInfo("Processing a " + (timestampOnly ? "timestamping" : "local signature") +
                " process for signature process ID " + processId + ".");

        SecPkiSigningClient certificateService = new SecPkiSigningClient(requestContext, this.getUserContext());

        int sigType = WorkflActionTypeDao.getSignatureClass(actionType);
        // For qualified signing, the first available sign unit with a qualified, valid and
        // unrevoked certificate replaces any signUnitId passed in. If none qualifies, signing is
        // refused with 400.
        if (WorkflActionTypeDao.isLocalQualifiedType(actionType)) {
            SignUnit[] signUnits = requestContext.getSigUnits().getSignUnits();
            Long inlineSecSignIdSignUnitId = null;
            if (signUnits != null) {
                for (SignUnit signUnit : signUnits) {
                    X509Cert cert = signUnit.getCertificate();
                    if (signUnit.isAvailable() && cert.isQualified() && cert.isValid() && !signUnit.getCertificate().isRevoked()) {
                        inlineSecSignIdSignUnitId = signUnit.getId();
                        break;
                    }
                }
            }

            if (inlineSecSignIdSignUnitId == null) {
                throw new RestException("No smartcard with qualified certificate available but requested. Cannot sign documents in portfolio with ID '" + portfolio.getId() + "' in the workflow step with ID '" + step.getId() + "'", 400);
            } else {
                signUnitId = inlineSecSignIdSignUnitId.longValue();
            }
        } else if (WorkflActionTypeDao.isLocalAdvancedType(actionType)) {
            // Check whether a local softkey is set up for this user and organization
            Collection<?> signUnitList = ServiceLocator.getInstance().getService(UserSignUnitService.class).findSoftkeys(userIdId, getOrgId());
            if (CollectionUtils.isEmpty(signUnitList)) {
                throw new RestException("Cannot sign the portfolio. Workflow action type is '" + actionType +
                        "' but no local softkey for user with ID '" + userIdId + "' set up.",
                        412);
            }
        }

        progressCount = 0L;
        // One progress unit per prepared document, plus half as many again for verifying and
        // saving. With 4 documents the total is 4 + 5/2 = 6: four units from the preparation loop,
        // then (4+1)/4 = 1 each for verifying and for saving.
        totalProgress = signatureDocuments.size() + (signatureDocuments.size() + 1) / 2;
        boolean specimensInserted = false;
        Date timeOfSigning = new Date();
        SigAnnotation signatureAnnotation = loadSigAnnotation(sigType, requestContext, connection);
        SigAnnotation sigSpecimenAnnotation = loadSigAnnotation(6, requestContext, connection);
        IdProfile idProfile = loadIdProfile(this.session.getIdProfileId(), true, requestContext, connection);
        List<DocumentSig> docSigs = new LinkedList<>();
        for (SignatureDocument signatureDocument : signatureDocuments) {
            byte[] data = signatureDocument.getData();
            Long docUserIdId = signatureDocument.getDocUserIdId();
            progressMessage = signatureDocument.getName();
            progressCount += 1L;
            // Cancellation is only honoured between documents, after the progress counter has
            // advanced for the current one.
            if (canceled) {
                throw new RestException("The local signature creation of " + this.totalProgress + " document was canceled.", 422);
            }
            try {
                List<PDFAnnotationDataItem> filledItems = null;
                // Visible signature annotations are built only for PDF signatures on PDF data,
                // never for timestamps. The same timeOfSigning is used for every document in the
                // process.
                if (!timestampOnly && signatureType.isPdfSignature() && StringUtil.isPdf(data)) {
                    List<PDFAnnotationDataItem> items = this.buildSigAnnotationItems(portfolio, step, docUserIdId,
                            true, parameters, requestContext, connection);
                    filledItems = new ArrayList<>(items.size());
                    for (PDFAnnotationDataItem item : items) {
                        PDFAnnotationDataItem filledItem = insertSignatureAnnotation(
                                item, signatureAnnotation, sigSpecimenAnnotation, idProfile,
                                specimensInserted, parameters, portfolio.getId(), requestContext, connection);
                        // QR code items get extra handling with the list filled so far before the
                        // signature info is added.
                        if (PDFAnnotationDataItemType.QR_CODE.equalsValue(item.getType())) {
                            handleQrCodeAnnotation(filledItem, filledItems, portfolio, step, requestContext, connection);
                        }
                        this.addSignatureInfo(portfolio, step, userIdId,
                                timeOfSigning, filledItem, false, requestContext,
                                connection);
                        filledItems.add(filledItem);
                    }
                }

                // The signature format depends on the data, so mixed document types in one process
                // can get different formats.
                int sigFormat = signatureType.getSignatureFormat(data);
                DocumentSig docSig = this.createDocumentSig(data, signatureDocument.getName(),
                        sigFormat, docUserIdId, (filledItems == null ? null : filledItems.toArray(new PDFAnnotationDataItem[0])),
                        signatureDocument.getFormFieldValues(),
                        ObjectUtils.isTrue(signatureDocument.getReadOnlyFormFields()), requestContext);
                docSigs.add(docSig);
            } catch (Exception e) {
                throw this.serverErrorWithCause("Could not prepare document sig instance to sign document in portfolio with ID '" + portfolio.getId() + "'", e);
            }
        }

        DocumentSig[] docSigsArray;
        if (timestampOnly) {
            this.progressMessage = "Timestamping...";
            for (DocumentSig sig : docSigs) {
                PdfDocument originalPdfDoc;
                try {
                    originalPdfDoc = new PdfDocument(sig.getDocument());
                } catch (Exception e) {
                    throw new RestException("Could not parse the PDF document to be timestamped: " + e.getMessage(), 400, e);
                }

                // Length reserved in the PDF for the timestamp token when the signature is
                // prepared.
                final int SIGNATURE_LENGTH = 8000;
                byte[] pdfHash;
                try {
                    boolean readOnly = ObjectUtils.isTrue(sig.getPdfFormFieldsReadOnly());
                    pdfHash = originalPdfDoc.prepareSignature(SIGNATURE_LENGTH, null, null, null,
                            (FormInstance[]) (Object) sig.getPdfFormFields(), readOnly);
                } catch (OutOfMemoryError e) {
                    String msg = "Cannot prepare the PDF document for timestamp insertion due to insufficent memory: "
                            + e.getMessage();
                    throw new RestException(msg, 400, e);
                } catch (Exception e) {
                    String errorMsg = "Cannot prepare the PDF document for timestamp insertion: " + e.getMessage();
                    throw new RestException(errorMsg, 400, e);
                }

                Timestamp timestamp;
                try {
                    // The hash of the prepared PDF is sent for timestamping. The returned token is
                    // written into the reserved space, and the resulting bytes replace the
                    // signature of this DocumentSig.
                    timestamp = certificateService.requestTimestamp(pdfHash, (byte[]) null);
                } catch (Exception e) {
                    throw new RestException("Could not request a signature timestamp: " + e.getMessage(), 400, e);
                }

                try {
                    originalPdfDoc.writeSignature(timestamp.getTimestampToken());
                    sig.setSignature(originalPdfDoc.toBytes());
                } catch (Exception e) {
                    throw new RestException("Could not insert the signature timestamp just received into the document: " + e.getMessage(), 400, e);
                }
            }
            docSigsArray = docSigs.toArray(new DocumentSig[0]);
        } else {
            ReqSign argSign = new ReqSign();
            argSign.setWaitForCardAndPin(false);
            // An explicit or chosen sign unit takes precedence. Otherwise the session user is
            // named, except for action type 5, which is sent with neither.
            if (signUnitId != null) {
                argSign.setSignUnitId(signUnitId);
            } else if (actionType != 5) {
                argSign.setUserId(userIdId.intValue());
            }

            argSign.setDocumentSig(docSigs.toArray(new DocumentSig[0]));
            // Action type 5 is signed with the seal flag instead of a user.
            if (actionType == 5) {
                argSign.setUseSeal(Boolean.TRUE);
            }
            if (withTimestamp) {
                Logger.logInfo("Will request a timestamp after signature.");
            }
            argSign.setGenerateTimestamp(withTimestamp);
            argSign.setRequestStartedByUserIdId(this.getSessionUserId());
            progressMessage = "Signing...";
            SecPkiSignResult signResult = certificateService.requestSignature(argSign, getOrgId(), connection);
            Logger.logInfo("Signature creation result: SecPKIStatus=" + signResult.getStatusCode());
            this.storeSignatureResult(signResult);
            docSigsArray = signResult.getDocumentSigs();
        }

        this.progressMessage = "Verifying...";
        // Verification and saving each add (n+1)/4 progress units, integer division. For a single
        // document both add 0.
        progressCount += (long) ((signatureDocuments.size() + 1) / 4);
        this.verifySignatures(signatureProcess, docSigsArray, requestContext, connection);

        this.progressMessage = "Saving Signatures...";
        progressCount += (long) ((signatureDocuments.size() + 1) / 4);
        this.mergeSignatureProcessDocuments(processId, requestContext, connection);

        // Without an organization on the session, the portfolio's organization is used for
        // finishing the process and storing history.
        Long orgId = this.getOrgId();
        if (orgId == null) {
            orgId = portfolio.getOrgId();
        }
        this.getSignatureProcessService().finishProcess(processId, orgId);

        RemoteSigHstryService remoteSigHstryService = new RemoteSigHstryService(requestContext, this.getUserContext());
        List<RemoteSigHstry> remoteSigHstries = new ArrayList<>();
        // One history template is built and cloned per signed document, so each row differs only
        // in its document name. Cloning keeps the shared fields from being overwritten between
        // rows.
        if (!CollectionUtils.isEmpty((Collection) docSigs)) {
            InetAddress ipAddress = this.getClientAddress();
            String ipAddressAsString = ipAddress == null ? null : ipAddress.getHostAddress();
            String browser = this.getRequestInfo().getUserAgent();
            RemoteSigHstry remoteSigHstry = remoteSigHstryService.buildHistoryForUser(
                    userIdId, connection);
            remoteSigHstry.setOrgId(orgId);
            remoteSigHstry.setReference(String.valueOf(portfolio.getId()));
            remoteSigHstry.setSentBy(Long.valueOf(6L));
            remoteSigHstry.setRemoteRequestId((Long) null);
            remoteSigHstry.setCreated(new Date());
            remoteSigHstry.setErrorMessage((String) null);
            remoteSigHstry.setIpAddress(ipAddressAsString);
            remoteSigHstry.setBrowser(browser);
            remoteSigHstry.setPortfolioId(portfolio.getId());
            remoteSigHstry.setActionType(Integer.valueOf(actionType));
            remoteSigHstry.setStepId(step.getId());
            for (SignDocument document : relevantDocuments) {
                RemoteSigHstry clonedHistory;
                try {
                    clonedHistory =(RemoteSigHstry) remoteSigHstry.clone();
                } catch (CloneNotSupportedException e) {
                    throw new RestException(e.getMessage(), 500, e);
                }
                clonedHistory.setDocumentName(document.getFileName());
                remoteSigHstries.add(clonedHistory);
            }
        }

        try {
            // Storage is attempted even when no history rows were built.
            remoteSigHstryService.storeHistory(remoteSigHstries, orgId, connection);
        } catch (DatabaseException e) {
            throw new RestException("Cannot store remote signature history entry in database: " + e.getMessage(),
                    500, e);
        }
        // A final copy is needed for the lambda because relevantDocuments was reassigned above.
        // Forms are filled only in portfolio documents that were not part of this signing.
        final List<? extends SignDocument> signedDocuments = relevantDocuments;
        fillFormsInPortfolio(portfolio, requestContext, connection,
                allDocuments.stream().filter(document -> !signedDocuments.contains(document))
                        .collect(Collectors.toList()));
        result.put("signaturestate", "SIGNED");
        result.put("success", Boolean.TRUE);
        return ProcessedPortfolio.of(portfolio, step, result,
                signatureType, fileType);
    }

    /**
     * Resubmit the given workflow portfolio.
     *
     * @param portfolio        The portfolio to be resubmitted.
     * @param requestContext   The request context.
     * @param connection       The used database connection.
     *
     * @return The ID of the newly created resubmitted workflow portfolio.
     * @throws RestException    if an error occurred.
     * @throws SQLException     in case of database errors.
     * @throws ServiceException if errors occur while accessing the service tier.
     * @throws DatabaseException if errors occur while accessing the database
     */
    @NotNull
    protected Long resubmitPortfolio(@NotNull WorkflPortfolio portfolio, RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException, RestException, DatabaseException {
        Objects.requireNonNull(portfolio, "Given portfolio must not be null.");

        checkPortfolioAndStep(portfolio.getId(), null,
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.resubmitWorkflow");

        // Only portfolios with status 45 may be resubmitted. Any other status is rejected with 403
        // before anything is cloned.
        if (portfolio.getStatus().intValue() != 45) {
            throw new RestException("The portfolio with ID '" + portfolio.getId() + "' is not in the correct state: only refused portfolios can be used for resubmission.", 403);
        }

        // The clone is created first. The refusal reason is then read from the original
        // portfolio's history and applied to the original, not to the clone.
        WorkflPortfolio resubmittedPortfolio = this.clonePortfolio(portfolio, false, requestContext, connection);

        Map<String, Object> history = new HashMap<>();
        history.putAll(ServiceLocator.getInstance().getPortfolioHistoryService().loadHistory(portfolio, true));
        String refusalReason = (String) history.get("refreason");
        ServiceLocator.getInstance().getPortfolioHistoryService().applyRefusalReason(portfolio, refusalReason);
        return resubmittedPortfolio.getId();
    }

}
