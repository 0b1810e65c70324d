/*
 * Narrows the theme handler to texts alone. GET adds the texts, grouped by language and taken from
 * the cached preview if there is one, into the result. POST stores the full request parameter map
 * as texts, with no preview path. DELETE either removes one language from a chosen group of texts,
 * or, with no URL parameters, deletes the organisation's theme through the theme store.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import welroren.bo.OrgThemeText;

/**
 * Request handler for reading, saving and resetting the theme texts of an organisation.
 * <p>
 * Required data right ID: welroren.secsignid.rest.custom.v1.Text.getThemeTexts<br />
 * Required data right ID: welroren.secsignid.rest.custom.v1.Text.updateThemeTexts<br />
 */
public class ThemeTextsHandler extends ThemeConfigHandler {

    @Override
    protected void handleRequest(final RequestContext context, final Connection connection) throws RestException {
        // Adds to the existing result instead of replacing it, so result must already be non-null
        // here.
        result.putAll(this.getTexts(context, connection));
    }

    @Override
    protected void handleUpdate(final RequestContext context, final Connection connection) throws ServiceException, SQLException, RestException {
        saveTexts(this.getParameters(), context, connection);
    }

    @Override
    public StringBuilder getEmptyHtml() {
        return this.getPattern("pattern/pattern_custom_preview.html").append(this.getPattern("pattern/pattern_custom_texts.html"));
    }

    @Override
    protected void handleDelete(final RequestContext context, final Connection connection) throws RestException,
            ServiceException, SQLException {
        if (!hasDataRight (PERM_WRITE_TEXTS))
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to reset the theme text configuration.", 403);

        // Expects a type and a language. The types "meta" and "link" select texts whose key starts
        // with that type. Any other type selects every text whose key starts with neither. For
        // example, type "page" with "en" removes English from all ordinary texts.
        if (getParamCount() == 2) {
            final String type = getParamAt(0);
            final String lang = getParamAt(1);
            final boolean prefixOnly = "meta".equals(type) || "link".equals(type);

            final ThemeTextRepository textRepository = new ThemeTextRepository(context, this.getRequestContext());
            // Delete the texts of the selected language only
            final OrgTheme theme = OrgThemeService.getOrgTheme(this.getOrgId());
            final Map<String, OrgThemeText> texts = theme.getTexts();
            for (final Map.Entry<String, OrgThemeText> entry : texts.entrySet()) {
                if (prefixOnly) {
                    if (entry.getKey().startsWith(type)) {
                        deleteLanguageTexts(entry.getValue(), lang, textRepository, connection);
                    }
                } 
                else if (!entry.getKey().startsWith("meta") && !entry.getKey().startsWith("link")) {
                    deleteLanguageTexts(entry.getValue(), lang, textRepository, connection);
                }
            }
        }
        else if (getParamCount() == 0) {
            getThemeStore().deleteOrgTheme(getOrgId());
        } 
        else {
            throw wrongParameterCount();
        }
    }

    /**
     * Removes the language's entries for both the primary and the secondary text ID, skipping an
     * ID that is null. Only the number deleted under the primary ID is logged.
     */
    private final void deleteLanguageTexts(final OrgThemeText text, final String lang, final ThemeTextRepository textRepository, final Connection con) throws ServiceException, SQLException {
        if (text.getPrimaryTextId() != null) {
            long l = textRepository.deleteByLanguage(text.getPrimaryTextId(), lang, con);
            Logger.logSevere("Deleted " + l + " entries for language " + lang + "' for org theme text '" + text.getName() + "'");
        }

        if (text.getSecondaryTextId() != null) {
            textRepository.deleteByLanguage(text.getSecondaryTextId(), lang, con);
        }
    }
}
