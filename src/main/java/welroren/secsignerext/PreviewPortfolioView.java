/*
 * Produces a sample portfolio view for trying out view settings: items follow the real view's
 * types and order, without warnings, but carry translated placeholder texts, generated dates and
 * one invented signer instead of portfolio data. buildViewDetails returns an empty map and
 * buildSummary renders with the internal settings. The login-action branch therefore runs only for
 * a public rendering, which no method here requests. Access is AVAILABLE internally and
 * REQUIRES_LOGIN publicly, and isAccessible answers false for every preview.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class PreviewPortfolioView extends QrCodeView {

    /**
     * Only the kind and the PREVIEW version are set; no method here reads owner, id, title or
     * details.
     */
    public PreviewPortfolioView() {
        viewKind = ViewType.PORTFOLIO_VIEW;
        version = ViewVersion.PREVIEW;
    }

    /**
     * A preview's full view is empty; only the summary carries items.
     */
    @Override
    public Map<String, Object> buildViewDetails(OrgTheme translator, Locale locale, Long sourceNodeId, RequestContext requestContext, DaoConfig appThread, Connection connection) {
        return new HashMap<>();
    }

    /**
     * Always passes summary true, so the internal settings drive the preview.
     */
    @Override
    public Map<String, Object> buildSummary(OrgTheme translator, Locale locale, Long sourceNodeId, RequestContext requestContext, DaoConfig appThread, Connection connection) {
        return buildPreviewItems(translator, locale, sourceNodeId, requestContext, appThread, connection, true);
    }

    /**
     * Internal callers get AVAILABLE and public ones REQUIRES_LOGIN, without reading any settings.
     */
    @Override
    public AccessState getAccessState(boolean internal, Connection connection) {
        AccessState state = AccessState.AVAILABLE;
        if (!internal) {
            state = AccessState.REQUIRES_LOGIN;
        }
        return state;
    }

    @Override
    public boolean isAccessible(Connection connection) {
        return false;
    }

    /**
     * Loads settings for the chosen channel and adds placeholder items gated by the same flags as
     * the real view. Any exception, from loading settings or from a translation, is wrapped in an
     * unchecked RuntimeException, so this method declares no checked exceptions.
     */
    private final Map<String, Object> buildPreviewItems(OrgTheme translator, Locale locale, Long sourceNodeId, RequestContext requestContext, DaoConfig appThread, Connection connection, boolean summary) {

        ViewConfigLoader configLoader = new ViewConfigLoader(requestContext, appThread);
        ArchiveDao archiveDao = new ArchiveDao(requestContext, appThread);

        Map<String, Object> summaryData = new HashMap<>();
        List<Map<String, Object>> itemsList = new ArrayList<>();

        try {
            QrCodeViewType viewType = summary ? QrCodeViewType.QRCODE_INTERNAL_VIEW : QrCodeViewType.QRCODE_PUBLIC_VIEW;
            PortfolioViewSettings viewSettings = configLoader.loadSettings(viewType, sourceNodeId, connection);
            summaryData = new HashMap<>();
            itemsList = new ArrayList<>();
            addPreviewTitle(itemsList, translator, locale);
            // The details text goes into the note item as given.
            if( viewSettings.getDetails().isPresent() ) {
                addPreviewNote(itemsList, viewSettings.getDetails().get());
            }
            if( viewSettings.isGeneralInfoVisible() ) {
                addPreviewInfo(itemsList, translator, locale);
            }
            if( viewSettings.isSignatoriesVisible() ) {
                itemsList.add(createPreviewSignatories(translator, locale));
            }
            if( viewSettings.isPreviewVisible() ) {
                addPreviewActions(itemsList, viewSettings);
            }
            // Reached only for a public rendering; buildSummary never takes this path.
            if ( !summary ) {
                PortfolioViewSettings internalViewSettings = configLoader.loadSettings(QrCodeViewType.QRCODE_INTERNAL_VIEW, sourceNodeId, connection);
                if (internalViewSettings.isPublicAccessible()) {
                    addPreviewLoginAction(itemsList);
                }
            }

            summaryData.put("items", itemsList);
        } catch (Exception e) {
            throw new RuntimeException("Error retrieving data for portfolio", e);
        }

        return summaryData;
    }

    private final void addPreviewNote(List<Map<String, Object>> itemsList, String note) {
        Map<String, Object> noteItem = new HashMap<>();
        noteItem.put("type", "note");
        noteItem.put("note", note);
        itemsList.add(noteItem);
    }

    private final void addPreviewLoginAction(List<Map<String, Object>> itemsList) {

        Map<String, Object> loginActionItem = new HashMap<>();
        loginActionItem.put("type", "login_action");
        itemsList.add(loginActionItem);

    }

    private final void addPreviewTitle(List<Map<String, Object>> itemsList, OrgTheme translator, Locale locale) {

        Map<String, Object> titleItem = new HashMap<>();
        titleItem.put("type", "title");
        // Title and general info share one translated placeholder text.
        titleItem.put("title", translator.translate("90002340", locale));
        itemsList.add(titleItem);

    }

    /**
     * started_date comes from DateUtils.offsetDate(1) and finished_date from the current time, so
     * the preview always shows a finished portfolio. This item uses the key status with the enum
     * name and translates the state's code.
     */
    private final void addPreviewInfo(List<Map<String, Object>> itemsList, OrgTheme translator, Locale locale) {

        Map<String, Object> generalItem = new HashMap<>();
        generalItem.put("type", "general_info");
        generalItem.put("title", translator.translate("90002340", locale));
        generalItem.put("started_date", DateUtils.format(DateUtils.offsetDate(1), locale));
        generalItem.put("status", SignatureState.FINISHED.name());
        generalItem.put("status_translated", translator.translate(SignatureState.FINISHED.getCode(), locale));
        generalItem.put("finished_date", DateUtils.format(new Date(), locale));
        itemsList.add(generalItem);
    }

    /**
     * The actions item is added only when download or share is on, as in the real view.
     */
    private final void addPreviewActions(List<Map<String, Object>> itemsList, PortfolioViewSettings viewSettings) throws WorkflowException {

        List<Map<String, Object>> actionsList = new ArrayList<>();
        if (viewSettings.isDownloadVisible()) {
            // The preview's download link is the root path.
            actionsList.add(createPreviewAction("download_portfolio", "link", getPreviewUrl()));
        }
        if (viewSettings.isShareVisible()) {
            actionsList.add(createPreviewAction("share_link", null, null));
        }
        if (!actionsList.isEmpty()) {
            Map<String, Object> actionsItem = new HashMap<>();
            actionsItem.put("type", "actions");
            actionsItem.put("actions", actionsList);
            itemsList.add(actionsItem);
        }
    }

    /**
     * Adds the detail entry only when both key and value are non-null; the share action therefore
     * holds just its type.
     */
    private final Map<String, Object> createPreviewAction(String type, String detailKey, Object detailValue) {
        Map<String, Object> actionItem = new HashMap<>();
        actionItem.put("type", type);
        if (detailKey != null && detailValue != null) {
            actionItem.put(detailKey, detailValue);
        }
        return actionItem;
    }

    private final String getPreviewUrl() throws WorkflowException {
        return "/";
    }

    /**
     * Builds a single sample external signer with PROCESSED status and the current time, then
     * renders it through toLocalizedMap like real signers.
     */
    private final Map<String, Object> createPreviewSignatories(OrgTheme translator, Locale locale) {
        List<SignerSummary> signerSummaries = new ArrayList<>();
        // Append fake external signer
        signerSummaries.add(new SignerSummary(translator.translate("90002341", locale), new SignerType2(SignerType.EXTERNAL_SIGNER.getTypeCode()), SignatureStatus.PROCESSED, translator.translate("90002342", locale), Collections.singletonList("70000235"), Instant.now(), null));
        Map<String, Object> signatoriesItem = new HashMap<>();
        signatoriesItem.put("signatories", signerSummaries.stream().map(signatory -> signatory.toLocalizedMap(translator, locale)).collect(Collectors.toList()));
        signatoriesItem.put("type", "signatories");
        return signatoriesItem;
    }
}
