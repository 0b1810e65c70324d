/*
 * Builds CSS for an organisation's e-mail theme. It produces custom properties that fall back to
 * the organisation theme's values, either rendered under a root selector or returned as a map. It
 * also renders font-face rules for every font of the organisation. Both theme methods go through
 * createCssBuilder, which relies on the injected theme service, whereas getFontFaceCss looks the
 * theme up statically.
 */
package welroren.secsignerext;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgThemeFont;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class EMailThemeCss {

  @Injected
  private OrgThemeService themeService;

  public String getRootCss(@NotNull EMailTheme emailTheme) {
    return createCssBuilder(emailTheme).setSelector("root").renderAll();
  }

  /**
   * Returns the css variables of an e-mail theme.
   *
   * @param emailTheme the {@link EMailTheme} to get the css variables from
   * @return the css variables
   */
  public Map<String, Object> getCssVariables(@NotNull EMailTheme emailTheme) {
    return createCssBuilder(emailTheme).toMap();
  }

  /**
   * Requires a non-null theme with an org id. Each call builds a fresh builder, adds a font face
   * only when the theme names a font that the org theme resolves, then sets thirteen variables.
   */
  private final CssBuilder createCssBuilder(@NotNull EMailTheme emailTheme) {
    // validate parameters
    Objects.requireNonNull(emailTheme, "Cannot create email group CSS snippet. EMailTheme is null.");
    Long orgId = Objects.requireNonNull(emailTheme.getOrgId(), "Cannot create email group CSS snippet. OrgId of EMailTheme is null.");

    CssBuilder cssBuilder = CssBuilder.create();
    OrgTheme groupTheme = themeService.getThemeOf(orgId);

    // create font face if available
    if (emailTheme.getFontId() != null) {
      OrgThemeFont groupFont = groupTheme.getFontFor(emailTheme);
      if (groupFont != null) {
        // The font name is sanitized before it is used as the family, and the rule is tied to the
        // --email-font-family variable.
        cssBuilder.addFontFaceWithVariable(FileNameUtils.sanitize(groupFont.getName()), groupFont.getFontStyle(), groupFont.getFontWeight(), groupTheme.getFontUrlFor(emailTheme), "--email-font-family");
      }
    }

    // set css variables with fallback to group theme
    putCssVariable(cssBuilder, "--email-fontcolor", emailTheme.getFontColor(), groupTheme);
    // This stores the raw font id, not the font name.
    putCssVariable(cssBuilder, "--email-font", emailTheme.getFontId(), groupTheme);
    putCssVariable(cssBuilder, "--email-fontsize", emailTheme.getFontSize(), groupTheme);
    putCssVariable(cssBuilder, "--email-alignment", emailTheme.getTextAlign(), groupTheme);
    putCssVariable(cssBuilder, "--email-link-fontcolor", emailTheme.getFontColorLinks(), groupTheme);
    putCssVariable(cssBuilder, "--email-summary-fontcolor", emailTheme.getFontColorSummary(), groupTheme);
    putCssVariable(cssBuilder, "--email-summary-fontsize", emailTheme.getFontSizeSummary(), groupTheme);
    putCssVariable(cssBuilder, "--email-summary-alignment", emailTheme.getTextAlignSummary(), groupTheme);
    putCssVariable(cssBuilder, "--email-footer-fontcolor", emailTheme.getFontColorFooter(), groupTheme);
    putCssVariable(cssBuilder, "--email-footer-fontsize", emailTheme.getFontSizeFooter(), groupTheme);
    putCssVariable(cssBuilder, "--email-footer-alignment", emailTheme.getTextAlignFooter(), groupTheme);
    putCssVariable(cssBuilder, "--email-summary-bg", emailTheme.getSummaryBgColor(), groupTheme);
    putCssVariable(cssBuilder, "--email-bg", emailTheme.getBgColor(), groupTheme);
    return cssBuilder;
  }

  private final void putCssVariable(CssBuilder cssBuilder, String key, Object value, OrgTheme orgTheme) {
    // Objects.toString falls back to the org theme's value for the same key only when the theme
    // value is null. For example, a null font size takes the org theme's --email-fontsize, while a
    // set value of 14 is written as "14".
    cssBuilder.addProperty(key, Objects.toString(value, orgTheme.getCssVariable(key)));
  }

  public String getFontFaceCss(@NotNull Long orgId, boolean withStyleTag) {
    Objects.requireNonNull(orgId, "Cannot get css font faces. OrgId is null.");
    OrgTheme groupTheme = OrgThemeService.getOrgTheme(orgId);
    CssBuilder cssBuilder = CssBuilder.create();
    if (withStyleTag) {
      cssBuilder.withStyleTag();
    }
    for (OrgThemeFont font: groupTheme.getFontList()) {
      cssBuilder.addFontFace(FileNameUtils.sanitize(font.getName()), font.getFontStyle(), font.getFontWeight(), groupTheme.getFontUrl(font));
    }
    // Only font-face rules are rendered on this path, and no variables are added.
    return cssBuilder.renderFontFaces();
  }
}
