package welroren.secsignerext;
import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ResVerifySignature;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;

/**
 * Handles externally produced signatures for workflow portfolios: merging signature-process
 * results into workflow documents, checking uploaded signed documents, and approving or denying
 * the current step.
 */
public class ExternalSignatureWorkflow extends WorkflowPortfolioProcessor {
    /**
     * Shared by the verify, approve and deny paths as the denied action IDs passed to the access
     * checker.
     */
    private static final int[] DENIED_ACTION_IDS = {
            1, 6
    };

    /**
     * Merges the signatures of the given signature process into the workflow documents.
     *
     * @param processId The signature process ID.
     */
    private final void mergeSignatureProcessDocuments(String processId, RequestContext context,
                                                Connection dbConn) throws RestException, ServiceException, SQLException {
        // Every document of the process must carry the ID of an existing workflow document,
        // otherwise the whole merge fails.
        SignatureProcessBase signatureProcess = SignatureProcessBase.getSignatureProcess(serverSession, processId);
        List<SignatureDocument> signatureDocuments = signatureProcess.getDocuments();
        SecPkiSigningClient secPkiCon = new SecPkiSigningClient(context, getUserId());
        WorkflDocumentDao2 docBl = new WorkflDocumentDao2(context, getUserId());
        Map<Long, SignatureDocument> optimizedForDb = new HashMap<>();
        for (SignatureDocument signDoc : signatureDocuments) {
            Long workflDocId = signDoc.getId();
            if (workflDocId == null)
                throw serviceError("Could not map SignatureProcessDocument to WorkflDocument as signature process" +
                        " document ID is null");
            // Exactly one workflow document must match the ID. Its current storage path is
            // captured before the update so the old file can be removed afterwards.
            optimizedForDb.put(workflDocId, signDoc);
            WorkflDocument qDoc = new WorkflDocument();
            qDoc.setId(workflDocId);
            List<WorkflDocument> results = docBl.findDocuments(qDoc, dbConn);
            if (1 != results.size())
                throw serviceError("Found " + results.size() + " workflow documents with ID '" + workflDocId + "' instead of 1.");
            String oldStoredFilePath = results.get(0).getStoredFileName();
            WorkflDocument queryDoc = new WorkflDocument();
            queryDoc.setId(workflDocId);
            WorkflDocument updateDoc = new WorkflDocument();
            byte[] signatureBytes = signDoc.getContent();
            // PDF and XML content carries its signatures inside the document and replaces the
            // stored signature as is. Any other content is treated as a separate signature and
            // merged with the one already stored.
            if (StringUtil.isPdf(signatureBytes) || StringUtil.isXml(signatureBytes, null)) {
                updateDoc.setName(signDoc.getFileName());
            } else {
                // Any failure in this block, including a read or merge failure, reaches the caller
                // as "Cannot get workflow document".
                try {
                    WorkflDocument workDoc = docBl.findDocumentById(workflDocId, dbConn);
                    // Without an earlier signature or stored file there is nothing to merge with,
                    // so the new signature is taken alone.
                    if (workDoc.getSignedBytes() != null || workDoc.getStoredFileName() != null) {
                        byte[] contentBytes, oldSignature;
                        try {
                            // No size cap when reading the document and its old signature for the
                            // merge.
                            int limit = Integer.MAX_VALUE;
                            contentBytes = WorkflDocumentDao2.getDocumentBytes(workDoc, limit);
                            oldSignature = WorkflDocumentDao2.getSignatureBytes(workDoc, limit);
                        } catch (Exception ioe) {
                            throw new ServiceException("Could not read the workflow document or signature with ID " +
                                    workDoc.getId() + " from " + oldStoredFilePath + " to merge it with the new signature: " +
                                    ioe.getMessage(), ioe);
                        }
                        // The old signature comes before the new one, so the merge result keeps
                        // the existing signers ahead of the added ones.
                        SignatureResult secSignerResult = secPkiCon.mergeSignatures(contentBytes, new byte[][]{
                                oldSignature,
                                signDoc.getContent()
                        });
                        checkSigningResult(secSignerResult);
                        signatureBytes = secSignerResult.getSignedBytes();
                    } else {
                        signatureBytes = signDoc.getContent();
                    }
                    updateDoc.setName(signDoc.getFileName());
                } catch (Exception ex) {
                    throw serviceErrorWithCause("Cannot get workflow document with ID '" + workflDocId + "' from" +
                            " database", ex);
                }
            }
            // The size always reflects the bytes actually stored, whether merged or taken
            // directly.
            updateDoc.setSize(Long.valueOf(signatureBytes.length));
            DirectoryContentStore factory = (DirectoryContentStore) MimePart2.getFactory();
            // With a directory content store the signature goes to a new storage file and only its
            // path is written to the database. Otherwise the bytes go into the database.
            if (null != factory) {
                File storedFile;
                try {
                    storedFile = factory.createTempFile();
                    Logger.logSevere("Writing the (merged) signature to the storage file " + storedFile + ".");
                    FileUtil2.writeBytes(storedFile, signatureBytes);
                } catch (Exception ex) {
                    throw new ServiceException("Could not write the signature from the signature process in" +
                            " workflow document " + workflDocId + " to a storage file: " + ex.getMessage(), ex);
                }
                updateDoc.setStoredPath(storedFile.getAbsolutePath());
                updateDoc.setChangedFields(new String[]{"signature"});
            } else {
                Logger.logSevere("Writing the (merged) signature to the database.");
                updateDoc.setBytes(signatureBytes);
                updateDoc.setChangedFields(new String[]{"sigStoredFileName"});
            }
            if (dbConn instanceof TransactionConnection)
                ((TransactionConnection) dbConn).commit();
            try {
                // The update must touch exactly one row. Zero or several rows abort the merge.
                long rowCount = docBl.updateDocument(updateDoc, queryDoc, dbConn);
                if (rowCount != 1)
                    throw serviceError("Could not copy SignatureProcessDocument to WorkflDocument. " + rowCount + " documents have been updated in database.");
            } catch (DatabaseException ex) {
                throw serviceErrorWithCause("Cannot update workflow document with ID '" + queryDoc.getId() + "'", ex);
            }
            // The old file is removed only after the update succeeded, so a failed update still
            // leaves the previous signature on disk. The result of the delete is not checked.
            if (null != oldStoredFilePath) {
                Logger.logSevere("Deleting the signature storage file after a new signature was created " + oldStoredFilePath);
                new File(oldStoredFilePath).delete();
            }
        }
    }


    private final void verifyExternalSignatures(Long portfolioId, RequestContext context, Connection dbConn)
            throws RestException, SQLException, ServiceException {
        // A plain text field named sig_file instead of a file upload is rejected with 400.
        HttpRequest req = getRequest();
        if (req.getParam("sig_file") instanceof String)
            throw new RestException("No documents are uploaded to verify the externally signed documents.", 400);
        List<UploadedDocument> uploads = req.getFiles("sig_file", false);
        int pos = 0;
        // SecSigner signatures arrive Base64-encoded as Signature.0, Signature.1 and so on, or as
        // a single plain Signature. The loop stops at the first missing index, so a gap hides all
        // later ones. pos ends as the number of SecSigner signatures received.
        while (true) {
            String sigxml = req.getStringParam("Signature." + pos);
            if (pos == 0 && null == sigxml)
                sigxml = req.getStringParam("Signature");
            if (null == sigxml)
                break;
            byte[] requestData = Base64Util.decode(sigxml);
            String sigFileName = null;
            Logger.logNotice("Received a signature having " + requestData.length + " bytes length from SecSigner.");
            if (null == uploads)
                uploads = new ArrayList<>();
            // These entries have no name. They get the matched workflow document's file name once
            // a match is found.
            uploads.add(new UploadedDocument(requestData, sigFileName));
            pos++;
        }
        if (CollectionUtils.isEmpty(uploads))
            throw new RestException("No documents are uploaded to verify the externally signed documents.", 400);
        Long sessionUserId = getSessionUserId();
        // A request without a session user is accepted only from an external signature session.
        if (sessionUserId == null && !(serverSession instanceof ExternalSignatureSession))
            throw serviceError("Session userid is null but the session is not an SignaturePortalExternSession instance.");
        WorkflPortfolio pf = getPortfolio(portfolioId);
        AccessChecker checker = ServiceLocator.getInstance().getAccessChecker();
        checker.checkAccess(pf, DENIED_ACTION_IDS, new int[]{
                7
        });
        // Because this is fixed to true, documents are loaded together with their bytes and
        // doc.getBytes() is what gets compared.
        boolean fromStoredFile = true;
        WorkflDocumentDao2 docBl = new WorkflDocumentDao2(context, getUserId());
        List<WorkflDocument> documents = docBl.findPortfolioDocuments(portfolioId, fromStoredFile, dbConn);
        if (CollectionUtils.isEmpty(documents)) {
            throw new RestException("Cannot verify externally signed documents. Portfolio with ID '" +
                    portfolioId + "' does not contain any documents to verify against.", 500);
        }
        WorkflowConf config = loadWorkflowConf(getOrgId(), context, dbConn);
        boolean hasSecsignerSignature = pos > 0;
        boolean verify = config.isNiveauCheckEnabled();
        // Signatures received from SecSigner are only put up for revision if the configuration allows it
        boolean revision = !hasSecsignerSignature || config.isPostalAllowed();
        // When present, the createtsp request parameter overrides the configured setting. Any
        // value other than "true" (ignoring case) turns timestamping off.
        String timestamp = getRequestParam(new String[]{"createtsp"});
        boolean createTimestamp = ObjectUtils.isTrue(config.getCreateTsp());
        if (timestamp != null)
            createTimestamp = Boolean.parseBoolean(timestamp);
        WorkflPfStep currentStep = getPfStep(pf.getCurrentStepId());
        WorkflowActionDao actionDao = new WorkflowActionDao(context, null);
        int actionType = actionDao.getActionTypeCode(currentStep.getActionTypeId(), dbConn);
        List<WorkflRevsnDoc> revDocs = new ArrayList<>(documents.size());
        SecPkiSigningClient secSigner = new SecPkiSigningClient(context, getUserId());
        Map<String, CertificateCheckResult> verifiedCertificates = new HashMap<>();
        for (UploadedDocument upload : uploads) {
            File sigFile = null;
            byte[] sig;
            if (upload instanceof FileDocumentItem) {
                sigFile = ((FileDocumentItem) upload).getFile();
                try {
                    sig = FileUtil.readBytes(sigFile);
                } catch (Exception ex) {
                    throw serviceErrorWithCause("Could not read the externally signed document from " +
                            sigFile, ex);
                }
            } else {
                sig = upload.getBytes();
            }
            // Stays 0 for content that is neither PDF nor XML.
            int documentType = 0;
            if (StringUtil.isPdf(sig))
                documentType = 3;
            else if (StringUtil.isXml(sig, null))
                documentType = 4;
            Long foundDocumentId = null;
            String documentName = null;
            // Only PDF workflow documents are candidates, and the upload must be byte-identical to
            // the stored bytes. The first match wins.
            for (WorkflDocument doc : documents) {
                byte[] signedBytes;
                if (fromStoredFile) {
                    signedBytes = doc.getBytes();
                } else {
                    signedBytes = readDocumentBytes(doc, context);
                }
                if (!StringUtil.isPdf(signedBytes))
                    continue;
                if (!ArrayUtils.arraysEqual(sig, signedBytes))
                    continue;
                foundDocumentId = doc.getId();
                documentName = doc.getFileName();
                if (upload.getName() == null)
                    upload.setName(doc.getFileName());
                break;
            }
            if (foundDocumentId == null) {
                throw new RestException("The uploaded document does not match any document from the workflow.");
            }
            // Certificates are collected during the niveau check only for SecSigner signatures
            // with the niveau check enabled.
            boolean validNiveau = checkSignatureNiveau(foundDocumentId, documents, sig, actionType, verifiedCertificates, hasSecsignerSignature && verify, dbConn, context);
            if (!validNiveau) {
                String niveauText = "an advanced signature";
                if (WorkflActionTypeDao.isSealType(actionType))
                    niveauText = "a digital seal";
                else if (WorkflActionTypeDao.isQualifiedSignatureType(actionType))
                    niveauText = "a qualified signature";
                throw new RestException("The uploaded signature niveau does not match the" +
                        " requested signature niveau: " + niveauText + ".");
            }
            // The timestamped result replaces sig. An uploaded file is rewritten so the stored
            // path used below points to the timestamped content. A null result is treated as
            // success.
            if (createTimestamp) {
                SignatureRequest sigRequest = new SignatureRequest(upload.getBytes(), dbConn);
                sigRequest.setDocType(documentType);
                sigRequest.setDocumentData(sig);
                SecPkiSignResult result = secSigner.sendSignatureRequests(new SignatureRequest[]{sigRequest});
                if (result != null && result.getStatusCode() != 0) {
                    throw serviceError(result.getStatusMsg());
                }
                sig = sigRequest.getSignedData();
                if (sigFile != null) {
                    try {
                        FileUtil2.writeBytes(sigFile, sig);
                    } catch (Exception ex) {
                        throw serviceErrorWithCause("Could not write the timestamp to the externally signed " +
                                "document from " + sigFile, ex);
                    }
                }
            }
            // In revision mode the signed document is held back as a revision document for
            // approval. Otherwise it is written straight into the workflow document.
            if (revision) {
                String documentDisplayName = upload.getName();
                // An empty upload name falls back to the matched workflow document's name.
                if (StringUtil.isNullOrEmpty(documentDisplayName)) {
                    documentDisplayName = documentName;
                }
                String signatureFileName = buildSignedFileName(documentDisplayName, documentType, SignatureFileType.AUTO);
                WorkflRevsnDoc revDoc = new WorkflRevsnDoc();
                revDoc.setPortfolioId(pf.getId());
                revDoc.setOwnerId(pf.getOwnerId());
                revDoc.setStepId(currentStep.getId());
                revDoc.setVisible(Boolean.TRUE);
                revDoc.setType(Integer.valueOf(10));
                revDoc.setName(documentDisplayName);
                revDoc.setFileName(documentDisplayName);
                revDoc.setSize(upload.getId());
                // Exactly one of the inline content and the stored path is set, depending on
                // whether the upload came as a file.
                if (StringUtil.isPdf(sig) || FileNameUtils.isPdfFileName(upload.getName())) {
                    revDoc.setFileContent(sigFile == null ? sig : null);
                    revDoc.setStoredPath(sigFile == null ? null : sigFile.getAbsolutePath());
                    revDoc.setSignedFileName(signatureFileName);
                    revDoc.setSignedSize(upload.getId());
                } else {
                    revDoc.setContent(sigFile == null ? sig : null);
                    revDoc.setFilePath(sigFile == null ? null : sigFile.getAbsolutePath());
                    revDoc.setSize(Long.valueOf(sig.length));
                }
                revDoc.setDocumentId(foundDocumentId);
                revDocs.add(revDoc);
            } else {
                String documentDisplayName = upload.getName();
                if (StringUtil.isNullOrEmpty(documentDisplayName)) {
                    documentDisplayName = documentName;
                }
                String signatureFileName = buildSignedFileName(documentDisplayName, documentType, SignatureFileType.AUTO);
                try {
                    writeExternalSignature(foundDocumentId, signatureFileName, sig, docBl, dbConn);
                } catch (Exception ex) {
                    throw serviceErrorWithCause("Could not write the external signature in" +
                            " workflow document " + foundDocumentId + " to a storage file", ex);
                }
            }
            // The map can only still be empty here when the niveau check returned early because
            // the check happens at approval. The first upload then records its first signer, and
            // later uploads skip this block.
            if (verifiedCertificates.isEmpty() && hasSecsignerSignature && verify) {
                ResVerifySignature result = verifySignature(null, sig, true, context, dbConn);
                if (result.getStatusCode() != 0)
                    throw new RestException("Could not verify externally signed uploaded signature: " + result.getStatusMsg(), 400);
                Logger.logSevere("Verified externally signed document with status: " + result.getStatusCode() + " (" + result.getStatusMsg() + ")");
                Logger.logSevere("Document was signed by SecSigner. Extract the signing certificate and store in user profiles.");
                DocumentSigCheckResult[] docResults = result.getDocumentSigCheckResult();
                if (docResults != null && docResults.length > 0) {
                    CertificateCheckResult[] certResults = docResults[0].getSignerCertCheckResults();
                    if (certResults != null && certResults.length > 0) {
                        verifiedCertificates.put(certResults[0].getSerialNumber(), certResults[0]);
                    }
                }
            }
        }
        // Keyed by serial number, so a certificate seen in several uploads is stored only once.
        if (!verifiedCertificates.isEmpty()) {
            // An external session has no user to attach the certificate to.
            if (serverSession instanceof ExternalSignatureSession) {
                Logger.logSevere("Cannnot save signing certificate for external user.");
            } else {
                UserCertificateBL certBl = new UserCertificateBL(context, getUserId());
                UserCrtBelongsToBL belongsToBl = new UserCrtBelongsToBL(context, getUserId());
                for (CertificateCheckResult checkResult : verifiedCertificates.values()) {
                    if (checkResult.getCertificate() == null) {
                        Logger.logWarning("Signature verification did not return certificate. Cannot store" +
                                " certificate as user certificate.");
                        continue;
                    }
                    UserCertificate cert = new UserCertificate();
                    cert.setCertificate(checkResult.getCertificate());
                    cert.setCertificateTypeId(1L);
                    cert.setUserCertSourceId(2L);
                    // The hash is the identity used to find an existing user certificate.
                    Long certificateHash = CertificateUtil.computeHash(cert);
                    UserCertificate condCert = new UserCertificate();
                    condCert.setId(certificateHash);
                    long userCertCount = certBl.countExisting(condCert, dbConn);
                    if (userCertCount < 1) {
                        cert.setUserIdId(sessionUserId);
                        boolean allow = RequestContext.current().getSettings().isStoreCertificate();
                        try {
                            certBl.insertCertificate(cert, allow, dbConn);
                        } catch (DatabaseException ex) {
                            throw serviceErrorWithCause("Cannot insert certificate for user", ex);
                        }
                    } else {
                        try {
                            certBl.updateCertificate(cert, condCert, dbConn);
                        } catch (DatabaseException ex) {
                            throw serviceErrorWithCause("Cannot update user certificate", ex);
                        }
                        // For a known certificate, a link to the current organisation is created
                        // only if none exists yet, starting with an inform count of 0.
                        UserCrtBelongsTo condBelongs = new UserCrtBelongsTo();
                        condBelongs.setHashCertificate(certificateHash);
                        condBelongs.setOrgId(getOrgId());
                        long cnt = belongsToBl.countBelongs(condBelongs, dbConn);
                        if (cnt < 1) {
                            condBelongs.setUserIdId(sessionUserId);
                            condBelongs.setInformCount(0L);
                            try {
                                belongsToBl.insertBelongs(condBelongs, dbConn);
                            } catch (DatabaseException ex) {
                                throw serviceErrorWithCause("Cannot assign certificate to user", ex);
                            }
                        }
                    }
                }
            }
        }
        // Without revision, or when no revision document was collected, the step advances at once.
        // Otherwise the revision documents wait for an approval that is created and notified here.
        if (!revision || !CollectionUtils.isNotEmpty(revDocs)) {
            updateSteps(ProcessedPortfolio.createList(pf, currentStep, stepData), (Integer) null, context, dbConn);
        } else {
            WorkflRevsnDocDao revBl = new WorkflRevsnDocDao(context, getUserId());
            try {
                revBl.insertDocuments(revDocs, dbConn);
            } catch (DatabaseException ex) {
                throw serviceErrorWithCause("Cannot insert document for revision/verification of externally signed document", ex);
            }
            WorkflPfApproval approval = new WorkflPfApproval();
            approval.setPortfolioId(pf.getId());
            approval.setStepId(currentStep.getId());
            approval.setState(Long.valueOf(1L));
            ApprovalDao appBl = new ApprovalDao(context, getUserId());
            try {
                appBl.insertApproval(approval, dbConn);
            } catch (DatabaseException ex) {
                throw serviceErrorWithCause("Cannot insert workflow approval for revision/verification" +
                        " of externally signed document", ex);
            }
            PortfolioNotifier notifier = ServiceLocator.getInstance().getPortfolioNotifier();
            notifier.notifyApproval(pf, approval);
            WorkflowTask task = WorkflowTask.create(pf, 10);
            updatePortfolioStatus(pf, currentStep.getId(), task, context, dbConn);
            createHistory(pf, currentStep, task);
        }
    }


    /**
     * Returns whether the signatures added by the upload meet the niveau required by the step's
     * action type. When the configuration moves this check to approval time, it is skipped and no
     * certificates are recorded.
     */
    private final boolean checkSignatureNiveau(@NotNull Long documentId, @NotNull List<WorkflDocument> documents,
                                         byte[] sig, int actionType, Map<String, CertificateCheckResult> verifiedCertificates,
                                         boolean verify, Connection dbConn, RequestContext context) throws SQLException, RestException, ServiceException {
        // The annotations are not enforced at runtime, so nulls are rejected explicitly.
        Objects.requireNonNull(documentId, "Given document ID must not be null.");
        Objects.requireNonNull(documents, "Given document list must not be null.");
        WorkflowConf conf = loadWorkflowConf(getOrgId(), context, dbConn);
        if (conf.isCheckAtApproval()) {
            Logger.logInfo("Signature niveau check will be performed at approval.");
            return true;
        }
        WorkflDocument document = documents.stream()
                .filter(doc -> documentId.equals(doc.getId()))
                .findFirst()
                .orElseThrow(() -> new RestException("Given document list does not contain document with ID: " + documentId));
        // Only PDF uploads can be checked. An XML upload fails here unless the check happens at
        // approval.
        if (!StringUtil.isPdf(sig))
            throw new RestException("Uploaded document is not a PDF document.");
        // Signatures already on the stored document are counted from the signed bytes when
        // present, otherwise from the plain bytes.
        byte[] signedBytes = document.getSignedBytes() == null ? document.getBytes() : document.getSignedBytes();
        try {
            PdfDocument pdfDocument = new PdfDocument(signedBytes);
            int existingSignatures = pdfDocument.getSignatureCount();
            return checkSignatureNiveauOfSignatures(sig, actionType, existingSignatures, verifiedCertificates, verify, dbConn, context);
        } catch (PdfException | ParseException ex) {
            throw new RestException("Could not parse PDF document: " + ex.getMessage(), ex);
        }
    }

    /**
     * The signers are sorted by signing time, and the first existingSignatures of them are taken
     * as the ones already present. Example: a document with 2 signatures and an upload with 3
     * signers means only the third is checked.
     */
    private final boolean checkSignatureNiveauOfSignatures(byte[] sig, int actionType, int existingSignatures,
                                                     Map<String, CertificateCheckResult> verifiedCertificates,
                                                     boolean verify, Connection dbConn, RequestContext context)
            throws RestException {
        boolean hasSignature = false, qualified = false, seal = false;
        CertificateCheckResult[] sigCertificates = verifySignerCertificates(sig, verifiedCertificates, verify, dbConn, context);
        Arrays.sort(sigCertificates, Comparator.comparing(CertificateCheckResult::getSigningTime));
        // Only the signatures added after the already existing ones are checked
        for (int i = existingSignatures; i < sigCertificates.length; i++) {
            CertificateCheckResult signerCertificate = sigCertificates[i];
            if (signerCertificate == null) {
                throw new RestException("Could not retrieve certificate from uploaded signature.");
            }
            hasSignature = true;
            qualified = qualified || signerCertificate.isQualified();
            seal = seal || signerCertificate.isSeal();
        }
        // If the upload adds no signer, every required niveau fails. Action types that are neither
        // seal, qualified nor advanced always pass.
        if (WorkflActionTypeDao.isSealType(actionType) && !seal) {
            Logger.logInfo("Uploaded document does not contain a digital seal, but a digital seal was required.");
            return false;
        }
        if (WorkflActionTypeDao.isQualifiedSignatureType(actionType) && !qualified) {
            Logger.logInfo("Uploaded document does not contain a qualified signature, but a qualified signature was required.");
            return false;
        }
        if (WorkflActionTypeDao.isAdvancedType(actionType) && !hasSignature) {
            Logger.logInfo("Uploaded document does not contain an advanced signature, but an advanced signature was required.");
            return false;
        }
        return true;
    }

    /**
     * Returns the signer results of the first document result only, never empty. Any failed,
     * invalid or signer-less verification throws instead.
     */
    @NotNull
    private final CertificateCheckResult[] verifySignerCertificates(byte[] document,
                                                              Map<String, CertificateCheckResult> certificateMap, boolean verifyCertificates,
                                                              Connection dbConn, RequestContext context) throws RestException {
        if (document.length == 0)
            throw new RestException("Given document must not be empty.", 400);
        ResVerifySignature result = verifySignature(null, document, true, context, dbConn);
        if (result.getStatusCode() != 0) {
            throw new RestException("Could not verify signature: " + result.getStatusMsg(), 400);
        }
        if (!result.getValid())
            throw new RestException("At least one signature in the given document is not valid.");
        DocumentSigCheckResult[] docResults = result.getDocumentSigCheckResult();
        if (docResults == null || docResults.length == 0)
            throw new RestException("Could not retrieve signer from given signature.");
        CertificateCheckResult[] signerResults = docResults[0].getSignerCertCheckResults();
        if (signerResults == null || signerResults.length == 0)
            throw new RestException("Could not retrieve certificate from given signature.");
        if (verifyCertificates) {
            Logger.logInfo("Document was signed by SecSigner. Assigning certificates to user.");
            // Only the first signer is recorded, under its serial number.
            certificateMap.put(signerResults[0].getSerialNumber(), signerResults[0]);
        }
        return signerResults;
    }

    /**
     * Approval order: approve the step, record status and history, advance the steps, and only
     * then delete the step's workflow records.
     */
    private final void approveWorkflow(Long portfolioId, RequestContext context, Connection dbConn) throws ServiceException, SQLException, RestException {
        this.requireActionRight(portfolioId, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.approveWorkflow");
        WorkflPortfolio pf = getPortfolio(portfolioId);
        AccessChecker checker = ServiceLocator.getInstance().getAccessChecker();
        checker.checkAccess(pf, DENIED_ACTION_IDS, null);
        WorkflPfStep step = getPfStep(pf.getCurrentStepId());
        approveStep(pf, (WorkflowStep) step, context, dbConn);
        WorkflowTask task = WorkflowTask.create(pf, 15);
        updatePortfolioStatus(pf, step.getId(), task, context, dbConn);
        createHistory(pf, step, task);
        updateSteps(ProcessedPortfolio.createList(pf, step, stepData), (Integer) null, context, dbConn);
        deleteWorkflowRecords(pf, (WorkflowStep) step, context, dbConn);
    }

    /**
     * Denial path: records the deny status and history, informs the step's signers, and deletes
     * the step's records without advancing the steps.
     */
    private final void deleteStepRecords(Long portfolioId, RequestContext context, Connection dbConn)
            throws SQLException, RestException, ServiceException {
        this.requireActionRight(portfolioId, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.denyApprovalForWorkflow");
        WorkflPortfolio pf = getPortfolio(portfolioId);
        AccessChecker checker = ServiceLocator.getInstance().getAccessChecker();
        checker.checkAccess(pf, DENIED_ACTION_IDS, null);
        WorkflPfStep step = getPfStep(pf.getCurrentStepId());
        WorkflowTask task = WorkflowTask.create(pf, 16, null);
        updatePortfolioStatus(pf, step.getId(), task, context, dbConn);
        createHistory(pf, step, task);
        informStepSigners(pf, step, false, context, dbConn);
        deleteWorkflowRecords(pf, (WorkflowStep) step, context, dbConn);
    }

}
