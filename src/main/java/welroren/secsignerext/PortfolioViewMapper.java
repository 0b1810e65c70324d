/*
 * Builds the model map for editing a portfolio's internal and public view settings. It holds every
 * item type with its translated description, the items each view currently shows, and each view's
 * title, details and accessible flag.
 */
package welroren.secsignerext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class PortfolioViewMapper {
  public static Map<String, Object> buildPortfolioViewMap(
    final PortfolioViewSettings internalView,
    final PortfolioViewSettings publicView,
    final OrgTheme theme,
    final Locale locale) {
    List<Map<String, String>> itemTypes = Arrays
      .stream(PortfolioViewItemType.values())
      .map(type -> type.toLocalizedMap(theme, locale))
      .collect(Collectors.toList());

    Map<String, Object> result = new HashMap<>();
    result.put("portfolio_view_item_types", itemTypes);
    result.put("internal_portfolio_view_items",internalView.getVisibleItemTypes());
    result.put("public_portfolio_view_items",publicView.getVisibleItemTypes());

    // An absent title or details becomes an empty string, so the map never holds an Optional.
    result.put("title_public_view",publicView.getTitle().orElse(""));
    result.put("details_public_view",publicView.getDetails().orElse(""));
    result.put("public_accessible",publicView.isPublicAccessible());

    result.put("title_internal_view",internalView.getTitle().orElse(""));
    result.put("details_internal_view",internalView.getDetails().orElse(""));
    // Both accessible flags come from isPublicAccessible, so a null stored flag reads as false.
    result.put("internal_accessible",internalView.isPublicAccessible());

    return result;
  }
}
