package welroren.secsignerext;

import java.sql.Connection;

/**
 * Page that may deliver its pattern as file instead of processing it. {@link #isStale()} tells
 * whether the pattern is loaded as file.
 */
public class CachedPage extends HtmlPage {
    private boolean isStatic;

    private HttpContent loadedPattern;
    private ReplaceState replaceState;

    public CachedPage(SecSignIdWebServerRequest request, String templateName, Connection connection) {
        super(request, templateName, connection);

        String templateFileName = FileNameUtils.getFileName(templateName);
        // Static unless the file name starts with "secsignid_" or "login_localBundle_", or is
        // custom.js or login_index.js. For example, "app.js" is static and "secsignid_x.html" is
        // not.
        isStatic = !templateFileName.startsWith("secsignid_")
                && !templateFileName.equals("custom.js")
                && !templateFileName.equals("login_index.js")
                && !templateFileName.startsWith("login_localBundle_");

        // One state per template name, shared by every CachedPage through a global cache. Both
        // flags start true.
        this.replaceState = createReplaceState();
    }

    private final ReplaceState createReplaceState() {
        return CacheManager.getInstance()
                .getOrCreateGlobalCache(CachedPage.class, String.class, ReplaceState.class)
                .getOrCompute(getTemplateName(), ReplaceState::new);
    }

    /**
     *
     * @return true if the pattern is loaded as file instead of being processed
     */
    private final boolean needsProcessing() {
        // True when static or when no replacement is pending for this template.
        return isStatic || !replaceState.hasPendingReplace();
    }

    @Override
    public boolean isStale() {
        return this.needsProcessing();
    }

    /**
     * @param templateName the template name to load
     * @return null if the page will load the content as file, otherwise the html will be loaded.
     */
    @Override
    protected StringBuilder loadPattern(String templateName) {
        // In this case the raw file is kept in loadedPattern and null is returned, so render
        // yields an empty builder. A load failure is logged and leaves loadedPattern unchanged.
        if (needsProcessing()) {
            try {
                loadedPattern = WebServer.loadHttpFile(templateName, getOrgId(), true );
            } catch (Exception e) {
                Logger.logStackTraceWithMessage(e, "Cannot get pattern '" + templateName + "'");
            }
            return null;
        }
        StringBuilder loaded = request.loadPattern(templateName, false);
        // Translation runs while the flag is set. If it leaves the text unchanged, the template
        // holds no tag to translate and the flag is cleared for all pages of this template.
        if (replaceState.replacedLocalizedTags) {
            String l1 = loaded.toString();
            loaded = OrgThemeService.getOrgTheme(getOrgId()).translateText(loaded, getLanguage());
            String l2 = loaded.toString();

            replaceState.replacedLocalizedTags = !l1.equals(l2);
        }
        return loaded;
    }

    /**
     * Provides the pattern file, loading it if the page delivers the pattern as file.
     *
     * @return the loaded pattern file (may be null!)
     */
    @Override
    public HttpContent getPattern() {
        // The file is loaded at most once per page. It may still be null after a failed load or
        // for a processed page.
        if ((isStatic || !replaceState.hasPendingReplace()) && loadedPattern == null) {
            loadPattern(templateName);
        }
        return loadedPattern;
    }

    @Override
    protected void fillPlaceholders(StringBuilder html) {
        super.fillPlaceholders(html);
        // Permission values are applied only when the session cache holds an entry under this key.
        if (user != null) {
            // permissions of the sessions use/context
            DashboardPage.PermissionPatterns permissionPatterns = CacheManager.getInstance()
                    .getOrCreateSessionCacheFor(DashboardPage.class, user, String.class, DashboardPage.PermissionPatterns.class)
                    .get("dataProcessRights-DeleteBracket-Set");
            if (permissionPatterns != null) {
                StringUtil.replaceFirstEachKey(html, permissionPatterns.collectPermissions());
            }
        }
    }


    /**
     * Per-template replacement flags. A replacement stays pending while either flag is true.
     */
    static class ReplaceState {
        boolean replacedPattern = true;
        boolean replacedLocalizedTags = true;

        public boolean hasPendingReplace() {
            return replacedPattern || replacedLocalizedTags;
        }

        @Override
        public String toString() {
            return "(replacedPattern: " + replacedPattern + ", replacedLocalizedTags:" + replacedLocalizedTags + ")";
        }
    }

}
