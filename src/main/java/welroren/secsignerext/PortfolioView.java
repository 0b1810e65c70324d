/*
 * Serves a portfolio behind a QR code: it turns a cached signature status into an ordered list of
 * typed item maps, decides access from stored view settings, builds the portfolio ZIP download and
 * checks the link against archive and portfolio records. The details map filled by the third
 * constructor holds the portfolio id, transaction id, workstep id, workstep signer id and external
 * secret. The getters, the download and the accessibility check read these values back under the
 * same keys. buildSummary renders with the internal view settings, while buildViewDetails uses the
 * public ones and may add a login action.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;

public class PortfolioView extends QrCodeView {

    /**
     * Sets only the kind and version V1; owner, id, title and details keep whatever QrCodeView
     * gives them, so the getters below need details filled before use.
     */
    public PortfolioView() {
        viewKind = ViewType.PORTFOLIO_VIEW;
        version = ViewVersion.V1;
    }

    /**
     * Rebuilds a view from stored parts; the details map reference is kept as given, so it must
     * already hold the keys read below, such as portfolio_id and portfolio_transaction_id.
     */
    public PortfolioView(QrCodeKey owner, Long id, ViewVersion version, String title, Map<String, Object> details) {
        this.owner = owner;
        this.id = id;
        viewKind = ViewType.PORTFOLIO_VIEW;
        this.title = title;
        this.version = version;
        this.details = details;
    }

    /**
     * Creates a new view with a fresh owner key and the transaction id as title, so a later
     * archive lookup by title searches by this transaction id.
     */
    public PortfolioView(Long id, Long portfolioId, String transactionId, Long workstepId, Long workstepSignerId, String externalSecret) {
        owner = QrCodeKey.create();
        viewKind = ViewType.PORTFOLIO_VIEW;
        this.id = id;
        version = ViewVersion.V1;
        this.title = transactionId;

        // A HashMap accepts null values, so null arguments are stored under their keys as they
        // are.
        Map d = new HashMap<>();

        d.put("portfolio_id", portfolioId);
        d.put("portfolio_transaction_id", transactionId);
        d.put("workstep_id", workstepId);
        d.put("workstep_signer_id", workstepSignerId);
        d.put("external_secret", externalSecret);

        details = d;
    }

    private final Long getPortfolioId() throws WorkflowException {
        return this.getDetailLong("portfolio_id");
    }

    private final String getTransactionId() throws WorkflowException {
        return this.getDetailString("portfolio_transaction_id");
    }

    /**
     * Full view for the public channel: buildItems with summary false loads the public settings
     * and may append a login action.
     */
    @Override
    public Map<String, Object> buildViewDetails(OrgTheme translator, Locale locale, Long sourceNodeId, RequestContext requestContext, DaoConfig appThread, Connection connection) throws SQLException, WorkflowException, ServiceException, RestException {

        Map<String, Object> summary = buildItems(translator, locale, sourceNodeId, requestContext, appThread, connection, false);

        return summary;
    }

    /**
     * Summary for the internal channel: buildItems with summary true loads the internal settings
     * and never reaches the login-action step.
     */
    @Override
    public Map<String, Object> buildSummary(OrgTheme translator, Locale locale, Long sourceNodeId, RequestContext requestContext, DaoConfig appThread, Connection connection) throws SQLException, WorkflowException, ServiceException, RestException {

        Map<String, Object> summary = buildItems(translator, locale, sourceNodeId, requestContext, appThread, connection, true);

        return summary;
    }

    /**
     * Loads settings by this view's id and passes their public-accessible flag as the
     * availability. Example: internal true with the flag false gives REQUIRES_CONFIGURATION, and
     * internal false with it false gives REQUIRES_LOGIN. Any failure, including a null settings
     * object, is logged and yields REQUIRES_LOGIN.
     */
    @Override
    public AccessState getAccessState(boolean internal, Connection connection) {
        QrCodeViewType viewType = internal ? QrCodeViewType.QRCODE_INTERNAL_VIEW : QrCodeViewType.QRCODE_PUBLIC_VIEW;
        ViewConfigLoader configLoader = DaoFactory.getDao(ViewConfigLoader.class);

        try {
            PortfolioViewSettings viewSettings = configLoader.loadSettings(viewType, id, connection);
            return resolveAvailability(internal, viewSettings.isPublicAccessible());
        } catch (Exception e) {
            Logger.logStackTraceWithMessage(e, "Retrieving ViewSettingConfig failed.");
            return AccessState.REQUIRES_LOGIN;
        }
    }

    /**
     * Determines the {@link AccessState} based on availability and view channel.
     * <p>
     * If the view is available, it grants {@link AccessState#AVAILABLE}.
     * Otherwise, the result depends on the channel:
     * <ul>
     *     <li>Internal views → {@link AccessState#REQUIRES_CONFIGURATION}</li>
     *     <li>Public views → {@link AccessState#REQUIRES_LOGIN}</li>
     * </ul>
     *
     * @param internal  whether the check is for the internal or the public view
     * @param available whether the view is accessible
     * @return the determined access state
     */
    private final AccessState resolveAvailability(boolean internal, boolean available) {
        return available ? AccessState.AVAILABLE : (internal ? AccessState.REQUIRES_CONFIGURATION : AccessState.REQUIRES_LOGIN);
    }

    /**
     * Builds the item list in a fixed order: warnings, title, note, general info, signatories,
     * actions, then login action, and clients see items in that order. The summary flag picks
     * internal or public settings, which gate the note, info, signatories and actions items. A
     * ConcurrencyException while loading settings becomes a 500 ServiceException; other exceptions
     * propagate to the caller.
     */
    private final Map<String, Object> buildItems(OrgTheme translator, Locale locale, Long sourceNodeId, RequestContext requestContext, DaoConfig appThread, Connection connection, boolean summary)
            throws WorkflowException, SQLException, ServiceException, RestException {

        WorkflowHistoryMapper portfolioStatusDao = new WorkflowHistoryMapper(requestContext, appThread);
        ViewConfigLoader configLoader = new ViewConfigLoader(requestContext, appThread);
        ArchiveDao archiveDao = new ArchiveDao(requestContext, appThread);

        QrCodeViewType viewType = summary ? QrCodeViewType.QRCODE_INTERNAL_VIEW : QrCodeViewType.QRCODE_PUBLIC_VIEW;

        PortfolioViewSettings viewSettings;
        try {
            viewSettings = configLoader.loadSettings(viewType, sourceNodeId, connection);
        } catch (ConcurrencyException e) {
            throw new ServiceException(500, "QR View Setting could not be loaded.");
        }

        // A missing status view becomes a 404. The assignment requires the cache to hold
        // SignatureStatusView entries.
        SignatureStatusView signatureStatus = ServiceLocator.getInstance().getService(PortfolioDataBuilder.class).getPortfolioData(getTransactionId(), this.getId()).orElseThrow(() -> new ServiceException(404, "Portfolio does not exist."));

        Map<String, Object> summaryData = new HashMap<>();
        List<Map<String, Object>> itemsList = new ArrayList<>();

        // Warnings come first so revocation notices lead the list; they are added only for a
        // revoked portfolio.
        addWarnings(signatureStatus, itemsList, locale, requestContext, translator, connection);

        addTitleItem(itemsList, signatureStatus);
        if (viewSettings.getDetails().isPresent()) {
            // The details value must be a String, otherwise passing it on throws ClassCastException.
            addNoteItem(itemsList, viewSettings.getDetails().get());
        }
        if (viewSettings.isGeneralInfoVisible()) {
            addGeneralInfo(itemsList, signatureStatus, portfolioStatusDao, connection, translator, locale);
        }
        if (viewSettings.isSignatoriesVisible()) {
            itemsList.add(createSignatories(signatureStatus, connection, requestContext, appThread, translator, locale));
        }
        // Download and share both sit under the preview flag, so with it off neither appears even
        // when their own flags are on.
        if (viewSettings.isPreviewVisible()) {
            addActions(itemsList, viewSettings);
        }
        // Only the public rendering loads the internal settings a second time; their
        // public-accessible flag decides whether a login item closes the list.
        if (!summary) {
            PortfolioViewSettings internalViewSettings;
            try {
                internalViewSettings = configLoader.loadSettings(QrCodeViewType.QRCODE_INTERNAL_VIEW, sourceNodeId, connection);
            } catch (ConcurrencyException e) {
                throw new ServiceException(500, "QR View Setting could not be loaded.");
            }
            if (internalViewSettings.isPublicAccessible()) {
                addLoginAction(itemsList);
            }
        }

        // The result map has the single key items.
        summaryData.put("items", itemsList);

        return summaryData;
    }

    /**
     * Fills the translated template for the document type with three arguments in order: the bold
     * escaped name, the localized date and the escaped identifier of the user found by the
     * document's parent id. SQL, REST and service failures are logged and give a fixed fallback
     * text; other exceptions, such as a template needing more than three arguments, propagate.
     */
    private final String formatRevocationMessage(DocumentInfo doc, Locale locale, OrgTheme translator, RequestContext requestContext) {
        try {
            // Escaping runs before the tags are added, so the strong tags stay markup while markup
            // in the name becomes text. Example: a<b gives <strong>a&lt;b</strong>.
            String formattedName = "<strong>" + escapeHtml(doc.getName()) + "</strong>";
            String formattedDate = DateUtils.format(doc.getDate(), locale);
            String formattedRevoker = escapeHtml(ServiceLocator.getInstance().getService(IdProfileStore.class).getUserIdentifier(doc.getParentId()));
            return String.format(translator.translate(doc.getType().getMessageKey(), locale), formattedName, formattedDate, formattedRevoker);
        } catch (SQLException | RestException | ServiceException e) {
            Logger.logStackTraceWithMessage(e, "Error during formatting revocation message.");
            return "Revocation message could not be loaded.";
        }
    }

    /**
     * Escapes the five HTML-special characters. A null value becomes the text "null". Example: a<b
     * & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        // The capacity starts at the input length; the builder grows when entities lengthen the
        // text.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The note text from the settings goes into the item unchanged.
     */
    private final void addNoteItem(List<Map<String, Object>> itemsList, String note) {
        Map<String, Object> noteItem = new HashMap<>();
        noteItem.put("type", "note");
        noteItem.put("note", note);
        itemsList.add(noteItem);
    }

    /**
     * The login item carries only its type.
     */
    private final void addLoginAction(List<Map<String, Object>> itemsList) {
        Map<String, Object> loginActionItem = new HashMap<>();
        loginActionItem.put("type", "login_action");
        itemsList.add(loginActionItem);
    }

    private final void addTitleItem(List<Map<String, Object>> itemsList, SignatureStatusView signatureStatus) {
        Map<String, Object> titleItem = new HashMap<>();
        titleItem.put("type", "title");
        titleItem.put("title", signatureStatus.getTitle());
        itemsList.add(titleItem);
    }

    /**
     * Adds one general_info item; status_type is the lowercased enum name of the state code, so a
     * constant named ABC_DEF becomes abc_def. Status name and description are translated from the
     * current step's keys. finished_date is set only when the history holds a matching entry, so
     * clients must allow it to be absent.
     */
    private final void addGeneralInfo(List<Map<String, Object>> itemsList, SignatureStatusView signatureStatus, WorkflowHistoryMapper portfolioStatusDao, Connection connection, OrgTheme translator, Locale locale) throws SQLException, WorkflowException, ServiceException {
        Map<String, Object> generalItem = new HashMap<>();
        generalItem.put("type", "general_info");
        generalItem.put("title", signatureStatus.getTitle());
        generalItem.put("started_date", DateUtils.format(signatureStatus.getDate(), locale));
        PortfolioState step = signatureStatus.getStep();
        generalItem.put("status_type", step.getStateCode().name().toLowerCase());
        generalItem.put("status_translated", translator.translate(step.getNameKey(), locale));
        generalItem.put("status_description_translated", translator.translate(step.getDescriptionKey(), locale));
        Optional<String> finishedDateOpt = findFinishedDate(portfolioStatusDao, connection, locale);
        finishedDateOpt.ifPresent(finishedDate -> generalItem.put("finished_date", finishedDate));
        itemsList.add(generalItem);
    }

    /**
     * Reads the history by the portfolio id from details and formats the created date of the first
     * match, in the order the mapper returns entries. A null action type maps to -1, so it never
     * matches and never fails on unboxing; no match gives an empty Optional.
     */
    private final Optional<String> findFinishedDate(WorkflowHistoryMapper portfolioStatusDao, Connection connection, Locale locale) throws SQLException, WorkflowException, ServiceException {
        // the first history entry of type 3 supplies the finished date
        return portfolioStatusDao.findByPortfolioId(getPortfolioId(), connection).stream()
                .filter(history -> 3L == Optional.ofNullable(history.getActionTypeId()).map(Long::longValue).orElse(-1L))
                .map(WorkflowHistory::getCreatedDate)
                .map(createdDate -> DateUtils.format(createdDate, locale))
                .findFirst();
    }

    /**
     * Collects the download and share actions; the actions item is added only when at least one is
     * on, so an empty actions list never reaches the client.
     */
    private final void addActions(List<Map<String, Object>> itemsList, PortfolioViewSettings viewSettings) throws WorkflowException {
        List<Map<String, Object>> actionsList = new ArrayList<>();
        if (viewSettings.isDownloadVisible()) {
            // The download action carries a link key holding this view's download path.
            actionsList.add(createAction("download_portfolio", "link", getDownloadUrl()));
        }
        if (viewSettings.isShareVisible()) {
            // A null key and value make createAction add nothing beyond the type.
            actionsList.add(createAction("share_link", null, null));
        }
        if (!actionsList.isEmpty()) {
            Map<String, Object> actionsItem = new HashMap<>();
            actionsItem.put("type", "actions");
            actionsItem.put("actions", actionsList);
            itemsList.add(actionsItem);
        }
    }

    /**
     * Adds the detail entry only when both key and value are non-null; otherwise the map holds
     * just the type.
     */
    private final Map<String, Object> createAction(String type, String detailKey, Object detailValue) {
        Map<String, Object> actionItem = new HashMap<>();
        actionItem.put("type", type);
        if (detailKey != null && detailValue != null) {
            actionItem.put(detailKey, detailValue);
        }
        return actionItem;
    }

    /**
     * Embeds the owner key's text form: an owner printing as K1 yields
     * /rest/signatureportal/v1/QR/V1/K1/Download. The owner must be set, or the toString call
     * throws.
     */
    private final String getDownloadUrl() {
        return "/rest/signatureportal/v1/QR/V1/" + this.owner.toString() + "/Download";
    }

    /**
     * Maps each signer of the status view to a localized map, keeping list order, and wraps the
     * list in a signatories item.
     */
    private final Map<String, Object> createSignatories(SignatureStatusView signatureStatus, Connection connection, RequestContext requestContext, DaoConfig appThread, OrgTheme translator, Locale locale) {
        WorkflPfStepMapper portfolioStepDao = new WorkflPfStepMapper(requestContext, appThread);
        PortfolioStepSignerDao stepSignerDao = new PortfolioStepSignerDao(requestContext, appThread);
        PortfolioState step = signatureStatus.getStep();
        List<SignerSummary> signerSummaries = signatureStatus.getSigners();
        Map<String, Object> signatoriesItem = new HashMap<>();
        signatoriesItem.put("signatories", signerSummaries.stream().map(signatory -> signatory.toLocalizedMap(translator, locale)).collect(Collectors.toList()));
        signatoriesItem.put("type", "signatories");
        return signatoriesItem;
    }

    /**
     * Adds warnings only when the status step id counts as revoked. Each document with a non-null
     * type yields one warning under one shared translated title. A description that is blank after
     * trimming counts as absent; otherwise it becomes the untrimmed footer text under a translated
     * footer title.
     */
    private final void addWarnings(SignatureStatusView signatureStatus, List<Map<String, Object>> itemsList, Locale locale, RequestContext requestContext, OrgTheme translator, Connection connection) {
        if (WorkflPfStatusDao.isRevoked(signatureStatus.getStep().getId())) {
            DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", locale);
            WorkflDocumentMapper documentDao = DaoFactory.getDao(WorkflDocumentMapper.class);
            List<DocumentInfo> docInfos = signatureStatus.getDocuments();
            String warningTitle = translator.translate("80002430", locale);
            docInfos.stream().filter(doc -> doc.getType() != null).forEach(doc -> {
                String revocationMessage = formatRevocationMessage(doc, locale, translator, requestContext);
                Optional<String> docDescription = Optional.ofNullable(doc.getDescription())
                        .filter(desc -> !desc.trim().isEmpty());
                addWarningItem(itemsList, warningTitle, revocationMessage,
                        docDescription.map(desc -> translator.translate("80002421", locale)),
                        docDescription);
            });
        }
    }

    /**
     * Footer keys are set only for present Optionals, so a warning without a description holds
     * just type, title and body.
     */
    private final void addWarningItem(List<Map<String, Object>> itemsList, String title, String body, Optional<String> footerTitle, Optional<String> footerText) {
        Map<String, Object> warningItem = new HashMap<>();
        warningItem.put("type", "warning");
        warningItem.put("title", title);
        warningItem.put("body", body);
        footerTitle.ifPresent(value -> warningItem.put("footer_title", value));
        footerText.ifPresent(value -> warningItem.put("footer_text", value));
        itemsList.add(warningItem);
    }

    /**
     * True when the settings for the channel hide the download; any loading failure, including
     * null settings, is logged and rethrown as a ServiceException rather than read as blocked or
     * allowed.
     */
    private final boolean isDownloadBlocked(boolean internal, Connection connection) throws ServiceException {
        ViewConfigLoader configLoader = DaoFactory.getDao(ViewConfigLoader.class);
        QrCodeViewType viewType = internal ? QrCodeViewType.QRCODE_INTERNAL_VIEW : QrCodeViewType.QRCODE_PUBLIC_VIEW;
        try {
            return !configLoader.loadSettings(viewType, this.id, connection).isDownloadVisible();
        } catch (Exception e) {
            Logger.logStackTraceWithMessage(e, "Loading potfolio view settings config failed.");
            throw new ServiceException("Loading portfolio view settings config failed: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the portfolio ZIP for the channel: after the blocked check and, for internal calls, a
     * data permission check, it maps per-channel workflow flags onto ZipExportOptions and asks
     * DocumentVisibilityFilter for the content, returned under the key download-portfolio.
     */
    @Override
    public Map<String, Object> getExtraDetails(boolean internal, Connection connection, RequestContext requestContext)
            throws ServiceException, RestException {

        // This check runs first, so a blocked download does no rights check and no DAO work.
        if (isDownloadBlocked(internal, connection)) {
            throw new ServiceException("Download not allowed.");
        }

        if (internal) {
            // Only internal requests pass through this permission check; public ones skip it.
            ServiceLocator.getInstance().getService(DataPermissionChecker.class).checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolio");
        }

        // Get download option flags from workflow configuration
        WorkflowConf workflowConf = ServiceLocator.getInstance().getService(WorkflowConfigService.class).getConfig(this.id);
        boolean flipConfFlag = true;
        // Negated: the metadata flag is true when the single-document ZIP setting for the channel
        // is off. Example: internal with genzipforsingledoc_qr_code_internal false gives
        // addMetaDataToXML true.
        boolean addMetaDataToXML = !workflowConf.getBooleanValue(internal ? "genzipforsingledoc_qr_code_internal" : "genzipforsingledoc_qr_code_public");
        boolean addVerificationReport = workflowConf.getBooleanValue(internal ? "addvrfyreportinzip_qr_code_internal" : "addvrfyreportinzip_qr_code_public");
        boolean addWorkflowProtocol = workflowConf.getBooleanValue(internal ? "addprotocolinzip_qr_code_internal" : "addprotocolinzip_qr_code_public");
        boolean addSignaturesToZip = workflowConf.getBooleanValue(internal ? "addsignaturesinzip_qr_code_internal" : "addsignaturesinzip_qr_code_public");
        boolean addDocumentsToZip = workflowConf.getBooleanValue(internal ? "adddocumentsinzip_qr_code_internal" : "adddocumentsinzip_qr_code_public");
        // Invalidated documents are left out whatever the configuration says.
        boolean addInvalidatedDocuments = false;
        boolean replaceUnsafeFilenameChars = workflowConf.isReplaceUnsafeFilenameChars();

        ZipExportOptions zipExportOptions = new ZipExportOptions();
        zipExportOptions.setAddDocumentsToZip(addDocumentsToZip);
        zipExportOptions.setAddSignaturesToZip(addSignaturesToZip);
        zipExportOptions.setAddVerificationReport(addVerificationReport);
        zipExportOptions.setAddWorkflowProtocol(addWorkflowProtocol);
        zipExportOptions.setAddInvalidatedDocuments(addInvalidatedDocuments);
        zipExportOptions.setReplaceUnsafeFilenameChars(replaceUnsafeFilenameChars);

        try{
            PortfolioStepSignerDao stepSignerDao = DaoFactory.getDao(PortfolioStepSignerDao.class);
            // The signer record named in details supplies the step id passed as the creating step;
            // a missing record throws here and is reported through the catch below.
            Long createdByStep = stepSignerDao.findById(this.getDetailLong("workstep_signer_id"), connection).getWorkflPfStepId();
            HttpContent portfolioDownload = DocumentVisibilityFilter.createPortfolioDownload(
                this.getDetailLong("portfolio_id"), this.getDetailLong("workstep_id"), createdByStep, zipExportOptions,
                flipConfFlag, addMetaDataToXML, new HashSet<>(), true, false, false, requestContext, connection
            );

            // This ServiceException is caught by the catch below, so the caller sees Download
            // Portfolio failed: No documents to download.
            if (portfolioDownload == null) {
                throw new ServiceException("No documents to download.");
            }

            Map<String, Object> extraDetails = new HashMap<>();
            extraDetails.put("download-portfolio", portfolioDownload);
            return extraDetails;

        } catch (Exception e) {
            // Every failure in the block, including ServiceExceptions thrown inside it, is logged
            // and wrapped again with its message prefixed.
            Logger.logStackTraceWithMessage(e, "Retrieving Portfolio Download data failed.");
            throw new ServiceException("Download Portfolio failed: " + e.getMessage(), e);
        }
    }

    /**
     * Returns false when an archive entry exists for the title and id, or when the stored
     * portfolio's transaction id equals the one in details; a missing portfolio, a different
     * transaction id or any exception returns true.
     */
    @Override
    public boolean isAccessible(Connection connection) {

        try {

            if (ServiceLocator.getInstance().getService(ArchiveService.class).findByTransactionId(this.getTitle(), this.id).isPresent()) {
                Logger.logSevere("Archived portfolio found for transaction ID: " + this.getTitle());
                return false;
            }

            PortfolioDao portfolioDao = DaoFactory.getDao(PortfolioDao.class);
            WorkflPortfolio portfolio = portfolioDao.findById(this.getPortfolioId());
            if (null == portfolio) {
                Logger.logSevere("Portfolio not found for ID: " + this.getPortfolioId());
                return true; // If no portfolio, is unavailable
            }
            // Check if the transaction ID matches
            if (portfolio.getTransactionId().equals(this.getTransactionId())) {
                return false;
            } else {
                Logger.logSevere("Transaction ID mismatch for portfolio ID: " + this.getPortfolioId());
                return true;
            }
        } catch (Exception e) {
            Logger.logStackTraceWithMessage(e, "Error while determining if PortfolioView is unavailable.");
            return true;
        }
    }
}
