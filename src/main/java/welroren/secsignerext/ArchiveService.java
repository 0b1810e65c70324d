/*
 * Archives a workflow portfolio into ArchPortfolio records and answers lookups on those records.
 * Each lookup fills an ArchPortfolio with the wanted values, always including API version V2
 * except in getArchivedPortfolio, and hands it to the injected repository as the match template; a
 * DaoException becomes a ServiceException. Archiving first returns early if the same org already
 * holds an archive of that workflow portfolio. Otherwise it builds and verifies every document,
 * saves the portfolio to obtain its id, writes signer, search-text and document-name filters plus
 * metadata under that id, and saves the documents last.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchFilter;
import welroren.archive.bo.ArchMetadata;
import welroren.archive.bo.ArchPortfolio;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Service for creating and querying archived workflow portfolios.
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = true)
public class ArchiveService {

    @Injected
    private ArchPortfolioRepository archivePortfolioDao;
    @Injected
    private ArchFilterRepository archiveFilterDao;
    @Injected
    private ArchMetadataService archiveMetadataDao;
    @Injected
    private WorkflowConfigService workflowConfService;
    /**
     * Passed to every DaoFactory call in createArchive, so template, document, signer and step
     * reads and the portfolio and document saves all run on this one connection.
     */
    @Injected
    private Connection connection;

    /**
     * Updates portfolio status.
     *
     * @param portfolioId The archived portfolio id.
     * @param state       Archive status code.
     * @throws ServiceException If Portfolio archive could not be updated.
     */
    public void updatePortfolioState(@NotNull Long portfolioId, @NotNull PortfolioState state)
            throws ServiceException {

        Objects.requireNonNull(portfolioId, "Archived portfolio ID cannot be null.");
        Objects.requireNonNull(state, "Portfolio state cannot be null.");

        // Only the id and V2 version go into the match template, so only a V2 record with this id
        // is changed; the second object carries just the value to write.
        ArchPortfolio query = new ArchPortfolio();
        query.setId(portfolioId);
        query.setApiVersion(ApiVersion.V2.name());

        ArchPortfolio fields = new ArchPortfolio();
        // The state's numeric id is written to the version field, not the status field, matching
        // how createArchive stores the raw workflow status in version.
        fields.setVersion(Long.valueOf(state.getId()));

        try {
            archivePortfolioDao.updateMatching(query, fields);

        } catch (DaoException e) {
            throw new ServiceException("Error updating document status", e);
        }
    }

    /**
     * Get the last archived portfolios.
     *
     * @param orgId The user org identifier.
     * @return The last archived portfolios.
     */
    public List<ArchPortfolio> getLastArchivedPortfolios(@NotNull Long orgId)
            throws ServiceException {

        Objects.requireNonNull(orgId, "Organization ID cannot be null.");

        ArchPortfolio portfolio = new ArchPortfolio();
        portfolio.setApiVersion(ApiVersion.V2.name());
        portfolio.setOrgId(orgId);
        // Caps the result at 300 rows, newest first by creation date.
        portfolio.setMaxBoNr(300L);
        portfolio.setOrderBy("dateCreated DESC");

        try {
            return archivePortfolioDao.findMatching(portfolio);

        } catch (DaoException e) {
            throw new ServiceException("Retrieving last archived portfolios failed", e);
        }
    }

    /**
     * Gets archived portfolio by id.
     *
     * @param id The archived portfolio id.
     * @return The archived portfolio.
     * @throws ServiceException Thrown when retrieval failed.
     */
    public ArchPortfolio getArchivedPortfolio(Long id)
            throws ServiceException {

        try {
            // The id goes to findById as given, without the V2 filter that the other lookups add.
            return archivePortfolioDao.findById(id);

        } catch (DaoException e) {
            throw new ServiceException("Could not retrieve archived portfolio. id=" + id, e);
        }
    }

    /**
     * Finds archived portfolio by original portfolio id.
     *
     * @param orgId       The user org id.
     * @param portfolioId The portfolio id.
     * @return Found archived portfolio.
     */
    @NotNull
    public Optional<ArchPortfolio> findByPortfolioId(@NotNull Long orgId, @NotNull Long portfolioId)
            throws ServiceException {

        Objects.requireNonNull(orgId, "Cannot get archive portfolio list. Orgid is null.");
        Objects.requireNonNull(portfolioId, "Cannot get archive portfolio list. Portfolio Id is null.");

        ArchPortfolio portfolio = new ArchPortfolio();
        portfolio.setOrgId(orgId);
        portfolio.setWorkflPortfolioId(portfolioId);
        portfolio.setApiVersion(ApiVersion.V2.name());

        try {
            // A null from findFirstMatching becomes an empty Optional; createArchive treats empty
            // as "not archived yet".
            return Optional.ofNullable(archivePortfolioDao.findFirstMatching(portfolio));
        } catch (DaoException e) {
            throw new ServiceException("Finding archived portfolio via portfolio id failed. portfolio id="
                    + portfolioId, e);
        }
    }

    /**
     * Gets archived portfolios matching the query parameters.
     *
     * @param orgId       The user org id.
     * @param queryParams The query params for selection.
     * @return The list of selected portfolios.
     */
    public List<ArchPortfolio> findByQueryParams(@NotNull Long orgId, @NotNull QueryParams queryParams)
            throws ServiceException {
        Objects.requireNonNull(orgId, "Cannot get archive portfolio list. Orgid is null.");
        Objects.requireNonNull(queryParams, "Cannot get archive portfolio list. Query params is null.");

        // Declared before the first try so the second try can use it; building the template and
        // running the query fail separately, each with its own message.
        ArchPortfolio portfolio = null;
        try {
            portfolio = PortfolioQueryBuilder.buildPortfolio(queryParams, orgId);

        } catch (DatabaseException e) {
            throw new ServiceException("Converting query params to where clause failed. params="
                    + queryParams, e);
        }

        try {
            return archivePortfolioDao.findMatching(portfolio);
        } catch (DaoException e) {
            throw new ServiceException("Retrieving archived portfolios via query params failed. params="
                    + queryParams, e);
        }
    }

    /**
     * Gets an archived portfolio by the transaction id of the original portfolio.
     *
     * @param portfolioTransactionId The transaction id of the original portfolio.
     * @param orgId                  The organization identifier.
     * @return The found archived portfolio.
     */
    @NotNull
    public Optional<ArchPortfolio> findByTransactionId(@NotNull String portfolioTransactionId, @NotNull Long orgId)
            throws ServiceException {
        Objects.requireNonNull(orgId, "Cannot get number of arch portfolio by transaction id. OrgId is null.");
        Objects.requireNonNull(portfolioTransactionId, "Cannot get number of arch portfolio by transaction id. Transaction id is null.");

        ArchPortfolio portfolio = new ArchPortfolio();
        portfolio.setOrgId(orgId);
        portfolio.setApiVersion(ApiVersion.V2.name());
        portfolio.setTransactionId(portfolioTransactionId);

        try {
            // A null result becomes an empty Optional, as in findByPortfolioId.
            return Optional.ofNullable(archivePortfolioDao.findFirstMatching(portfolio));
        } catch (DaoException e) {
            throw new ServiceException("Finding archived portfolio failed. portfolioTransactionId=" + portfolioTransactionId, e);
        }
    }

    /**
     * Creates an archived portfolio from the workflow portfolio.
     *
     * @param portfolio         The portfolio of the workflow.
     * @param fileId            The file identifier of the archive.
     * @param startedByUser     The user id.
     * @param orgId             The organization identifier.
     * @param signatureVerifier Verifies the signatures of signed PDF documents.
     */
    public void archivePortfolio(@NotNull WorkflPortfolio portfolio,
                                 @NotNull String fileId,
                                 @NotNull Long startedByUser,
                                 @NotNull Long orgId,
                                 @NotNull SignatureVerifier signatureVerifier)
            throws SQLException, RestException, ServiceException {

        // Passes the same values on, but in a different order: the portfolio moves from the first
        // argument to the fourth.
        createArchive(fileId, startedByUser, orgId, portfolio, signatureVerifier);
    }

    private void createArchive(@NotNull String fileId,
                               @NotNull Long startedByUser,
                               @NotNull Long orgId,
                               @NotNull WorkflPortfolio workflPortfolio,
                               @Nullable SignatureVerifier signatureVerifier)
            throws RestException, ServiceException, SQLException {

        Objects.requireNonNull(workflPortfolio, "workflPortfolio cannot be null");
        Objects.requireNonNull(fileId, "fileId cannot be null");
        Objects.requireNonNull(startedByUser, "userId cannot be null");
        Objects.requireNonNull(orgId, "orgId cannot be null");

        // Duplicate guard: a second call for the same workflow portfolio id and org only logs the
        // existing archive id and writes nothing.
        Optional<ArchPortfolio> archivedExisting = findByPortfolioId(orgId, workflPortfolio.getId());
        if (archivedExisting.isPresent()) {
            Logger.info("Portfolio was already archived. ArchPortfolio " + archivedExisting.get().getId());
            return;
        }

        // One timestamp is shared by every filter and metadata row written below, so all of them
        // get the same creation date.
        Date timeStamp = new Date();
        Long templateId = workflPortfolio.getWorkflowTemplateId();
        // With no template id, or no template found for it, the template name stored below falls
        // back to an empty string.
        Optional<WorkflowTemplate> optTemplate = templateId != null
                ? Optional.ofNullable(DaoFactory.getDao(WorkflowTemplateMapper.class).getById(templateId, connection))
                : Optional.empty();

        try {
            // Every document is loaded and verified before anything is written, so a failure here
            // aborts before the portfolio record exists. The lambda cannot throw checked
            // exceptions, so failures are wrapped in IllegalStateException and reach the outer
            // catch.
            List<ArchDocument> archDocuments = DaoFactory.getDao(WorkflDocumentMapper.class)
                    .findByPortfolioId(workflPortfolio.getId(), true, connection).stream()
                    .map(signDocument -> {
                        try {
                            return buildArchDocument(signDocument, signatureVerifier, orgId);
                        } catch (Exception e) {
                            throw new IllegalStateException("Prepare ArchDocument failed.");
                        }
                    })
                    .collect(Collectors.toList());

            ArchPortfolio archividedPortfolio = new ArchPortfolio();
            archividedPortfolio.setWorkflPortfolioId(workflPortfolio.getId()); // originPortfolioid
            archividedPortfolio.setUserId3(startedByUser);
            archividedPortfolio.setOrgId(orgId);
            archividedPortfolio.setFileId(fileId);
            archividedPortfolio.setApiVersion(ApiVersion.V2.name());
            archividedPortfolio.setWorkflowStarterId(workflPortfolio.getUserId());
            archividedPortfolio.setTemplateName(optTemplate.map(WorkflowTemplate::getName).orElse(""));
            // The raw workflow status number goes into version, while status gets the name of the
            // state code that PortfolioState.fromValue maps it to.
            archividedPortfolio.setVersion(Long.valueOf(workflPortfolio.getStatus()));
            archividedPortfolio.setStatus((PortfolioState.fromValue(workflPortfolio.getStatus())).getStateCode()
                    .name());
            archividedPortfolio.setCreationDate(workflPortfolio.getCreatedDate());
            archividedPortfolio.setStartedDate(workflPortfolio.getStartDate());
            archividedPortfolio.setPortfolioName(workflPortfolio.getName());
            archividedPortfolio.setTransactionId(workflPortfolio.getTransactionId());

            // No id is set on the portfolio before this call, yet the filter, metadata and
            // document writes below read getId(), so this save must come first.
            DaoFactory.getDao(ArchivePortfolioManager.class)
                    .savePortfolio(archividedPortfolio, connection, true);

            // Signers are narrowed to one per email address. For example, a person who signs in
            // two steps gets one SIGNER filter and one SIGNER_ID filter, not two of each.
            List<WflPfStepSigner> signerList = DaoFactory.getDao(PortfolioStepSignerDao.class).getSignersByStep(workflPortfolio.getId(), connection).stream()
                    .filter(ObjectUtils.distinctByKey(WorkflStepSigner::getEmailAddress))
                    .collect(Collectors.toList());

            // The workflow start date reaches these filters through the archived portfolio, which
            // copied it from workflPortfolio.getStartDate(), the value the other filters take
            // directly.
            createSignerFilters(signerList, archividedPortfolio.getId(), orgId, timeStamp, archividedPortfolio.getStartedDate());

            // Each text produced from the signers, documents and portfolio is stored as a separate
            // QUERY_TERMS filter; the lambda wraps failures the same way as the document mapping.
            new SearchTextBuilder()
                    .addStepSigners(signerList)
                    .addDocuments(archDocuments)
                    .setPortfolio(archividedPortfolio)
                    .build()
                    .forEach(text -> {
                        try {
                            createFilter(text, ArchFilterType.QUERY_TERMS, archividedPortfolio.getId(), orgId,
                                    timeStamp, workflPortfolio.getStartDate());
                        } catch (Exception e) {
                            throw new IllegalStateException("Inserting ArchFilter failed.");
                        }
                    });

            // The loop index becomes the metadata index, so the third document's name is stored
            // with index 2. Each document also receives the archive id here, which saveAll at the
            // end needs.
            for (int i = 0; i < archDocuments.size(); i++) {
                ArchDocument archDocument = archDocuments.get(i);
                createFilter(archDocument.getDocumentName(), ArchFilterType.DOCUMENT_NAME, archividedPortfolio.getId(), orgId, timeStamp, workflPortfolio.getStartDate());
                createMetadata(archDocument.getDocumentName(), DocumentAttribute.DOCUMENT_NAME, Long.valueOf(i), archividedPortfolio.getId(), orgId, timeStamp);
                archDocument.setArchPortfolioId(archividedPortfolio.getId());
            }

            // The number of workflow steps is stored as text with index 0; three steps give the
            // value "3".
            createMetadata(
                    String.valueOf(DaoFactory.getDao(WorkflPfStepMapper.class).getStepsByPortfolio(workflPortfolio.getId(), connection).size()),
                    DocumentAttribute.WORKFLOW_STEP_COUNT, 0L, archividedPortfolio.getId(), orgId, timeStamp);

            // Documents are saved last, after the loop above gave each one the archive portfolio
            // id.
            DaoFactory.getDao(ArchDocumentDao.class).saveAll(archDocuments, connection);

        } catch (Exception e) {
            // Any exception from the try block, including the wrapped IllegalStateExceptions, is
            // passed to RestRequest.serverErrorWithCause with the workflow portfolio id in the
            // message.
            throw RestRequest.serverErrorWithCause(
                    "Cannot create archive for the portfolio with ID '" + workflPortfolio.getId() + "'", e);
        }
    }

    /**
     * The portfolio's transaction id stands in for the file id, and user and org come from the
     * portfolio itself. Passing no verifier means no document gets signature flags, signatures or
     * a report.
     */
    public void archiveWithoutSignatureCheck(@NotNull WorkflPortfolio portfolio) throws SQLException, RestException, ServiceException {
        createArchive(portfolio.getTransactionId(), portfolio.getUserId(), portfolio.getOrgId(), portfolio, null);
    }

    /**
     * Copies the workflow document id, bytes and resolved name into a new ArchDocument and adds
     * signature results when verification runs. Nothing is saved here; createArchive sets the
     * archive id and saves it.
     */
    private ArchDocument buildArchDocument(@NotNull SignDocument signDocument,
                                           @Nullable SignatureVerifier signatureVerifier,
                                           @NotNull Long orgId)
            throws RestException, ServiceException, SQLException {

        ArchDocument archDocument = new ArchDocument();
        archDocument.setWorkflDocumentId(signDocument.getDocumentId());

        byte[] documentData = loadDocumentBytes(signDocument);
        String documentName = resolveDocumentName(signDocument);
        archDocument.setDocument(documentData);
        archDocument.setDocumentName(documentName);

        // Signatures are verified only for PDF data that PdfSignedRevision accepts as a revision and
        // when a verifier is given; otherwise signed and validity flags stay unset.
        boolean isPdfRevision = StringUtil.isPdf(documentData) && PdfSignedRevision.isPdfRevision(documentData);
        if (isPdfRevision && signatureVerifier != null) {
            // The document goes in as the third argument (lbat) with getsignerinfo true; the other
            // inputs are null or false apart from the org id and that org's workflow config.
            var sigresponse = signatureVerifier.verify(null, null, new HttpContent(documentData, documentName), null, true, null, false, orgId, workflowConfService.getConfig(orgId));
            archDocument.setHasSignature(Boolean.TRUE);
            // If the response has no "sigcheckresult" entry, the signatures are recorded as
            // invalid.
            archDocument.setSignaturesValid((Boolean) sigresponse.getOrDefault("sigcheckresult", Boolean.FALSE));
            List<Map> signerList = MapUtils.getList(sigresponse, "signerslist");
            // Report and LTA-related entries are removed from each signer map, so only the
            // remaining signer fields go into the stored JSON, encoded as UTF-8.
            signerList.forEach(map -> {
                map.remove("reportname");
                map.remove("reportsize");
                map.remove("report");
                map.remove("localizedsigcerterrorcheckmsg");
                map.remove("ltaorgid");
                map.remove("ltaentryexists");
            });
            archDocument.setSignatures(JsonWriter.serialize(signerList).getBytes(StandardCharsets.UTF_8));
            // The validation report is stored only when the verifier returned one, and it is cast
            // to byte[].
            if (sigresponse.containsKey("verificationreport")) {
                archDocument.setValidationReportDoc((byte[]) sigresponse.get("verificationreport"));
            }
        }
        return archDocument;
    }

    /**
     * Writes two filters per signer: SIGNER with the signer as JSON, and SIGNER_ID with the
     * signer's user id. The first failed save stops the loop, and this method does not remove
     * filters it has already saved.
     */
    private void createSignerFilters(@NotNull List<WflPfStepSigner> signerList,
                                     @NotNull Long archivePortfolioId,
                                     @NotNull Long orgId,
                                     @NotNull Date timeStamp,
                                     @NotNull Date workflowStartedTime)
            throws ServiceException {

        for (WflPfStepSigner signer : signerList) {
            SignerDto signerDto = SignerDto.fromWorkflowSigner(signer);

            ArchFilter archFilter = new ArchFilter();
            archFilter.setOrgId(orgId);
            archFilter.setArchPortfolioId(archivePortfolioId);
            archFilter.setArchFilterTypeId(ArchFilterType.SIGNER.getCode());
            archFilter.setFilterValue(signerDto.toJson());
            archFilter.setDateCreated(timeStamp);
            archFilter.setWorkflowStarted(workflowStartedTime);

            try {
                archiveFilterDao.save(archFilter);

            } catch (DaoException e) {
                throw new ServiceException("Filter Signer could not be created.", e);
            }

            ArchFilter archFilterId = new ArchFilter();
            archFilterId.setOrgId(orgId);
            archFilterId.setArchPortfolioId(archivePortfolioId);
            archFilterId.setArchFilterTypeId(ArchFilterType.SIGNER_ID.getCode());
            archFilterId.setFilterValue(signerDto.getUserId());
            archFilterId.setDateCreated(timeStamp);
            archFilterId.setWorkflowStarted(workflowStartedTime);

            try {
                archiveFilterDao.save(archFilterId);

            } catch (DaoException e) {
                throw new ServiceException("Filter for Signer Id could not be created.", e);
            }
        }
    }

    /**
     * If the document has data bytes, its signature name is used. Otherwise the signature type is
     * used when it has text, and the document name when it does not. For example, no data bytes
     * and a blank signature type give the document name.
     */
    private String resolveDocumentName(@NotNull SignDocument document) {
        String documentName = document.getDataBytes() != null
                ? document.getSignatureName() : StringUtil.hasText(document.getSignatureType())
                ? document.getSignatureType() : document.getDocumentName();
        return documentName;
    }

    private byte[] loadDocumentBytes(@NotNull SignDocument document)
            throws ServiceException {
        // Uses the same data-bytes test as resolveDocumentName, so a document's name and its bytes
        // always come from the same branch.
        byte[] documentData = document.getDataBytes() != null
                ? WorkflDocumentMapper.readDocumentBytes(document)
                : WorkflDocumentMapper.readContentBytes(document);
        return documentData;
    }

    /**
     * Stores one filter row under the given type for the archived portfolio, stamped with the
     * shared creation time and the workflow start time; a DaoException becomes a ServiceException.
     */
    private void createFilter(@NotNull String value,
                              @NotNull ArchFilterType filterType,
                              @NotNull Long archivePortfolioId,
                              @NotNull Long orgId,
                              @NotNull Date timeStamp,
                              @NotNull Date workflowStartedTime) throws ServiceException {

        ArchFilter archFilter = new ArchFilter();
        archFilter.setOrgId(orgId);
        archFilter.setArchPortfolioId(archivePortfolioId);
        archFilter.setArchFilterTypeId(filterType.getCode());
        archFilter.setFilterValue(value);
        archFilter.setDateCreated(timeStamp);
        archFilter.setWorkflowStarted(workflowStartedTime);

        try {
            archiveFilterDao.save(archFilter);

        } catch (DaoException e) {
            throw new ServiceException("Filter could not be created.", e);
        }
    }

    /**
     * Stores one metadata row; the index tells apart several values of the same attribute, such as
     * the names of different documents.
     */
    private void createMetadata(@NotNull String value,
                                @NotNull DocumentAttribute documentAttribute,
                                @NotNull Long index,
                                @NotNull Long archivePortfolioId,
                                @NotNull Long orgId,
                                @NotNull Date timeStamp) throws ServiceException {

        ArchMetadata archMetadata = new ArchMetadata();
        archMetadata.setOrgId(orgId);
        archMetadata.setArchPortfolioId(archivePortfolioId);
        archMetadata.setMetadataTypeId(documentAttribute.getAttributeId());
        archMetadata.setMetadataValue(value);
        archMetadata.setDateCreated(timeStamp);
        archMetadata.setMetaDataIndex(index);

        try {
            archiveMetadataDao.save(archMetadata);

        } catch (DaoException e) {
            throw new ServiceException("Metadata could not be created.", e);
        }
    }

    /**
     * A single method, so callers can pass a lambda or method reference. buildArchDocument reads
     * the "sigcheckresult", "signerslist" and "verificationreport" entries of the returned map.
     */
    @FunctionalInterface
    public interface SignatureVerifier {
        Map<String, Object> verify(SignatureDocument sigdoc,
                                   HttpContent listofindirectdatafiles,
                                   HttpContent lbat,
                                   byte[][] exttsastublist,
                                   boolean getsignerinfo,
                                   String oidsigreport,
                                   boolean validationmetrics,
                                   Long orgid,
                                   WorkflowConf workflowConf) throws ServiceException, SQLException, RestException;
    }
}
