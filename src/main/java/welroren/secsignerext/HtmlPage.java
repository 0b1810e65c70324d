package welroren.secsignerext;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for HTML pages. Loads templates and replaces common placeholders with organisation
 * and session specific values.
 */
public abstract class HtmlPage {

    protected SecSignIdWebServerRequest request;
    protected String templateName;
    protected ServerSession user;
    protected RequestContext config;
    protected OrgTheme localizer;
    protected Connection connection;

    /**
     * Order matters here: getOrgId reads the session, so user is set before the theme lookup. The
     * shared ServiceLocator is emptied before this page registers its connection and session. A
     * null connection or a null session is simply not registered. A null template name throws only
     * after the registry has been reset.
     */
    protected HtmlPage(SecSignIdWebServerRequest request, String templateName, Connection connection) {
        Objects.requireNonNull(request, "request object is null");
        this.config = RequestContext.current();
        this.connection = connection;
        this.request = request;
        this.user = request.getServerSession();

        this.localizer = OrgThemeService.getOrgTheme(this.getOrgId());
        ServiceLocator s = ServiceLocator.getInstance();
        s.reset(); // start with an empty registry
        if (connection != null) {
            // store sql connection in ServiceLocator
            s.register(Connection.class, connection);
        }
        if (user != null) {
            // store session in ServiceLocator for this thread
            s.register(ServerSession.class, user);
        }
        setTemplateName(templateName);
    }

    protected void setTemplateName(String templateName) {
        this.templateName = Objects.requireNonNull(templateName, "HTML pattern filename is null.");
    }

    protected String getTemplateName() {
        return templateName;
    }

    /**
     * Pages render by default. CachedPage overrides this to report delivery of the pattern as a
     * file.
     */
    public boolean isStale() {
        return false;
    }

    protected boolean isUiRequest() {
        return request instanceof RestRequest;
    }

    /**
     * Unchecked cast: callers must check isUiRequest first, or a ClassCastException follows.
     */
    protected RestRequest getUiRequest() {
        return (RestRequest) request;
    }

    protected ServerSession getUser() {
        return user;
    }

    protected String getLanguage() {
        return request.getLanguageCode();
    }

    @NotNull
    protected Long getOrgId() {
        // The session's organisation wins over the one carried by the request.
        if (user != null) {
            return user.getOrgId();
        } else {
            return request.getOrgId3();
        }
    }

    protected Long getUserId() {
        // Null both when there is no session and when the session has no user id.
        if (user == null || user.getUserId() == null) {
            return null;
        }
        return user.getUserId();
    }

    /**
     * Loads the html template and replaces the common placeholders. If no template is loaded
     * a new StringBuilder will be returned.
     *
     * @return the site html
     */
    public final StringBuilder render() {
        // A null template gives an empty builder. A failure while filling placeholders is logged,
        // and the partly filled template is still returned.
        StringBuilder strBuilder = loadTemplate();
        if (strBuilder == null) {
            return new StringBuilder();
        }
        try {
            //replace common placeholders
            fillPlaceholders(strBuilder);
        } catch (Exception e) {
            Logger.logStackTraceWithMessage(e, "Cannot replace site values in html template");
        }

        return strBuilder;
    }

    /**
     * Override to customize how the template is loaded.
     */
    protected StringBuilder loadTemplate() {
        return loadPattern(templateName);
    }

    /**
     * Replaces the first occurrence of the placeholder in the html document with the given content.
     *
     * @param replaceWith the html content to replaceWith the pattern with
     * @param html        the html content of the webpage
     * @param pattern     the placeholder pattern to be replaced in the html text
     */
    protected static void replacePlaceholder(CharSequence replaceWith, StringBuilder html, String pattern) {
        // Only the first occurrence changes. For example, "a%x%b%x%" with "%x%" replaced by "Y"
        // gives "aYb%x%". If the pattern is absent, html is left as it is.
        int start = html.indexOf(pattern);
        if (start > -1) {
            html.replace(start, start + pattern.length(), "");
            html.insert(start, replaceWith);
        }
    }

    /**
     * Loads and appends all given templates joining them as one page.
     *
     * @param names the templates to join.
     * @return the joined templates or null if no name is given.
     */
    protected StringBuilder loadPatterns(String... names) {
        // The first template becomes the buffer, and each later one is appended after a newline.
        // For example, "A" and "B" give "A\nB". No names gives null.
        StringBuilder combinedPage = null; //start with null and overwrite below for easier concat
        for (String templateName : names) {
            if (combinedPage == null) {
                combinedPage = loadPattern(templateName);
            } else {
                combinedPage.append('\n').append(loadPattern(templateName));
            }
        }
        return combinedPage;
    }

    /**
     * Loads the template specified by the given name with its placeholders changed.
     *
     * @param templateName the template name to load and parse placeholders on
     * @return the loaded template
     */
    protected StringBuilder loadPattern(String templateName) {
        // Loads with the request's placeholder substitution switched on.
        return loadPatternWithTags(templateName, true);
    }

    /**
     * Provides the pattern with the given name.
     *
     * @param templateName the template name
     * @return the pattern as loaded by the request
     */
    protected StringBuilder loadPatternWithTags(String templateName, boolean changePlaceholders) {
        return request.loadPattern(templateName, changePlaceholders);
    }

    /**
     * Can be used to load access the pattern without parsing the placeholders.
     *
     * @return null for most pages, except {@link PatternPage} and {@link CachedPage}
     */
    public HttpContent getPattern() {
        return null;
    }

    protected void fillPlaceholders(StringBuilder strBuilder) {
        // A null template is a no-op.
        if (strBuilder == null) {
            return;
        }
        String csrfToken = null;
        String loggedInSecSignId = null;
        if (user != null) {
            //session specific values
            csrfToken = user.getSessionToken();
            loggedInSecSignId = user.getLoginIdentifier();
        }

        //values of the logged in user
        Long loggedInUserId = null;
        String loggedInSecSignIDfromSession = null;
        // Only an active session supplies the user id and name. An inactive session still supplies
        // its token and login identifier.
        if (user != null && user.isActive()) {
            loggedInUserId = user.getUserId();
            loggedInSecSignIDfromSession = user.getUserName();
        }

        Map<String, String> genericPlaceholders = new HashMap<>(); // general parts like %errormessage%
        Map<String, String> localizedPlaceholders = new HashMap<>(); // localized parts like %secsignidservername%

        // Messages are joined by single spaces, with double quotes turned into single quotes. For
        // example, [say "hi", ok] gives "say 'hi' ok". A null message is skipped, but the space
        // before it remains.
        StringBuilder errormessage = new StringBuilder();
        Iterator<String> iter = request.getMessages();
        while (iter.hasNext()) {
            String msg = iter.next();
            if (msg != null) {
                errormessage.append(msg.replaceAll("\"", "'"));
                if (iter.hasNext()) {
                    errormessage.append(" ");
                }
            }
        }
        genericPlaceholders.put("%errormessage%", errormessage.toString());
        genericPlaceholders.put("%sessionorgid%", String.valueOf(getOrgId()));
        genericPlaceholders.put("%secsignid%", ObjectUtils.defaultIfNull(loggedInSecSignId, ""));
        genericPlaceholders.put("%loggedinsecsignid%", ObjectUtils.defaultIfNull(loggedInSecSignIDfromSession, ""));
        genericPlaceholders.put("%loggedinsecsignidurlencoded%", StringUtil.urlEncode(ObjectUtils.defaultIfNull(loggedInSecSignIDfromSession, "")));
        genericPlaceholders.put("%loggedinuserid%", loggedInUserId != null ? loggedInUserId.toString() : "");
        // Null when there is no session.
        genericPlaceholders.put("%csrf-token%", csrfToken);

        // orgspecific
        genericPlaceholders.putAll(MapUtils.toPlaceholders(localizer.getConfig().toMap()));
        String lang = this.getLanguage();
        genericPlaceholders.put("%lang%", lang);
        genericPlaceholders.put("%serverlang%", localizer.getConfigKey());
        genericPlaceholders.put("%serverurl%", localizer.getOrgIdString());

        genericPlaceholders.put("%secsignidserverversion%", SessionServer.getVersion());
        // Two's-complement hex of the version string's hash. For example, a hash of -1 gives
        // "ffffffff".
        genericPlaceholders.put("%secsignidserverversionhash%",
                Integer.toHexString(SessionServer.getVersion().hashCode()));

        // Both server name placeholders receive the same value.
        localizedPlaceholders.put("%secsignidservername%", localizer.readValue(lang, connection));
        localizedPlaceholders.put("%servicename%", localizer.readValue(lang, connection));
        localizedPlaceholders.put("%dashboardname%", localizer.getDashboardName(lang));
        localizedPlaceholders.put("%signatureportalname%", localizer.getSignaturePortalName(lang));
        localizedPlaceholders.put("%spdashboardname%", localizer.getSignaturePortalDashboardName(lang));
        localizedPlaceholders.put("%portalname%", localizer.getPortalName(lang));

        genericPlaceholders.putAll(MapUtils.toPlaceholders(localizer.getLogoDataUrls()));
        genericPlaceholders.putAll(MapUtils.toPlaceholders(localizer.getTemplateVariables(lang)));
        genericPlaceholders.putAll(MapUtils.toPlaceholders(localizer.getTextValues(lang, "metaKeywords", "metaDescription")));
        genericPlaceholders.put("%redirect%", getRedirectUrl());
        // Request parameters are added last, so they override any generic value with the same key.
        genericPlaceholders.putAll(request.getAdditionalParameters());

        // add custom.css, custom.js for HTML pages in case template supports the tag.
        if (templateName.endsWith(".html"))
            addCustomIncludes(genericPlaceholders);

        // Generic keys are replaced before localized ones, and both passes record which keys were
        // present. Messages are cleared only when the template actually showed %errormessage%, so
        // they survive a page that does not display them.
        Set<String> foundPlaceholders = new HashSet<>();
        StringUtil.replacePatternsTracked(strBuilder, genericPlaceholders, foundPlaceholders, false);
        StringUtil.replacePatternsTracked(strBuilder, localizedPlaceholders, foundPlaceholders, true);
        if (foundPlaceholders.contains("%errormessage%")) {
            request.clearMessages();
        }
        // replace logo and favicon links with uploaded local files or the default files
        Map<String, String> defaultValuesMap = new HashMap<>();
        if (!localizer.getThemeSource().hasNoLayout() && localizer.getConfig().getFavIconId() != null) {
            defaultValuesMap.put("@{favicon}", StringUtil.nullToEmpty(localizer.getFaviconUrl()));
            defaultValuesMap.put("@{faviconmimetype}", StringUtil.nullToEmpty(localizer.getFaviconMimeType()));
        } else if (localizer.getUploadedLogoUrl() != null) {
            defaultValuesMap.put("@{favicon}", localizer.getUploadedLogoUrl());
            defaultValuesMap.put("@{faviconmimetype}", StringUtil.nullToEmpty(localizer.getLogoHash()));
        } else {
            defaultValuesMap.put("@{favicon}", "");
            defaultValuesMap.put("@{faviconmimetype}", "");
            // Empty favicon values stay in place if any lookup below fails or returns nothing.
            try {
                //get favicon img path from metatags file
                HttpContent metatagsFile = WebServer.loadHttpFile("template_metatags_admin.html", localizer.getOrgId(), true);
                if (metatagsFile != null && metatagsFile.getBytes() != null) {
                    String iconLink = CustomLayout.parseIconLink(metatagsFile.getBytes());
                    if (iconLink != null) {
                        HttpContent iconFile = WebServer.loadHttpFile(iconLink, localizer.getOrgId(), true);
                        if (iconFile != null && iconFile.getBytes() != null) {
                            //put encoded icon data into original html
                            defaultValuesMap.put("@{favicon}", Base64Util.encode(iconFile.getBytes()));
                            defaultValuesMap.put("@{faviconmimetype}", StringUtil.nullToEmpty(MimeTypeResolver.detectMimeType(iconFile.getBytes())));
                            // Side effect: the theme keeps the icon bytes found here.
                            localizer.setLogoBytes(iconFile.getBytes());
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logStackTraceWithMessage(e, "Cannot get favicon from metatags template");
            }
        }

        StringUtil.replaceFirstEachKey(strBuilder, defaultValuesMap);
    }

    private final void addCustomIncludes(Map<String, String> generic) {
        // Custom themes get empty include values. Others get links with a version query, e.g.
        // version "5.0" gives "/custom.css?v=5.0".
        if (localizer.getThemeSource().hasNoLayout()) {
            generic.put("%css_cust_include%", "<link rel='stylesheet' href='/custom.css?v=" + SessionServer.getVersion() + "' type='text/css' />");
            generic.put("%js_cust_include%", "<script type='text/javascript' src='/custom.js?v=" + SessionServer.getVersion() + "'></script>");
        } else {
            generic.put("%css_cust_include%", "");
            generic.put("%js_cust_include%", "");
        }
    }

    /**
     * Renders a details section of a REST resource: "pattern/pattern_details_&lt;name&gt;_list.html",
     * one "..._listitem.html" per entry with the entry's values, then "..._list_end.html".
     */
    @SuppressWarnings("unchecked")
    private static StringBuilder renderDetailsList(RestRequest request, String name, Map<String, ?> entries) {
        final String prefix = "pattern/pattern_details_" + name;
        StringBuilder html = request.getPattern(prefix + "_list.html");
        if (entries != null) {
            for (Object entry : entries.values()) {
                StringBuilder item = request.getPattern(prefix + "_listitem.html");
                StringUtil.replacePatterns(item, request.toStringMap((Map<String, Object>) entry));
                html.append(item);
            }
        }
        return html.append(request.getPattern(prefix + "_list_end.html"));
    }

    public static StringBuilder renderGroups(RestRequest request, Map<String, ?> groups) {
        return renderDetailsList(request, "groups", groups);
    }

    public static StringBuilder renderGenericGroups(RestRequest request, Map<String, ?> groups) {
        return renderDetailsList(request, "genericgroups", groups);
    }

    public static StringBuilder renderAcmeEabItem(RestRequest request, Map<String, ?> bindings) {
        return renderDetailsList(request, "acmeeab", bindings);
    }

    public static StringBuilder renderCertificates(RestRequest request, Map<String, ?> softkeyCerts, Map<String, ?> smartcardCerts) {
        return renderDetailsList(request, "softkeycertificates", softkeyCerts)
                .append(renderDetailsList(request, "smartcardcertificates", smartcardCerts));
    }

    protected String getRedirectUrl() {
        String redirectUrl = request.getRedirectUrl();
        // Encodes only when decoding changes nothing. For example, "/x?y=1" is encoded, while
        // "%2Fx" decodes to "/x" and is returned unchanged. Null stays null.
        if (redirectUrl != null && redirectUrl.equals(StringUtil.urlDecode(redirectUrl))) {
            // URL-Encoding if necessary
            return StringUtil.urlEncode(redirectUrl);
        }
        return redirectUrl;
    }
}
