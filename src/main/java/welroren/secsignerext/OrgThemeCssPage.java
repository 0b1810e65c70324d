/*
 * Serves CSS per organization. The four base files come from the request's stored patterns; any
 * other file name is loaded for the page's organization. fillPlaceholders collects the theme's
 * colors, text styles, logo positions and main font into a CssBuilder. The builder's property
 * block and @font-face rules replace two marker strings in the CSS, and then the localizer's
 * placeholders are filled.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Map;

import welroren.bo.OrgThemeFont;
import welroren.bo.OrgThemeStyle;

/**
 * Generates org.theme-specific *.css files.
 * <p>
 * The base style files listed in the constructor are served as they are,
 * all other files are loaded per organization.
 */
public class OrgThemeCssPage extends HtmlPage {

    private boolean dynamic;
    private HttpContent dynamicCss;

    public OrgThemeCssPage(SecSignIdWebServerRequest request, String pattern, Connection con) {
        super(request, pattern, con);

        // check if a dynamic style is requested
        final String fileName = FileNameUtils.getFileName(pattern);

        // Only the file name is compared, so a base file name counts as static in any directory.
        dynamic = !(fileName.equals("secsignid_variables.css") ||
                fileName.equals("login.css") ||
                fileName.equals("secsignid_id.css") ||
                fileName.equals("secsignid_dashboard_signatureportal.css"));
    }

    @Override
    public boolean isStale() {
        // Organization-specific files report themselves as stale; base files do not.
        return dynamic;
    }

    @Override
    protected StringBuilder loadPattern(String pattern) {
        if (dynamic) {
            try {
                // The loaded file is kept in dynamicCss, and the null return means no pattern text
                // is handed back. On failure the error is logged and dynamicCss keeps its previous
                // value.
                dynamicCss = WebServer.loadHttpFile(pattern, getOrgId(), true);
            } catch (Exception exn) {
                Logger.logStackTraceWithMessage(exn, "Cannot get pattern '" + pattern + "'");
            }
            return null;
        }
        return request.getPattern(pattern);
    }

    @Override
    public HttpContent getPattern() {
        if (dynamic && dynamicCss == null) {
            // Loads only on first use; later calls return the cached content.
            loadPattern(templateName);
        }
        return dynamicCss;
    }

    @Override
    protected void fillPlaceholders(StringBuilder out) {
        super.fillPlaceholders(out);

        final boolean preview = "preview".equals(request.getRequestParam("v"));
        Map<String, String> colorMap = null;

        // Theme colors are used only for a preview (request parameter v=preview) with a logged-in
        // user. If the service lookup fails or the theme has no colors, the localizer's colors are
        // used.
        if (preview && user != null) {
            ThemeCacheService theme = null;
            try {
                theme = ServiceLocator.getInstance().getService(ThemeCacheService.class);
            } catch (RestException e) {
                Logger.logStackTrace(e);
            }

            if (theme != null && theme.hasTheme("colors")) {
                colorMap = theme.getColors();
            }
        }

        if(colorMap == null) {
            colorMap = localizer.getColorValues();
        }

        final CssBuilder builder = CssBuilder.create();

        for (Map.Entry<String, String> color: colorMap.entrySet()) {
            builder.addProperty(color.getKey(), color.getValue());
        }

        for (OrgThemeStyle style : localizer.getStyles().values()) {
            
            // Only the last space-separated word of the style name is used, lowercased. "Heading
            // Large" gives large, and so --fs-large, --fw-large and --c-large. Styles whose names
            // end in the same word overwrite each other.
            final String name = StringUtil.toLowerOrEmpty(StringUtil.splitToLinkedList(style.getName(), ' ').getLast());
            
            if (name.isEmpty()) {
                continue;
            }
            
            /**
             * Creating custom css prop names --fs- font-size --fw- font-weight --c- color
             */
            builder
                .addPrefixedProperty("--fs-", name, style.getFontSize())
                .addPrefixedProperty("--fw-", name, style.getFontWeight())
                .addPrefixedProperty("--c-", name, style.getColor());
        }

        builder.addProperty("--logo-position", this.localizer.getLogoPosition());
        builder.addProperty("--logo-login-position", this.localizer.getLogoLoginPosition());
        
        // The font is added before rendering, so its --font-family property also lands in the
        // style block.
        if (localizer.getConfig().getDashboardFontId() != null) {
            final OrgThemeFont orgThemeFont = localizer.getMainFont();
            if (orgThemeFont != null) {
                builder.addFontFace(FileNameUtils.sanitize(orgThemeFont.getName()), orgThemeFont.getFontStyle(), orgThemeFont.getFontWeight(), localizer.getMainFontUrl()); 
            }
        }

        // No selector is set here, so the block is the bare property list joined by semicolons,
        // and it replaces the marker --orgthemecssstyles:0.
        replacePlaceholder(builder.renderStyleBlock(), out, "--orgthemecssstyles:0");
        // add *.woff file paths
        replacePlaceholder(builder.renderFontFaces(), out, "@orgthemefontfaces{}");

        StringUtil.replacePatternsFlagged(out, MapUtils.toStringMap(localizer.getPlaceholders()), false);
    }
}
