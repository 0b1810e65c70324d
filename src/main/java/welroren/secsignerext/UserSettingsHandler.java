/*
 * Reads, updates and clears the personal settings of the session user, and renders them into an
 * HTML page. A GET either runs a delegate lookup by name or returns each setting as a small map
 * keyed by its name, plus the two alwabsence values from the organisation's user configuration. A
 * PUT matches request parameters against the names of four setting enums in UserSettingService and
 * saves the matches as typed values in one update call. A DELETE can only blank one string
 * setting, and getEmptyHtml fills the settings page from the result that the GET built.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.user.bo.UserConfig;

public class UserSettingsHandler extends RestRequest {

    private static final Set<Integer> readUpdateDeleteMethods = ALL_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return readUpdateDeleteMethods;
    }

    @Override
    protected void handleRequest(RequestContext requestContext,
                                 Connection connection) throws RestException, SQLException, ServiceException {

        // The settings are loaded for the session user on every GET, before the branch is chosen.
        List<UserSettingEntry> settings = ServiceLocator.getInstance().getService(UserSettingService.class).getAllUserSettings(getSessionUserId());

        // The lookup needs both parameters, while sortByColumn may be absent. This branch adds to
        // the existing result, whereas the other branch replaces it.
        if (hasRequestParam("delegatelookup") && hasRequestParam("name")) {
            final String name = getRequestParam("name");
            final String sortByColumn = getRequestParam("sortByColumn");
            result.putAll(ServiceLocator.getInstance().getService(SecSignIdUserLookup.class).lookupSecSignIdUsersWithoutOwnUser(getOrgId3(), getSessionUserId(), name, sortByColumn));
        } else {
            // A LinkedHashMap keeps the settings in the order the service returned them.
            Map<String, Object> map = new LinkedHashMap<>();
            for (UserSettingEntry setting : settings) {
                Map<String, Object> settingMap = toSettingMap(setting);
                map.put(setting.getName(), settingMap);
            }
            result = map;

            UserConfig config = ServiceLocator.getInstance().getService(UserConfigService.class).getUserConfig(getOrgId3());
            // These two keys are added after the settings, so they replace any setting with the
            // same name.
            result.put("alwabsencedate", config.getAlwAbsenceDate());
            result.put("alwabsencedelegate", config.getAlwAbsenceDelegate());
        }
    }

    private final Map<String, Object> toSettingMap(UserSettingEntry setting) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", setting.getType());
        map.put("name", setting.getName());
        // The display name is passed through translateTemplate before it is returned.
        map.put("displayname", translateTemplate(new StringBuilder(setting.getDisplayName())).toString());
        map.put("value", setting.getValue());
        Object value = setting.getValue();
        // Only Boolean values get a checkboxvalue: "checked" for true and an empty string for
        // false.
        if (value instanceof Boolean) {
            map.put("checkboxvalue", ((Boolean) value) ? "checked" : "");
        }
        return map;
    }

    @Override
    protected void handleUpdate(RequestContext requestContext,
                                Connection connection) throws SQLException, ServiceException, RestException {
        Map<String, Object> map = getParameters();

        List<NamedValue> settings = new ArrayList<>();

        // Each parameter key is compared, case-sensitively, with every constant name of the four
        // enums. Keys that match none are ignored, and a name found in several enums yields one
        // entry per match. String and boolean values are passed on as received, while numeric and
        // date values are converted first.
        for (String key : map.keySet()) {
            for (UserSettingService.StringSetting stringSetting : UserSettingService.StringSetting.values()) {
                if (Objects.equals(stringSetting.name(), key)) {
                    Object value = map.get(key);
                    NamedValue setting = new NamedValue();
                    setting.setLabel(key);
                    setting.setKey("string");
                    setting.setValue(value);
                    settings.add(setting);
                }
            }

            for (UserSettingService.BooleanSetting booleanSetting : UserSettingService.BooleanSetting.values()) {
                if (Objects.equals(booleanSetting.name(), key)) {
                    Object value = map.get(key);
                    NamedValue setting = new NamedValue();
                    setting.setLabel(key);
                    setting.setKey("boolean");
                    setting.setValue(value);
                    settings.add(setting);
                }
            }

            for (UserSettingService.NumericSetting numericSetting : UserSettingService.NumericSetting.values()) {
                if (Objects.equals(numericSetting.name(), key)) {
                    // MapUtils.getLong converts the raw parameter before it is stored as a numeric
                    // setting.
                    Long value = MapUtils.getLong(map, key);
                    NamedValue setting = new NamedValue();
                    setting.setLabel(key);
                    setting.setKey("numeric");
                    setting.setValue(value);
                    settings.add(setting);
                }
            }

            for (UserSettingService.DateSetting dateSetting : UserSettingService.DateSetting.values()) {
                if (Objects.equals(dateSetting.name(), key)) {
                    Date value;
                    try {
                        // A date that cannot be parsed ends the request with a server error, and
                        // nothing is saved because the single update call comes after the loop.
                        value = MapUtils.getDate(map, key);
                    } catch (IllegalArgumentException e) {
                        throw serverErrorWithCause("Could not parse date " + getRequestParam(key), e);
                    }
                    NamedValue setting = new NamedValue();
                    setting.setLabel(dateSetting.name());
                    setting.setKey("date");
                    setting.setValue(value);
                    settings.add(setting);
                }
            }
        }
        // Every match is saved in one call, which is made even when no key matched and the list is
        // empty.
        ServiceLocator.getInstance().getService(UserSettingService.class).updateUserSettings(getOrgId3(), settings, getSessionUserId());
    }

    @Override
    protected void handleDelete(RequestContext requestContext, Connection connection) throws RestException {
        // Without a key nothing happens. Only string settings can be cleared, by storing an empty
        // string; a key that names a setting of another type, or no setting, sends an empty list.
        if (hasRequestParam("key")) {
            String key = getRequestParam("key");

            List<NamedValue> settings = new ArrayList<>();

            for (UserSettingService.StringSetting stringSetting : UserSettingService.StringSetting.values()) {
                if (Objects.equals(stringSetting.name(), key)) {
                    NamedValue setting = new NamedValue();
                    setting.setLabel(key);
                    setting.setKey("string");
                    setting.setValue("");
                    settings.add(setting);
                }
            }
            ServiceLocator.getInstance().getService(UserSettingService.class).updateUserSettings(getOrgId3(), settings, getSessionUserId());
        }
    }

    @Override
    public StringBuilder getEmptyHtml() {
        return renderSettingsPage();
    }

    /**
     * Erzeugt die HTML-Seite mit den Konfigurationen.
     */
    private final StringBuilder renderSettingsPage() {
        // The pattern is filled from the current result through fillListParams, so the page shows
        // whatever the handler last stored there.
        StringBuilder sb = getPattern("pattern/pattern_usersetting_config.html");
        Map<String, String> params = new HashMap<>();
        fillListParams(params, result);
        StringUtil.replacePatterns(sb, params);
        return sb;
    }
}
