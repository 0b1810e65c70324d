/*
 * Enumerates the items a portfolio view can show, each tied to a translation code. Each item can
 * turn itself into a map holding its constant name and its text translated through the org theme.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum PortfolioViewItemType {
  GENERAL_INFO("90002310"),
  SIGNATORIES("90002311"),
  DOWNLOAD_DOCUMENT("90002312"),
  SHARE_PORTFOLIO_VIEW("90002313"),
  ;
  final String code;

  PortfolioViewItemType(String code) {
    this.code = code;
  }

  public String getCode() {
    return code;
  }

  public Map<String, String> toLocalizedMap(
    final OrgTheme theme,
    final Locale locale) {

    final Map<String, String> map = new HashMap<>();
    map.put("type", this.name());
    // The description is whatever the theme returns for the code in the given locale.
    map.put("description", theme.translate(getCode(), locale));
    return map;
  }
}
